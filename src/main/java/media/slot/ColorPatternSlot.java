/*
 * Draws a ColorPattern into one ARGB bitmap and hands it to a BitmapSink. The bitmap is a flat
 * fill, a linear gradient or a radial gradient. The constructor takes the aspect ratio from the
 * pattern and works out the bitmap size once through updateSize. nextFrame redraws only when there
 * is no bitmap yet or the pattern reports itself dirty; it then sends the result to the sink and
 * marks the pattern clean. release recycles the bitmap and drops the sink, so a later nextFrame
 * draws again from nothing.
 */
package media.slot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.Log;

import app.timeline2.ColorPattern;

import java.util.concurrent.Callable;

public class ColorPatternSlot implements Slot {
    public static final String TAG = "d";
    public int width, height;
    /**
     * Aspect-ratio terms, which the constructor replaces with the pattern's values; maxSize caps
     * the longer output side.
     */
    public int aspectWidth = 16, aspectHeight = 9, maxSize;

    public ColorPattern pattern;
    public Bitmap bitmap;
    public BitmapSink sink;

    public ColorPatternSlot(ColorPattern pattern, int maxSize) {
        log("MediaSlotColorPattern(), maxSize %d", maxSize);
        this.pattern = pattern;
        this.maxSize = maxSize;
        // A zero or negative cap falls back to 1920 pixels.
        if (maxSize <= 0) {
            this.maxSize = 1920;
        }
        // The pattern's resolution and quality act as the width and height terms of the ratio that
        // updateSize uses.
        this.aspectWidth = pattern.getResolution();
        this.aspectHeight = pattern.getQuality();
        updateSize();
    }

    @Override
    public boolean nextFrame() {
        // Redraws only on the first call or after the pattern changes, so repeated calls with an
        // unchanged pattern do no work and return false. The dirty flag is cleared only after the
        // sink has been given the new bitmap.
        if (bitmap == null || pattern.isDirty()) {
            createColorBitmap();
            dispatchToSink();
            pattern.markClean();
            return true;
        }
        return false;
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

    /**
     * A sink attached after the first draw receives nothing until the pattern becomes dirty again,
     * because nextFrame sends a bitmap only when it redraws.
     */
    public void setSink(BitmapSink sink) {
        this.sink = sink;
    }

    public final void createColorBitmap() {
        try {
            // A new bitmap is allocated on every redraw. A pattern type other than 1, 2 or 3
            // leaves it as created. Any exception here is logged rather than thrown, so nextFrame
            // still sends the bitmap and marks the pattern clean.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (1 == pattern.getType()) {
                log("createColorBitmap(), Solid color, size %dx%d", width, height);
                bitmap.eraseColor(pattern.getFirstColor());
            } else if (2 == pattern.getType()) {
                log("createColorBitmap(), LinearGradient color, size %dx%d", width, height);
                int[] colors = pattern.getColors();
                float[] positions = pattern.getPositions();
                LinearGradient shader;
                // Pattern coordinates are fractions of a square whose side is the longer bitmap
                // side, centred on the bitmap. For 1280x720, a centerX of 0 maps to 640 + (0 -
                // 0.5) * 1280 = 0, and a centerY of 0 maps to 360 - 640 = -280, above the top
                // edge.
                int span = (width > height) ? width : height;
                float startX = width * 0.5f + (pattern.getCenterX() - 0.5f) * span;
                float startY = height * 0.5f + (pattern.getCenterY() - 0.5f) * span;
                float endX = width * 0.5f + (pattern.getEndX() - 0.5f) * span;
                float endY = height * 0.5f + (pattern.getEndY() - 0.5f) * span;
                shader = new LinearGradient(startX, startY, endX, endY, colors, positions,
                        Shader.TileMode.CLAMP);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setShader(shader);
                canvas.drawPaint(paint);
            } else if (3 == pattern.getType()) {
                log("createColorBitmap(), RadialGradient color, size %dx%d", width, height);
                int[] colors = pattern.getColors();
                float[] positions = pattern.getPositions();
                RadialGradient shader;
                int span = (width > height) ? width : height;
                float startX = width * 0.5f + (pattern.getStartX() - 0.5f) * span;
                float startY = height * 0.5f + (pattern.getStartY() - 0.5f) * span;
                // The radius is also a fraction of the longer side, so 0.5 on a 1280x720 bitmap
                // gives 640 pixels.
                float radius = pattern.getRadius() * span;
                shader = new RadialGradient(startX, startY, radius, colors, positions,
                        Shader.TileMode.CLAMP);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setShader(shader);
                canvas.drawPaint(paint);
            }
            log("createColorBitmap(), done");
        } catch (Exception e) {
            logError(e, "createColorBitmap(), exception %s", e.getMessage());
        }
    }

    public final void dispatchToSink() {
        if (sink != null) {
            log("dispatchToSink(), bitmap size %dx%d", width, height);
            sink.onFrame(bitmap, width, height);
        }
    }

    /***********************************************************************************************
     * logging
     */
    public final void log(String msg, Object... args) {}

    public final void logError(Throwable e, String msg, Object... args) {
        String print = String.format(msg, args);
        Log.e(logTag(), print, e);
    }

    /**
     * The tag includes the hash code, so log lines from several slots can be told apart.
     */
    public final String logTag() {
        return TAG + "[" + this.hashCode() + "] ";
    }

    /**
     * This function estimated the output size of final color render
     * according to the setting of resolution and quality (aspect ratio).
     * The output resolution will be limited to maxSize.
     */
    public final void updateSize() {
        // The shorter side is fixed at 720 and the longer side is scaled by the ratio with integer
        // division. 16:9 gives 1280x720 and 9:16 gives 720x1280; equal terms take the else branch
        // and give 720x720.
        if (aspectWidth > aspectHeight) {
            height = 720;
            width = (720 * aspectWidth) / aspectHeight;
        } else {
            width = 720;
            height = (720 * aspectHeight) / aspectWidth;
        }
        log("updateSize(), base size %dx%d (for %s)", width, height,
                (1 == pattern.getType()) ? "SOLID" : "GRADIENT");
        // Only a strictly longer side is clamped, and the other side is recomputed from the ratio.
        // 16:9 with maxSize 1000 gives 1000x562, since 1000 * 9 / 16 truncates to 562. A square
        // size is never clamped.
        if (width > height && width > maxSize) {
            width = maxSize;
            height = (maxSize * aspectHeight) / aspectWidth;
            log("updateSize(), adjust size as %dx%d (by MAX %d)", width, height, maxSize);
        } else
            // else we have portrait resolution
            if (height > width && height > maxSize) {
                height = maxSize;
                width = (maxSize * aspectWidth) / aspectHeight;
                log("updateSize(), adjust size as %dx%d (by MAX %d)", width, height, maxSize);
            }
    }

    @Override
    public void release() {
        // The bitmap is recycled only if it is still live, and the field is cleared, so a second
        // release leaves it alone.
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }

        sink = null;
    }
}
