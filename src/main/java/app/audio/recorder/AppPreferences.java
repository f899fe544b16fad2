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

    /** The store App.onCreate opens once for the device-wide values below. */
    private static AppPreferences deviceStore;

    public static void init() {
        deviceStore = new AppPreferences();
    }

    /** The device's total RAM in bytes as App.onCreate stored it; 0 until then. */
    public static long getTotalMemory() {
        return deviceStore.getLong("TotalMemory", 0L);
    }

    public static void setTotalMemory(long bytes) {
        deviceStore.putLong2("TotalMemory", bytes);
    }

}
