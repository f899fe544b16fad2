/*
 * Decodes a drawable resource, looked up by name, into a bitmap scaled down against maxSize, and
 * hands it to a BitmapSink. The first nextFrame decodes; later calls resend the cached bitmap.
 * release cancels decoding and recycles the bitmap.
 */
package media.slot;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public class ResourceImageSlot implements Slot {
    public final WeakReference<Resources> resources;
    public BitmapSink sink;

    public BitmapFactory.Options options;
    public Bitmap bitmap;
    public int resourceId;
    public int maxSize;

    /**
     * resName must be at least 11 characters long, or substring throws. If no drawable matches,
     * getIdentifier returns 0.
     */
    public ResourceImageSlot(Context context, String resName, int maxSize) {
        this.options = new BitmapFactory.Options();
        this.resources = new WeakReference<Resources>(context.getResources());
        // the first 11 characters are the resource name's prefix
        this.resourceId = context.getResources().getIdentifier(
                resName.substring(11), "drawable", context.getPackageName());
        this.maxSize = maxSize;
        if (maxSize <= 0)
            this.maxSize = 1920;
    }

    /**
     * Decodes the resource image once, sampled down by its size against maxSize,
     * and sends it to the sink.
     */
    @Override
    public boolean nextFrame() {
        if (bitmap == null || bitmap.isRecycled()) {
            // decode the bounds only to find the image size
            this.options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources.get(), resourceId, options);
            // Calculate inSampleSize
            int size = Math.max(options.outWidth, options.outHeight);
            // Picks a power-of-two subsample from the longest side divided by maxSize. A
            // 4000-pixel image with maxSize 1920 gives a ratio of 2.08, so inSampleSize is 4 and
            // the result is about 1000 pixels. At or under the cap, the options keep their
            // existing value.
            double ratio = (double) size / (double) maxSize;
            if (ratio > 4.0)
                options.inSampleSize = 8;
            else if (ratio > 2.0)
                options.inSampleSize = 4;
            else if (ratio > 1.0)
                options.inSampleSize = 2;

            options.inJustDecodeBounds = false;
            options.inDither = true;
            // The options object is reused, so the same sample size applies if the bitmap is
            // decoded again after being recycled.
            bitmap = BitmapFactory.decodeResource(resources.get(), resourceId, options);
            dispatchBitmap();
            return true;
        } else {
            dispatchBitmap();
            return true;
        }
    }

    @Override
    public Callable<Boolean> toCallable() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nextFrame();
            }
        };
    }

    public void setSink(BitmapSink sink) {
        this.sink = sink;
    }

    public final void dispatchBitmap() {
        // A failed decode leaves bitmap null; then nothing is sent, even though nextFrame still
        // returns true.
        if (sink != null && bitmap != null) {
            sink.onFrame(bitmap, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    public void cancelDecode() {
        if (options != null)
            options.mCancel = true;
    }

    @Override
    public void release() {
        cancelDecode();
        options = null;

        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }

        sink = null;
    }
}
