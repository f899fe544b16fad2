package app.dialog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import app.effect2.Effect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Renders the frames of a transition thumbnail: frameCount pictures of width x height that go
 * from picture A to picture B, saved as prefix_NN in the given folder (the names that
 * animationList.xml lists). The transition's own GL program needs a GL context, which this
 * renderer does not open, so each frame is A faded into B by the frame's progress.
 */
public class ThumbnailGenerator {
    public final int width;
    public final int height;
    public Effect effect;
    /**
     * Checked before each frame, so an abort stops a render between frames.
     */
    public volatile boolean aborted;

    public ThumbnailGenerator(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setEffect(Effect effect) {
        this.effect = effect;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    /**
     * A missing picture (null) leaves its part of each frame black. A frame that cannot be saved
     * ends the render; the caller then finds the thumbnail incomplete.
     */
    public void render(Bitmap.CompressFormat format, String dir, String prefix, int frameCount, Bitmap a, Bitmap b) {
        String ext = format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg";
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Rect dst = new Rect(0, 0, width, height);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < frameCount && !aborted; i++) {
            float progress = frameCount > 1 ? i / (float) (frameCount - 1) : 1f;
            canvas.drawColor(0xFF000000);
            if (a != null) {
                paint.setAlpha(255);
                canvas.drawBitmap(a, null, dst, paint);
            }
            if (b != null) {
                paint.setAlpha(Math.round(255 * progress));
                canvas.drawBitmap(b, null, dst, paint);
            }
            File out = new File(dir, prefix + "_" + String.format(Locale.US, "%02d", i) + ext);
            try (FileOutputStream stream = new FileOutputStream(out)) {
                frame.compress(format, 90, stream);
            } catch (IOException e) {
                Log.e("ThumbnailGenerator", "cannot write " + out, e);
                break;
            }
        }
        frame.recycle();
    }
}
