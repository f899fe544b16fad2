/*
 * An immutable width and height pair compared by value; toString gives, for example,
 * "[1920x1080]".
 */
package app.audio.recorder;

public final class Size {
    public static final Size ZERO = new Size(0, 0);
    public final int height;
    public final int width;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static Size getZero() {
        return ZERO;
    }

    @Override
    public String toString() {
        return "[" + this.width + "x" + this.height + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Size)) {
            return false;
        }
        Size size = (Size) o;
        if (this.width != size.width || this.height != size.height) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Swaps the width's 16-bit halves before the XOR, so width 1 with height 0 hashes to
        // 65536, while width 0 with height 1 hashes to 1.
        return this.height ^ ((this.width >>> 16) | (this.width << 16));
    }
}
