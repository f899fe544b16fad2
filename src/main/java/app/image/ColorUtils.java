package app.image;

/**
 * Colour channels as floats from 0 to 1 against a packed ARGB int.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    private static int channel(float v) {
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }

    public static int packArgb(float a, float r, float g, float b) {
        return (channel(a) << 24) | (channel(r) << 16) | (channel(g) << 8) | channel(b);
    }

    /** {r, g, b, a}, each from 0 to 1. */
    public static float[] toNormalizedFloats(int argb) {
        return new float[]{
                ((argb >> 16) & 0xff) / 255f,
                ((argb >> 8) & 0xff) / 255f,
                (argb & 0xff) / 255f,
                ((argb >>> 24) & 0xff) / 255f};
    }
}
