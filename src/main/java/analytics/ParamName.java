/*
 * Parameter names for analytics events, each carrying the string logEvent2 uses as the map key
 * when it converts a ParamKey map. The string, not the constant name, is what is sent, so
 * USER_ROTATE goes out as user_rotate_degree and AUDIO_TRACK_UNIT_COUNT as audio_unit_count.
 */
package analytics;

public enum ParamName implements FlurryAgentUtils.ParamKey {

    TRIM_DURATION("trim_duration"),

    USER_ROTATE("user_rotate_degree"),

    CROP_AREA_PERCENTAGE("crop_area_percentage"),

    SPEED("speed"),
    REPEAT("repeat"),
    REVERSE("reverse"),

    ADJUST("adjust"),

    INTRO("intro"),
    COUNT("count"),
    OUTRO("outro"),

    INSTA_FILL_BACKGROUND("insta_fill_background"),

    CREDITS("credits"),
    AUDIO_ON_OFF("audio_on_off"),
    FADE("fade"),

    ORIENTATION("orientation"),
    /**
     * Unlike its neighbours this key is camelCase, and it is sent exactly as written.
     */
    MOVIE_RATIO("movieRatio"),
    RESOLUTION("resolution"),

    SAVE_LOCATION("save_location"),
    BITRATE("bitrate"),
    FRAME_RATE("frame_rate"),

    DURATION("duration"),
    FROM("from"),
    ACTION("action"),
    PANEL_NAME("panel_name"),
    PRESET_TID("preset_tid"),

    PROMOTE_IMPRESSION("promote_impression"),
    PROMOTE_CLICK("promote_click"),


    AUDIO_TRACK_UNIT_COUNT("audio_unit_count"),

    PAGE("page"),
    SKU("sku"),

    NOTIFICATION_LINK("push_notification_link"),

    TARGET_NAME("target_name"),
    ;

    public final String key;

    private ParamName(final String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}
