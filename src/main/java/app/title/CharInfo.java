package app.title;

/**
 * Where one character, or one whole line, of a title sits in the view: its left edge x, its
 * baseline y, its size and its baseline point. TitlePath hands it to the native path as an array.
 */
public class CharInfo {
    public final float x;
    public final float y;
    public final float width;
    public final float height;
    public final float baselineX;
    public final float baselineY;

    public CharInfo(float x, float y, float width, float height, float baselineX, float baselineY) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.baselineX = baselineX;
        this.baselineY = baselineY;
    }

    /** The values in constructor order, as the native path reads them. */
    public float[] toArray() {
        return new float[]{x, y, width, height, baselineX, baselineY};
    }
}
