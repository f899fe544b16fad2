/*
 * Combines a Dimensions and an ExportProfile by delegation: the audio and bitrate getters forward
 * to profile, and width and height forward to dimensions. The longer and shorter side are computed
 * from this object's own width and height, so they always follow the wrapped dimensions.
 */
package app.export.settings;

public class ExportSpecImpl implements ExportSpec {
    public Dimensions dimensions;
    public ExportProfile profile;

    /**
     * Neither argument is checked; if one is null, its delegating getters throw
     * NullPointerException when called.
     */
    public ExportSpecImpl(Dimensions dimensions, ExportProfile profile) {
        this.dimensions = dimensions;
        this.profile = profile;
    }

    @Override
    public int getBitrate(QualityLevel level, int fps) {
        return profile.getBitrate(level, fps);
    }

    @Override
    public int getSampleRate() {
        return profile.getSampleRate();
    }

    @Override
    public boolean isHiRes() {
        return profile.isHiRes();
    }

    @Override
    public int getChannelCount() {
        return profile.getChannelCount();
    }

    @Override
    public int getHeight() {
        return dimensions.getHeight();
    }

    @Override
    public int getWidth() {
        return dimensions.getWidth();
    }

    @Override
    public int getLongerSide() {
        return DimensionUtils.getLongerSide(this);
    }

    @Override
    public int getShorterSide() {
        return DimensionUtils.getShorterSide(this);
    }
}
