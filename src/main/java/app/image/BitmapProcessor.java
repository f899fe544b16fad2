package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

/**
 * Bitmap work shared by thumbnails, feedback screenshots and the frame cache: reading an image's
 * size without decoding it, decoding it no larger than needed, scaling, rotating, flipping and
 * cropping. Each call returns a new bitmap and leaves the source to the caller.
 */
public class BitmapProcessor {

    /** Width and height (outWidth / outHeight) of the image file, without decoding its pixels. */
    public BitmapFactory.Options decodeFileBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    public int byteCountOf(Bitmap bitmap) {
        return bitmap == null ? 0 : bitmap.getByteCount();
    }

    /**
     * Decodes the image at path, sampled down while it stays at least minWidth wide and height
     * high, then scaled to the given height. Null when the file cannot be decoded.
     */
    public Bitmap loadScaled(String path, int minWidth, int height, Bitmap.Config config) {
        BitmapFactory.Options bounds = decodeFileBounds(path);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= minWidth && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null || decoded.getHeight() == height) {
            return decoded;
        }
        Bitmap scaled = resizeAndRotate(decoded, 0, height);
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    /** Rotated by degrees (clockwise) and scaled so that the result is targetHeight high. */
    public Bitmap resizeAndRotate(Bitmap src, int degrees, int targetHeight) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        boolean quarterTurn = (degrees / 90) % 2 != 0;
        int rotatedHeight = quarterTurn ? src.getWidth() : src.getHeight();
        float scale = targetHeight / (float) rotatedHeight;
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /** Rotated by degrees (clockwise), then mirrored left to right when invertX. */
    public Bitmap rotateAndFlip(Bitmap src, int degrees, boolean invertX) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        if (invertX) {
            matrix.postScale(-1f, 1f);
        }
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /** The part of src inside rect, clipped to src's bounds. */
    public Bitmap crop(Bitmap src, Rect rect) {
        Rect r = new Rect(rect);
        if (!r.intersect(0, 0, src.getWidth(), src.getHeight())) {
            return null;
        }
        return Bitmap.createBitmap(src, r.left, r.top, r.width(), r.height());
    }
}
