package lib.core.app.ui.export;

import app.export.settings.ProduceSettings;

/**
 * The frame rates produce offers. ProduceSettings.frameRate keeps the fps of the last pick.
 */
public enum FrameRate {
    FR24(24),
    FR30(30),
    FR60(60);

    private final int fps;

    FrameRate(int fps) {
        this.fps = fps;
    }

    public int getFps() {
        return fps;
    }

    /** The saved rate; nothing saved, or an fps not offered, gives 30 fps. */
    public static FrameRate defaultRate() {
        int saved = new ProduceSettings().frameRate.getValue();
        for (FrameRate rate : values()) {
            if (rate.fps == saved) {
                return rate;
            }
        }
        return FR30;
    }

    @Override
    public String toString() {
        return fps + "fps";
    }
}
