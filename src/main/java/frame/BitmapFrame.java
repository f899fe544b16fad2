package frame;

import android.graphics.Bitmap;

/**
 * A decoded video frame that was rendered to a surface and read back as a Bitmap.
 */
public class BitmapFrame extends BufferFrame {
    private final Bitmap bitmap;

    public BitmapFrame(Bitmap bitmap, long presentationTimeUs, int flags, long durationUs) {
        super(null, 0, 0, presentationTimeUs, flags, durationUs);
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
