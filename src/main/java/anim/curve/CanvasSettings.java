/*
 * Holds the canvas settings used for rendering: the pixel size, an aspect ratio snapped to one of
 * seven standard ratios, near and far plane distances, and a viewport rectangle built from the
 * pixel size on first request. Size and aspect ratio are set separately, and setSize does not
 * recalibrate the ratio.
 */
package anim.curve;

public class CanvasSettings {

    public int width = 1280;
    public int height = 720;
    public int aspectWidth = 16;
    public int aspectHeight = 9;

    public float nearPlane = 30.0f;
    public float farPlane = 2000.0f;

    public Rect2<Float> viewport = null;

    // Picks the standard aspect ratio closest to the given size.
    public void calibrateAspectRatio(int _width, int _height)
    {
        log("calibrateAspectRatio (%d:%d)", _width, _height);

        final int SIZE_OF_ARRAY = 7;

        int std_aspect[][] = { { 16, 9 }, { 1, 1 }, { 9, 16 }, { 4, 3 }, { 2, 1 }, { 64, 27 }, { 4, 5 } };

        // Only a relative error below 1.0 can win, and because the comparison is strict, the
        // earlier table entry wins a tie.
        float max_err = 1.0f;
        int best_idx = SIZE_OF_ARRAY;

        for (int i = 0; i < SIZE_OF_ARRAY; ++i)
        {
            float std_ratio = std_aspect[i][1] * _width;
            // The error compares cross products. For 1920x1080 against 16:9, 9*1920 = 17280 and
            // 16*1080 = 17280, so err is 0 and index 0 wins.
            float err = Math.abs(std_ratio - std_aspect[i][0] * _height) / std_ratio;

            if (err < max_err)
            {
                max_err = err;
                best_idx = i;
            }
        }

        // No entry beat 1.0, as when _width is 0 and err becomes infinite or NaN, so the method
        // falls back to 16:9.
        if (best_idx == SIZE_OF_ARRAY) best_idx = 0;

        aspectWidth = std_aspect[best_idx][0];
        aspectHeight = std_aspect[best_idx][1];


        log("  calibrated aspectRatio %d:%d", aspectWidth, aspectHeight);
    }

    public int getAspectHeight() {
        return aspectHeight;
    }

    public int getAspectWidth() {
        return aspectWidth;
    }

    public float getFarPlane() {
        return farPlane;
    }

    public float getNearPlane() {
        return nearPlane;
    }

    public int getHeight() {
        return height;
    }

    public Rect2<Float> getViewport() {
        // The viewport is built once from the current size. Later setSize calls leave it unchanged
        // until setViewport replaces it, and setting null makes the next call rebuild it.
        if (viewport == null)
            viewport = new Rect2<Float>(0f, 0f, Float.valueOf(width), Float.valueOf(height));

        return viewport;
    }

    public int getWidth() {
        return width;
    }

    public void setAspectRatio(int _width, int _height)
    {
        calibrateAspectRatio(_width, _height);
    }

    public void setFarPlane(float farPlane) {
        this.farPlane = farPlane;
    }

    public void setNearPlane(float nearPlane) {
        this.nearPlane = nearPlane;
    }

    public void setSize(int _width, int _height)
    {
        width = _width;
        height = _height;
    }

    public void setViewport(Rect2<Float> viewport)
    {
        this.viewport = viewport;
    }

    public static void log(String message_format, Object... objects)
    {
        // Logging is disabled.
    }
}
