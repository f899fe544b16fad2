package app.render;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * This utility converts image data in ByteBuffer to Bitmap, and releases unused resources.
 */
public interface BitmapConverter {
    /**
     * Converts image data in ByteBuffer to a Bitmap, and returns the Bitmap instance.
     * 
     * @return A bitmap converted from the ByteBuffer. Caller should {@link Bitmap#recycle() recycle} it
     *          as soon as it is no longer used.
     */
    Bitmap toBitmap(ByteBuffer buffer);
    
    /**
     * Releases the resources held by this converter.
     */
    void release();
}
