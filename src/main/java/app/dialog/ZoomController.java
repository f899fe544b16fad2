package app.dialog;

/**
 * The scale of a timeline strip: how much time one pixel stands for (the zoom), and its inverse,
 * pixels per unit of time. Callers pass microseconds or milliseconds per pixel; the unit of time
 * is theirs.
 */
public class ZoomController {

    private final double timePerPixel;

    public ZoomController(double timePerPixel) {
        this.timePerPixel = timePerPixel;
    }

    public double getTimePerPixel() {
        return timePerPixel;
    }

    /** Time per pixel: a pixel offset times this is a time. */
    public double getZoom() {
        return timePerPixel;
    }

    /** Pixels per unit of time: a time times this is a pixel offset. */
    public double getInverseZoom() {
        return 1.0 / timePerPixel;
    }
}
