/*
 * Typed getters and setters over the inherited preference store, each tied to one private key
 * string. When a key is absent, the getter returns a fixed default.
 */
package app.settings;

import app.audio.recorder.AppPreferences;

public class AppSettings extends AppPreferences {

    private static final String KEY_ACTION_EFFECT_SHOW_APPLY_TIPS = "KEY_ACTION_EFFECT_SHOW_APPLY_TIPS";
    private static final String KEY_ADD_PHOTO_KEN_BURNS_EFFECT = "KEY_ADD_PHOTO_KEN_BURNS_EFFECT";
    private static final String KEY_AUDIO_PICKER_PAGE = "KEY_AUDIO_PICKER_PAGE";
    private static final String KEY_PHOTO_DURATION = "KEY_PHOTO_DURATION";
    private static final String KEY_TRANSITION_DURATION = "KEY_TRANSITION_DURATION";

    public static final Boolean trueValue = Boolean.TRUE;

    public boolean isShowApplyTips() {
        return getBoolean(KEY_ACTION_EFFECT_SHOW_APPLY_TIPS, true);
    }

    public void setShowApplyTips(boolean isShow) {
        putBoolean(KEY_ACTION_EFFECT_SHOW_APPLY_TIPS, isShow);
    }

    public boolean isKenBurnsEffect() {
        return getBoolean(KEY_ADD_PHOTO_KEN_BURNS_EFFECT, false);
    }

    public void setKenBurnsEffect(boolean isEnable) {
        putBoolean(KEY_ADD_PHOTO_KEN_BURNS_EFFECT, isEnable);
    }

    public int getAudioPickerPage() {
        return getInt(KEY_AUDIO_PICKER_PAGE, 0);
    }

    /**
     * Reads the raw prefs rather than getInt, so it can tell a stored page 0 apart from the
     * default 0.
     */
    public boolean hasAudioPickerPage() {
        return prefs.contains(KEY_AUDIO_PICKER_PAGE);
    }

    public void setAudioPickerPage(int page) {
        putInt(KEY_AUDIO_PICKER_PAGE, page);
    }

    public long getPhotoDuration() {
        // 3000000L is returned until setPhotoDuration stores a value; setTransitionDuration works
        // the same way with a default of 2000000L. Both pairs use the long accessors, so the
        // getter and setter types match.
        return getLong(KEY_PHOTO_DURATION, 3000000L);
    }

    public void setPhotoDuration(long duration) {
        putLong(KEY_PHOTO_DURATION, duration);
    }

    public long getTransitionDuration() {
        return getLong(KEY_TRANSITION_DURATION, 2000000L);
    }

    public void setTransitionDuration(long duration) {
        putLong(KEY_TRANSITION_DURATION, duration);
    }
}
