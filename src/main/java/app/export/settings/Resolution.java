package app.export.settings;

/**
 * A width-by-height pair implementing Dimensions, with constants for five landscape frame sizes
 * whose heights equal the short sides of the ExportPreset tiers.
 */
public class Resolution implements Dimensions {
    public static final Resolution SD_480 = new Resolution(848, 480);
    public static final Resolution HD_720 = new Resolution(1280, 720);
    public static final Resolution FHD_1080 = new Resolution(1920, 1080);
    public static final Resolution QHD_1440 = new Resolution(2560, 1440);
    public static final Resolution UHD_2160 = new Resolution(3840, 2160);

    /**
     * rotated never modifies these fields; it builds a new instance instead.
     */
    public int width, height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Swaps width and height in a new object; for example, 1920 x 1080 becomes 1080 x 1920, while
     * the longer and shorter side stay the same.
     */
    public Resolution rotated() {
        return new Resolution(height, width);
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        return width + " x " + height;
    }

    @Override
    public int getLongerSide() {
        return DimensionUtils.getLongerSide(this);
    }

    @Override
    public int getShorterSide() {
        return DimensionUtils.getShorterSide(this);
    }

    /** The edge of the square frame at this resolution: the shorter side. */
    public int getSquareSide() {
        return getShorterSide();
    }

}
