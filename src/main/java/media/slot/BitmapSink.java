/*
 * Callback that receives each finished bitmap with its pixel width and height.
 */
package media.slot;

import android.graphics.Bitmap;

public interface BitmapSink {
    void onFrame(Bitmap bitmap, int width, int height);
}
