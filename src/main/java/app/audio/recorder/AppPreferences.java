package app.audio.recorder;

import android.content.Context;

import app.prefs.PrefStore;
import com.en.creative.video.editing.App;

/**
 * The no-argument form uses the application context and a preferences file named after the
 * package.
 */
public class AppPreferences extends PrefStore {

    public AppPreferences() {
        super(App.getAppContext(), App.getAppContext().getPackageName() + "_preferences");
    }

    public AppPreferences(Context context, String preferenceName) {
        super(context, preferenceName);
    }

}
