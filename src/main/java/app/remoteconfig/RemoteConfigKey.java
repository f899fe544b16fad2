/*
 * Lists the remote config parameters the app reads by name. Each constant carries the exact,
 * case-sensitive string passed to FirebaseRemoteConfig, which need not match the constant's name:
 * IAP_SUBSCRIPTION_WATERMARK maps to a key ending in _sku. RemoteConfig.logConfigValues walks
 * these constants in declaration order, and any fetched key not listed here is logged in a
 * separate section for new fields. Adding a constant moves its key from that section into the main
 * one.
 */
package app.remoteconfig;

public enum RemoteConfigKey implements RemoteConfig.ConfigKey {

    SETTING_SHOW_RATE_US("setting_show_rate_us"),
    PRODUCE_SHOW_RATE_US("produce_show_rate_us"),
    IAP_PRICE_TEST("iap_price_test"),
    IAP_SUBSCRIPTION_LIST("iap_subscription_list"),
    IAP_SUBSCRIPTION_MONTHLY("iap_subscription_monthly"),
    IAP_SUBSCRIPTION_QUARTERLY("iap_subscription_quarterly"),
    IAP_SUBSCRIPTION_YEARLY("iap_subscription_yearly"),
    IAP_FREE_SKU_LIST("iap_free_sku_list"),
    IAP_SHOW_SUBSCRIPTION_FREE_TRIAL("iap_show_subscription_free_trial"),

    IS_GOOGLE_DRIVE_SHOW("is_google_drive_show"),
    SUPPORT_PROJECT_BACKUP("support_project_backup"),

    SETTING_SHOW_RATE_US_SUBTITLE("setting_show_rate_us_subtitle"),
    SETTING_RATE_US_PREFER_FEEDBACK("setting_rate_us_prefer_feedback"),

    LAUNCHER_CROSS_PROMOTE_SHOW_APP("launcher_cross_promotion_show_app"),
    PRODUCE_CROSS_PROMOTE_SHOW_APP("produce_cross_promotion_show_app"),
    PRODUCE_CROSS_PROMOTE_USE_LIST("produce_cross_promotion_use_list"),
    PRODUCE_CROSS_PROMOTE_APP_LIST("produce_cross_promotion_app_list"),

    EVENT_IAP_DISCOUNT_HIDE("event_iap_discount_hide"),
    EVENT_IAP_DISCOUNT_DEADLINE("event_iap_discount_deadline"),
    EVENT_IAP_DISCOUNT_VIEW_STYLE("event_iap_discount_view_style"),

    TORLETRO_ENABLE_UNO("torletro_enable_uno"),
    /**
     * FlurryAgentUtils.init reads this into its enabled flag, which together with a non-debuggable
     * build decides isEnabled.
     */
    TORLETRO_ENABLE_FLURRY("torletro_enable_flurry"),

    AD_ORDER_PROJECT_LIST("ad_order_project_list"),
    AD_ORDER_PRODUCE_DIALOG("ad_order_produce_dialog"),
    AD_ORDER_LAUNCHER_TILE("ad_order_launcher_tile"),
    AD_ORDER_MEDIA_PICKER("ad_order_media_picker"),

    REWARDED_AD_REMOVE_WATERMARK("rewarded_ad_remove_watermark"),
    REWARD_AD_REMOVE_WATERMARK_MAX_COUNT_PER_DAY("reward_ad_remove_watermark_max_count_per_day"),
    REWARD_AD_PRODUCE_HIGH_RESOLUTION_MAX_COUNT_PER_DAY("reward_ad_produce_high_resolution_max_count_per_day"),

    PROMOTION_RULE_AT_LAUNCHER("promotion_rule_at_launcher"),
    PROMOTION_RULE_AT_PRODUCE("promotion_rule_at_produce"),
    PROMOTION_RULE_AT_MEDIA_PICKER("promotion_rule_at_media_picker"),

    ALLOW_TO_SHOW_UPGRADE_DIALOG("allow_to_show_upgrade_dialog"),
    ALLOW_TRY_BEFORE_BUY("allow_try_before_buy"),
    IAP_ACCOUNT_HOLD_ENABLE("iap_account_hold_enable"),
    IAP_ACCOUNT_HOLD_CHECK_DAY("iap_account_hold_check_day"),
    ADMOB_BANNER_UNIT_ID_BACK_KEY_DIALOG("admob_banner_unit_id_back_key_dialog"),
    LAUNCHER_INTERSTITIAL_TIME_GAP("launcher_interstitial_time_gap"),
    LAUNCHER_INTERSTITIAL_ENABLE("launcher_interstitial_enable"),
    LAUNCHER_INTERSTITIAL_QUERY_SERVER("launcher_interstitial_query_server"),
    LAUNCHER_INTERSTITIAL_SKU("launcher_interstitial_sku"),
    IAP_SUBSCRIPTION_WATERMARK("iap_subscription_watermark_sku"),

    /**
     * logConfigValues prints *** in place of this key's value.
     */
    YOUTUBE_DATA_API_KEY("youtube_data_api_key"),

    CHRISTMAS_LAUNCHER_SHOPPING_CART("christmas_launcher_shopping_cart"),

    /**
     * The mixed case in the key string is kept, and a lookup matches only this exact spelling.
     */
    SHOW_IAPLITE_PAGE("show_iapLite_page"),

    /**
     * As with the entry above, the uppercase part of the key string is part of the name and must
     * be matched exactly.
     */
    SHOW_OPENING_TUTORIAL_IAP("show_opening_tutorial_IAP"),

    ;

    /**
     * The parameter name as stored in Remote Config; getKey returns it unchanged, so the getters
     * and the value log use this string, not the constant's name.
     */
    public final String key;

    RemoteConfigKey(final String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}
