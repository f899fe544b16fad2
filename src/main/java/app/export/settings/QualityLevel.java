package app.export.settings;

import com.en.creative.video.editing.R;

/**
 * The bitrate level the user picks for produce (Settings > bitrate). ExportPreset turns it into
 * a bitrate; ProduceSettings.bitrate keeps the picked value.
 */
public enum QualityLevel {
    LOW(0, "Low", R.string.produce_bitrate_low),
    MEDIUM(1, "Medium", R.string.produce_bitrate_medium),
    HIGH(2, "High", R.string.produce_bitrate_high);

    private final int value;
    private final String label;
    private final int labelRes;

    QualityLevel(int value, String label, int labelRes) {
        this.value = value;
        this.label = label;
        this.labelRes = labelRes;
    }

    /** The stored form. */
    public int getValue() {
        return value;
    }

    /** The plain name, as analytics reports it. */
    public String getLabel() {
        return label;
    }

    /** The name shown on the settings pages. */
    public int getLabelRes() {
        return labelRes;
    }

    /** The level used before anything is saved. */
    public static QualityLevel defaultLevel() {
        return MEDIUM;
    }

    /** The saved level; nothing saved, or an unknown value, gives the default. */
    public static QualityLevel load() {
        ProduceSettings settings = new ProduceSettings();
        if (!settings.contains2(settings.bitrate.key)) {
            return defaultLevel();
        }
        int saved = settings.bitrate.getValue();
        for (QualityLevel level : values()) {
            if (level.value == saved) {
                return level;
            }
        }
        return defaultLevel();
    }
}
