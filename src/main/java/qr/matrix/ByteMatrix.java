package qr.matrix;

import java.util.Arrays;

/**
 * A class which wraps a 2D array of bytes.
 */
public final class ByteMatrix {

    /**
     * Rows come first: bytes[y][x], so height is the outer dimension and every accessor takes x
     * but indexes y before it.
     */
    public final byte[][] bytes;
    public final int width;
    public final int height;

    /**
     * Constructor.
     * @param width the matrix width
     * @param height the matrix height
     */
    public ByteMatrix(int width, int height) {
        bytes = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    /**
     * Fill the matrix with a value.
     * @param value the byte value to fill the matrix with
     */
    public void fill(byte value) {
        for (byte[] aByte : bytes) {
            Arrays.fill(aByte, value);
        }
    }

    /**
     * Get a byte from the matrix.
     * @param x the X position
     * @param y the Y position
     * @return the value
     */
    public byte get(int x, int y) {
        return bytes[y][x];
    }

    /**
     * Get the raw byte array for the matrix.
     * @return the 2D array of bytes that make up this matrix
     */
    public byte[][] getBytes() {
        // Returns the live array, so writes through it change this matrix.
        return bytes;
    }

    /**
     * Get the matrix height.
     * @return the matrix height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Get the matrix width.
     * @return the matrix width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Set a byte within the matrix.
     * @param x the X position
     * @param y the Y position
     * @param value the value to set
     */
    public void set(int x, int y, int value) {
        // The int is narrowed to a byte and only its low 8 bits are kept, so 256 stores 0.
        bytes[y][x] = (byte) value;
    }

    /**
     * Set a boolean within the matrix.
     * @param x the X position
     * @param y the Y position
     * @param value the value to set
     */
    public void setBoolean(int x, int y, boolean value) {
        bytes[y][x] = (byte) (value ? 1 : 0);
    }

    @Override
    public String toString() {
        // Sized at two characters per cell plus slack. The per-row newlines may make the builder
        // grow past it.
        StringBuilder result = new StringBuilder(2 * width * height + 2);
        for (int y = 0; y < height; ++y) {
            byte[] bytesY = bytes[y];
            for (int x = 0; x < width; ++x) {
                // Only 0 and 1 print as digits. Any other value prints as two spaces, which keeps
                // the columns aligned.
                switch (bytesY[x]) {
                    case 0:
                        result.append(" 0");
                        break;
                    case 1:
                        result.append(" 1");
                        break;
                    default:
                        result.append("  ");
                        break;
                }
            }
            result.append('\n');
        }
        return result.toString();
    }

}
