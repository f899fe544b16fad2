/*
 * Provides generic long and int accessors over the inherited preferences, plus four public key
 * strings. The keys cover two reward features, each tracked by a cycle time and a count. Callers
 * choose the key and the default. The static getters return the same constants, and Companion
 * holds no state.
 */
package app.settings;

import app.audio.recorder.AppPreferences;

public final class RewardAdsSettings extends AppPreferences {

    public static final Companion Companion = new Companion();
    public static final String watermarkCycleTimeKey = "KEY_LAST_REWARD_ADS_REMOVE_WATERMARK_CYCLE_TIME";
    public static final String watermarkCountKey = "KEY_SHOW_REWARD_ADS_REMOVE_WATERMARK_COUNT";
    public static final String highResCycleTimeKey = "KEY_LAST_REWARD_ADS_PRODUCE_HIGH_RESOLUTION_CYCLE_TIME";
    public static final String highResCountKey = "KEY_SHOW_REWARD_ADS_PRODUCE_HIGH_RESOLUTION_COUNT";

    /**
     * The key is passed through unchecked, so any string works here, not only the four constants.
     */
    public final long getRewardLong(String key, long defaultValue) {
        return getLong(key, defaultValue);
    }

    public final int getRewardInt(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public final void setRewardLong(String key, long value) {
        putLong(key, value);
    }

    public final void setRewardInt(String key, int value) {
        putInt(key, value);
    }

    public static final String getHighResCycleTimeKey() {
        return highResCycleTimeKey;
    }

    public static final String getWatermarkCycleTimeKey() {
        return watermarkCycleTimeKey;
    }

    public static final String getHighResCountKey() {
        return highResCountKey;
    }

    public static final String getWatermarkCountKey() {
        return watermarkCountKey;
    }

    public static final class Companion {

        public Companion() {
        }
    }
}
