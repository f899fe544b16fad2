package app.image;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

/**
 * Reads a drawable resource's pixel size without decoding it.
 */
public class ResourceBitmapDecoder {

    private final Resources resources;

    public ResourceBitmapDecoder(Resources resources) {
        this.resources = resources;
    }

    /** outWidth / outHeight of the resource's bitmap; -1 when it is not a bitmap. */
    public BitmapFactory.Options decodeBoundsOptions(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        return options;
    }
}
