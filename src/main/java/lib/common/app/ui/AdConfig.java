package lib.common.app.ui;

/**
 * Settings for the native ad on the share screen. The app ships one set: the default.
 */
public class AdConfig {
    private static final AdConfig DEFAULT = new AdConfig();

    public static AdConfig getDefault() {
        return DEFAULT;
    }
}
