/*
 * Holds fixed int constants, one per name, and no code of its own reads them. As static final
 * primitives with constant initialisers, they are compile-time constants that Java copies into
 * each class that uses them. A changed value therefore reaches only callers that are recompiled.
 */
package app.gdpr;

/**
 * Has only static members, so callers read the constants directly through the class name.
 */
public final class StringIds {

  public static final int abc_action_bar_home_description = 2131821282;

  public static final int abc_action_bar_up_description = 2131821283;

  public static final int abc_action_menu_overflow_description = 2131821284;

  public static final int abc_action_mode_done = 2131821285;

  public static final int abc_activity_chooser_view_see_all = 2131821286;

  public static final int abc_activitychooserview_choose_application = 2131821287;

  public static final int abc_capital_off = 2131821288;

  public static final int abc_capital_on = 2131821289;

  /**
   * The values are not consecutive (this one jumps from the entry above), so no code may depend on
   * a contiguous range.
   */
  public static final int abc_search_hint = 2131821300;

  public static final int abc_searchview_description_clear = 2131821301;

  public static final int abc_searchview_description_query = 2131821302;

  public static final int abc_searchview_description_search = 2131821303;

  public static final int abc_searchview_description_submit = 2131821304;

  public static final int abc_searchview_description_voice = 2131821305;

  public static final int abc_shareactionprovider_share_with = 2131821306;

  public static final int abc_shareactionprovider_share_with_application = 2131821307;

  public static final int abc_toolbar_collapse_description = 2131821308;

  public static final int appbar_scrolling_view_behavior = 2131821351;

  public static final int bottom_sheet_behavior = 2131821358;

  public static final int character_counter_pattern = 2131821377;

  /**
   * The gdpr_ names form one run of consecutive values, from
   * gdpr_accept_the_privacy_policy_to_continue to gdpr_welcome.
   */
  public static final int gdpr_accept_the_privacy_policy_to_continue = 2131821536;

  public static final int gdpr_agree_and_continue = 2131821537;

  public static final int gdpr_internet_required_description = 2131821538;

  public static final int gdpr_loading = 2131821539;

  public static final int gdpr_no_network = 2131821540;

  public static final int gdpr_not_now = 2131821541;

  public static final int gdpr_ok = 2131821542;

  public static final int gdpr_privacy_policy = 2131821543;

  public static final int gdpr_privacy_policy_update = 2131821544;

  public static final int gdpr_welcome = 2131821545;

  public static final int module_name = 2131821666;

  public static final int password_toggle_content_description = 2131821858;

  public static final int path_password_eye = 2131821859;

  public static final int path_password_eye_mask_strike_through = 2131821860;

  public static final int path_password_eye_mask_visible = 2131821861;

  public static final int path_password_strike_through = 2131821862;

  public static final int search_menu_title = 2131821971;

  /**
   * Each name has its own value, so two names never compare equal.
   */
  public static final int status_bar_notification_info_overflow = 2131822044;
}
