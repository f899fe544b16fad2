package app.audio.recorder;

/**
 * A width and height in fractional pixels (a title character's box, with or without shadow).
 */
public class FloatSize {

    public float width;
    public float height;

    public FloatSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
