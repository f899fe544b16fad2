package d.e.a.base;

import android.content.Context;
import android.content.ContentResolver;

/**
 * Base of the MediaStore query providers (video, image, audio): the context whose content
 * resolver they query.
 */
public abstract class MediaProvider {

    public final Context context;

    public MediaProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public ContentResolver getContentResolver() {
        return context.getContentResolver();
    }
}
