/*
 * Places a fixed 298x57 watermark at the bottom-right of a video canvas and expresses that box as
 * fractions of the canvas. Three presets cover 720x720, 1280x720 and 720x1280 canvases. Other
 * aspect ratios get a new layout that keeps 720 on the preset's fixed side and scales the other
 * side by the ratio. In every layout the mark sits flush with the right edge and 24 px above the
 * bottom. The ratio getters convert the pixel box into values relative to the canvas.
 */
package app.dialog;

import app.movie.controller.AspectRatio;

public class WatermarkLayout {

    private final static int markWidth = 298;

    private final static int markHeight = 57;

    private final static int spacing = 24;

    public int canvasWidth;

    public int canvasHeight;

    public int offsetX;

    public int offsetY;

    public int width;

    public int height;

    /**
     * Offsets follow the rule computeLayout uses: canvas minus mark size, with 24 px spacing taken
     * off vertically. Here that gives 720 - 298 = 422 and 720 - 57 - 24 = 639.
     */
    public final static WatermarkLayout square = new WatermarkLayout()
            .setCanvas(720, 720)
            .setSize(markWidth, markHeight)
            .setOffset(422, 639);

    public final static WatermarkLayout landscape = new WatermarkLayout()
            .setCanvas(1280, 720)
            .setSize(markWidth, markHeight)
            .setOffset(982, 639);

    public final static WatermarkLayout portrait = new WatermarkLayout()
            .setCanvas(720, 1280)
            .setSize(markWidth, markHeight)
            .setOffset(422, 1199);

    public static WatermarkLayout computeLayout(AspectRatio aspectRatio) {
        // A null aspect ratio falls back to the square preset.
        if (aspectRatio == null) {
            return square;
        }

        final float ratio = (float) aspectRatio.getRatio();

        // 1:1 is tested before orientation, so a square ratio never reaches the branches below.
        if (aspectRatio.matchesSize(1, 1)) {
            return square;
        } else if (aspectRatio.width < aspectRatio.height) {
            if (aspectRatio.matchesSize(portrait.canvasWidth, portrait.canvasHeight)) {
                return portrait;
            }
            final int canvasWidth = portrait.canvasWidth;
            // Width stays at 720 and height comes from the ratio. If getRatio() returns 0.5,
            // height is round(720 / 0.5) = 1440 and the offset is (422, 1359).
            final int canvasHeight = Math.round(canvasWidth / ratio);
            return new WatermarkLayout()
                    .setCanvas(canvasWidth, canvasHeight)
                    .setSize(markWidth, markHeight)
                    .setOffset(canvasWidth - markWidth, canvasHeight - markHeight - spacing);
        } else {
            if (aspectRatio.matchesSize(landscape.canvasWidth, landscape.canvasHeight)) {
                return landscape;
            }
            final int canvasHeight = landscape.canvasHeight;
            // Height stays at 720 and width comes from the ratio. If getRatio() returns 2.0, width
            // is round(720 * 2.0) = 1440 and the offset is (1142, 639).
            final int canvasWidth = Math.round(canvasHeight * ratio);
            return new WatermarkLayout()
                    .setCanvas(canvasWidth, canvasHeight)
                    .setSize(markWidth, markHeight)
                    .setOffset(canvasWidth - markWidth, canvasHeight - markHeight - spacing);
        }
    }

    public float centerXRatio() {
        // For the square preset this is (422 + 149) / 720, about 0.793. centerYRatio works the
        // same way: (639 + 28.5) / 720, about 0.927.
        return (offsetX + width * 0.5f) * 1f / canvasWidth;
    }

    public float centerYRatio() {
        return (offsetY + height * 0.5f) * 1f / canvasHeight;
    }

    public float heightRatio() {
        return height * 1f / canvasHeight;
    }

    public float widthRatio() {
        return width * 1f / canvasWidth;
    }

    public WatermarkLayout setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public WatermarkLayout setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        return this;
    }

    public WatermarkLayout setCanvas(int canvasWidth, int canvasHeight) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        return this;
    }

    @Override
    public String toString() {
        return String.format(
                "(%s, %s) + (%s, %s) in (%s, %s)",
                offsetX, offsetY, width, height, canvasWidth, canvasHeight
        );
    }
}
