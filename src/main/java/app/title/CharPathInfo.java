package app.title;

/**
 * One character's place on a title path at some point of its animation: position, scale,
 * rotation in degrees and alpha (0 to 255), as the native path fills them in.
 */
public class CharPathInfo {
    public final float x;
    public final float y;
    public final float scaleX;
    public final float scaleY;
    public final float degree;
    public final int alpha;

    /** Takes x, y, scaleX, scaleY, degree and alpha, in that order. */
    public CharPathInfo(float[] values) {
        this.x = values[0];
        this.y = values[1];
        this.scaleX = values[2];
        this.scaleY = values[3];
        this.degree = values[4];
        this.alpha = Math.round(values[5]);
    }
}
