/*
 * Event names for analytics, each carrying the snake_case string that logEvent2 logs as the event,
 * while the FlurryAgentUtils helpers choose the constant; IAP_PURCHASE and CROSS_PROMOTION each
 * serve two helpers that differ only in their parameters.
 */
package analytics;

public enum EventName implements FlurryAgentUtils.EventKey {

    APPLY_TRIM_PANEL("apply_trim_panel"),
    APPLY_ACTION_PANEL("apply_action_panel"),
    APPLY_INSTA_FILL_PANEL("apply_insta_fill_panel"),
    APPLY_COLOR_PANEL("apply_color_panel"),
    APPLY_TITLE_PANEL("apply_title_panel"),
    APPLY_AUDIO_PANEL("apply_audio_panel"),

    IMPORT_VIDEO_ORIENTATION("import_video_orientation"),

    PRODUCE_PROFILE("produce_profile"),

    IAP_DIALOG_TRIGGER_FROM("iap_dialog_trigger_from"),
    IAP_DIALOG_ACTION("iap_dialog_action"),
    REWARDED_AD_DIALOG_ACTION("rewarded_ad_dialog_action"),

    PANEL_CLICK("panel_click"),
    COLOR_PRESET_REDOWNLOAD("color_preset_redownload"),
    PRODUCE_SPENT_TIME("produce_spent_time"),

    CROSS_PROMOTION("cross_promotion"),
    LAUNCH("launch"),
    WEBSTORE("webstore"),

    IAP_PURCHASE("iap_purchase"),
    NEW_USER("new_user"),
    CLICK_PUSH_NOTIFICATION("click_push_notification"),
    SHARE_VIDEO("share_video"),
    ;

    /**
     * Public and final; getKey returns it unchanged, which is all the EventKey interface asks for.
     */
    public final String key;

    EventName(final String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}
