/*
 * Fixed export quality tiers. Each tier is built by chaining setters that fill its public fields:
 * frame short side, label, hi-res flag, audio format, and three bitrates for each of two
 * frame-rate bands. getBitrate picks one of the six bitrates by quality level and by whether fps
 * is at most 30. The chosen tier is persisted as its short side through
 * ProduceSettings.videoQuality, and load maps that number back to one of the five tiers or falls
 * back to FHD.
 */
package app.export.settings;

public class ExportPreset implements ExportProfile {
    /**
     * Each setter returns this, so a preset is built in one expression; setLabel also sets hiRes,
     * which is true only for QHD and UHD, making isAvailable false for those two.
     */
    public static final ExportPreset SD = new ExportPreset()
            .setShortSide(480)
            .setLabel("SD", false)
            .setAudio(44100, 2)
            .setLowFpsBitrates(1500000, 2000000, 2500000)
            .setHighFpsBitrates(3000000, 4000000, 5000000);

    public static final ExportPreset HD = new ExportPreset()
            .setShortSide(720)
            .setLabel("HD", false)
            .setAudio(44100, 2)
            .setLowFpsBitrates(3000000, 5000000, 8000000)
            .setHighFpsBitrates(5000000, 9000000, 15000000);

    public static final ExportPreset FHD = new ExportPreset()
            .setShortSide(1080)
            .setLabel("FHD", false)
            .setAudio(48000, 2)
            .setLowFpsBitrates(7000000, 12000000, 18000000)
            .setHighFpsBitrates(10000000, 20000000, 28000000);

    public static final ExportPreset QHD = new ExportPreset()
            .setShortSide(1440)
            .setLabel("QHD", true)
            .setAudio(48000, 2)
            .setLowFpsBitrates(14000000, 16000000, 20000000)
            .setHighFpsBitrates(20000000, 35000000, 40000000);

    public static final ExportPreset UHD = new ExportPreset()
            .setShortSide(2160)
            .setLabel("UHD_4K", true)
            .setAudio(48000, 2)
            .setLowFpsBitrates(28000000, 48000000, 50000000)
            .setHighFpsBitrates(40000000, 50000000, 50000000);

    public int sampleRate;
    public int channelCount;
    public int lowFpsMidBitrate;
    public int lowFpsLowBitrate;
    public int lowFpsHighBitrate;
    public int highFpsLowBitrate;
    public int highFpsMidBitrate;
    public int highFpsHighBitrate;
    public String label;
    public boolean hiRes;
    public int shortSide;

    /** The resolution choice produce starts with when none is saved. */
    public static final ExportPreset DEFAULT = FHD;

    /**
     * The produce resolution choice saved in ProduceSettings.videoQuality, by its value; nothing
     * saved gives DEFAULT.
     */
    public static ExportPreset load() {
        // Reads the stored int; any value equal to no preset's short side, for example 900, falls
        // through to DEFAULT.
        int saved = new ProduceSettings().videoQuality.getValue();
        // Only these five presets are searched, in this order; their short sides are all distinct,
        // so at most one can match.
        for (ExportPreset preset : new ExportPreset[] { SD, HD, FHD, QHD, UHD }) {
            if (preset.getValue() == saved) {
                return preset;
            }
        }
        return DEFAULT;
    }

    public static void save(ExportPreset preset) {
        // Stores the short side, for example 1440 for QHD, which load turns back into QHD.
        new ProduceSettings().videoQuality.setValue(preset.getValue());
    }

    /** The stored form: the short side of the preset's frame. */
    public int getValue() {
        return shortSide;
    }

    public String getLabel() {
        return label;
    }

    /** The hi-res presets need access (a purchase); the others are open to everyone. */
    public boolean isAvailable() {
        return !hiRes;
    }

    @Override
    public int getBitrate(QualityLevel level, int fps) {
        // An fps of 30 or below uses the low-fps set and anything above uses the high-fps set; for
        // example, HD with HIGH at 60 fps returns 15000000. Any level other than LOW or HIGH, null
        // included, gets the mid bitrate, since the comparisons are by reference and do not throw.
        if (fps <= 30)
            return level == QualityLevel.LOW ? lowFpsLowBitrate : level == QualityLevel.HIGH ? lowFpsHighBitrate : lowFpsMidBitrate;
        else
            return level == QualityLevel.LOW ? highFpsLowBitrate : level == QualityLevel.HIGH ? highFpsHighBitrate : highFpsMidBitrate;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    public ExportPreset setAudio(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        return this;
    }

    public ExportPreset setLowFpsBitrates(int low, int mid, int high) {
        this.lowFpsLowBitrate = low;
        this.lowFpsMidBitrate = mid;
        this.lowFpsHighBitrate = high;
        return this;
    }

    @Override
    public boolean isHiRes() {
        return hiRes;
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    public ExportPreset setHighFpsBitrates(int low, int mid, int high) {
        this.highFpsLowBitrate = low;
        this.highFpsMidBitrate = mid;
        this.highFpsHighBitrate = high;
        return this;
    }

    public ExportPreset setShortSide(int shortSide) {
        this.shortSide = shortSide;
        return this;
    }

    public ExportPreset setLabel(String label, boolean hiRes) {
        this.label = label;
        this.hiRes = hiRes;
        return this;
    }

    @Override
    public String toString() {
        // For example, QHD prints "QHD, HiRes, Audio : 2 for 48000"; non-hi-res presets omit the
        // HiRes part.
        return label + (hiRes ? ", HiRes" : "") + ", Audio : " + channelCount + " for " + sampleRate;
    }
}
