/*
 * Helpers for Bitmap work: argument checks, picking Paint filtering to suit a Matrix, and
 * CropTransform. CropTransform cuts a rectangle out of a source bitmap and draws it through an
 * optional matrix into a new bitmap sized to fit the result.
 */
package app.gfx;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

public final class Bitmaps {
    public static void checkOffset(int offsetX, int offsetY) {
        checkOffsetArgs(offsetX, offsetY);
    }

    public static void checkSize(int width, int height) {
        checkSizeArgs(width, height);
    }

    public static void applyHasAlpha(Bitmap dest, boolean hasTransparency) {
        setBitmapHasAlpha(dest, hasTransparency);
    }

    /**
     * Zero is rejected as well as negatives, so a crop is never empty.
     */
    public static void checkSizeArgs(int width, int height) {
        if (width <= 0) {
            throw new IllegalArgumentException("width must be > 0");
        }
        if (height <= 0) {
            throw new IllegalArgumentException("height must be > 0");
        }
    }

    public static void checkOffsetArgs(int offsetX, int offsetY) {
        if (offsetX < 0) {
            throw new IllegalArgumentException("x must be >= 0");
        }
        if (offsetY < 0) {
            throw new IllegalArgumentException("y must be >= 0");
        }
    }

    public static Paint createFilteredPaint(Matrix matrix) {
        Paint paint = new Paint();
        applyFilterFlags(matrix, paint);
        return paint;
    }

    public static BitmapTransform createCrop(int offsetX, int offsetY, int width, int height, Matrix matrix) {
        return new CropTransform(offsetX, offsetY, width, height, matrix);
    }

    public static BitmapTransform createFullCrop(int width, int height, Matrix matrix) {
        return createCrop(0, 0, width, height, matrix);
    }

    /**
     * Maps the unit vectors (1,0) and (0,1) through the matrix, with mapVectors ignoring
     * translation. Reports scale when either length differs from 1 by more than 0.001, so a 2x
     * scale gives length 2 and true, while a 90-degree rotation keeps both lengths at 1 and gives
     * false.
     */
    public static boolean hasScale(Matrix matrix) {
        final float[] values = new float[4];

        matrix.mapVectors(values, new float[]{1f, 0f, 0f, 1f});
        return Math.abs(PointF.length(values[0], values[1]) - 1f) > .001f
                || Math.abs(PointF.length(values[2], values[3]) - 1f) > .001f;
    }

    /**
     * A null or identity matrix leaves the paint alone. A matrix that does not keep rectangles as
     * rectangles (skew, or rotation off multiples of 90 degrees) turns on anti-aliasing and
     * filtering. One that keeps them but scales turns on filtering only, and pure translation
     * changes nothing.
     */
    public static void applyFilterFlags(Matrix matrix, Paint paint) {
        if (matrix == null || matrix.isIdentity()) {
            return;
        }

        if (!matrix.rectStaysRect()) {
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
        } else if (hasScale(matrix)) {
            paint.setFilterBitmap(true);
        }
    }

    /**
     * Below API 12 the call is skipped and the bitmap keeps its current alpha flag.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static void setBitmapHasAlpha(Bitmap bitmap, boolean hasAlpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            bitmap.setHasAlpha(hasAlpha);
        }
    }

    public interface BitmapTransform {
        Bitmap apply(Bitmap src, Bitmap.Config format, Paint paint);
    }

    public static class CropTransform implements BitmapTransform {
        private final int outWidth, outHeight;
        private final Matrix matrix;
        private final Rect cropRect;
        private final RectF srcRect;

        /**
         * cropRect picks the region in the source, and srcRect is the same size placed at the
         * origin. With a matrix, the output size is the rounded bounding box of the mapped
         * srcRect: for width 100, height 50 and a 90-degree rotation, mapRect gives
         * (-50,0)-(0,100), so the output is 50x100.
         */
        public CropTransform(int offsetX, int offsetY, int width, int height, Matrix matrix) {
            checkOffset(offsetX, offsetY);
            checkSize(width, height);

            this.cropRect = new Rect(offsetX, offsetY, offsetX + width, offsetY + height);
            this.srcRect = new RectF(0, 0, width, height);

            if (matrix != null && !matrix.isIdentity()) {
                final RectF resizeRect = new RectF();
                matrix.mapRect(resizeRect, srcRect);

                outWidth = Math.round(resizeRect.width());
                outHeight = Math.round(resizeRect.height());

                // Shift the transformed bitmap so its coordinates stay positive relative to the origin.
                this.matrix = new Matrix(matrix);
                // Translating by the negative of the box's top-left corner moves the mapped image
                // to (0,0); in the rotation example that is postTranslate(50, 0).
                this.matrix.postTranslate(-resizeRect.left, -resizeRect.top);
            } else {
                this.matrix = null;
                this.outWidth = width;
                this.outHeight = height;
            }
        }

        @Override
        public Bitmap apply(Bitmap toTransform, Bitmap.Config outputFormat, Paint paint) {
            // The constructor keeps the offsets non-negative and the sizes positive, so only the
            // right and bottom edges can fall outside the source.
            if (cropRect.right > toTransform.getWidth()) {
                throw new IllegalArgumentException("The width of source bitmap is too small.");
            } else if (cropRect.bottom > toTransform.getHeight()) {
                throw new IllegalArgumentException("The height of source bitmap is too small.");
            }

            final Bitmap result = Bitmap.createBitmap(outWidth, outHeight, outputFormat != null ? outputFormat :
                    toTransform.getConfig());

            applyHasAlpha(result, toTransform.hasAlpha());
            result.setDensity(toTransform.getDensity());

            final Canvas srcCanvas = new Canvas(result);
            // A null matrix sets the identity, so the crop is drawn unchanged. Because cropRect
            // and srcRect have equal sizes, drawBitmap copies pixels 1:1 before the matrix
            // applies.
            srcCanvas.setMatrix(matrix);
            srcCanvas.drawBitmap(toTransform, cropRect, srcRect, paint);

            return result;
        }
    }
}
