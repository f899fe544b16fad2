/*
 * Gives each drawable name a fixed int identifier. The file is one flat table of public static
 * final int fields, with no methods and no mutable state. The values rise by one from 2131230728
 * to 2131232483 in declaration order. That order is lexicographic by name, so fields that sit next
 * to each other in the source also sit next to each other in value. Callers just read the fields
 * by name, and nothing else in the class works with them.
 */
package app.res.drawable;

/**
 * The class is final, so it cannot be subclassed. No constructor is written, so Java supplies a
 * public no-arg one; an instance could be created, but it would hold nothing, and every field is
 * reached through the class name. Each field is a compile-time constant, so javac copies the
 * literal number into every class that reads it. If a value here changes, any caller compiled
 * against the old table keeps the old number until that caller is recompiled too.
 */
public final class DrawableIds {
	
	/**
	 * This is the lowest value in the table, 2131230728. Any later field equals this base plus its
	 * distance in declaration order. For example, abc_action_bar_item_background_material is one
	 * step further and has the value 2131230729; abc_btn_borderless_material is two steps further
	 * and has 2131230730.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha = 2131230728;

	/**
	 * Every field is a constant expression, and no two values in the table are equal. So any of
	 * these names can be used together as case labels in one switch on an int without a
	 * duplicate-label compile error. They can also be used in annotations or other places that
	 * need a constant.
	 */
	public static final int abc_action_bar_item_background_material = 2131230729;

	public static final int abc_btn_borderless_material = 2131230730;

	public static final int abc_btn_check_material = 2131230731;

	public static final int abc_btn_check_material_anim = 2131230732;

	/**
	 * The digits in the name do not set the gap in value. abc_btn_check_to_on_mtrl_000 is
	 * 2131230733, and the very next field, abc_btn_check_to_on_mtrl_015, is 2131230734, not 15
	 * higher. Only position in the sorted order decides a value. A frame number read out of a name
	 * cannot be added to a base id to reach another field here.
	 */
	public static final int abc_btn_check_to_on_mtrl_000 = 2131230733;

	public static final int abc_btn_check_to_on_mtrl_015 = 2131230734;

	public static final int abc_btn_colored_material = 2131230735;

	public static final int abc_btn_default_mtrl_shape = 2131230736;

	public static final int abc_btn_radio_material = 2131230737;

	public static final int abc_btn_radio_material_anim = 2131230738;

	public static final int abc_btn_radio_to_on_mtrl_000 = 2131230739;

	public static final int abc_btn_radio_to_on_mtrl_015 = 2131230740;

	/**
	 * The same rule holds here. abc_btn_switch_to_on_mtrl_00001 is 2131230741 and
	 * abc_btn_switch_to_on_mtrl_00012 is 2131230742. The names are eleven apart in their digits
	 * but one apart in value, because no other name sorts between them.
	 */
	public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230741;

	public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230742;

	public static final int abc_cab_background_internal_bg = 2131230743;

	public static final int abc_cab_background_top_material = 2131230744;

	public static final int abc_cab_background_top_mtrl_alpha = 2131230745;

	public static final int abc_control_background_material = 2131230746;

	public static final int abc_dialog_material_background = 2131230747;

	public static final int abc_edit_text_material = 2131230748;

	public static final int abc_ic_ab_back_material = 2131230749;
	public static final int abc_ic_arrow_drop_right_black_24dp = 2131230750;

	public static final int abc_ic_clear_material = 2131230751;

	public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230752;

	public static final int abc_ic_go_search_api_material = 2131230753;

	public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230754;

	public static final int abc_ic_menu_cut_mtrl_alpha = 2131230755;

	public static final int abc_ic_menu_overflow_material = 2131230756;

	public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230757;

	public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230758;

	public static final int abc_ic_menu_share_mtrl_alpha = 2131230759;

	public static final int abc_ic_search_api_material = 2131230760;

	public static final int abc_ic_voice_search_api_material = 2131230761;

	public static final int abc_item_background_holo_dark = 2131230762;

	public static final int abc_item_background_holo_light = 2131230763;

	public static final int abc_list_divider_material = 2131230764;

	public static final int abc_list_divider_mtrl_alpha = 2131230765;

	public static final int abc_list_focused_holo = 2131230766;

	public static final int abc_list_longpressed_holo = 2131230767;

	public static final int abc_list_pressed_holo_dark = 2131230768;

	public static final int abc_list_pressed_holo_light = 2131230769;

	public static final int abc_list_selector_background_transition_holo_dark = 2131230770;

	public static final int abc_list_selector_background_transition_holo_light = 2131230771;

	public static final int abc_list_selector_disabled_holo_dark = 2131230772;

	public static final int abc_list_selector_disabled_holo_light = 2131230773;

	public static final int abc_list_selector_holo_dark = 2131230774;

	public static final int abc_list_selector_holo_light = 2131230775;

	public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230776;

	public static final int abc_popup_background_mtrl_mult = 2131230777;

	public static final int abc_ratingbar_indicator_material = 2131230778;

	public static final int abc_ratingbar_material = 2131230779;

	public static final int abc_ratingbar_small_material = 2131230780;

	public static final int abc_scrubber_control_off_mtrl_alpha = 2131230781;

	/**
	 * abc_scrubber_control_to_pressed_mtrl_000 is 2131230782 and the _005 form is 2131230783. They
	 * sit next to each other for the same reason: sorting, not the numeric suffix, places every
	 * value in this table.
	 */
	public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230782;

	public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230783;

	public static final int abc_scrubber_primary_mtrl_alpha = 2131230784;

	public static final int abc_scrubber_track_mtrl_alpha = 2131230785;

	public static final int abc_seekbar_thumb_material = 2131230786;

	public static final int abc_seekbar_tick_mark_material = 2131230787;

	public static final int abc_seekbar_track_material = 2131230788;

	public static final int abc_spinner_mtrl_am_alpha = 2131230789;

	public static final int abc_spinner_textfield_background_material = 2131230790;

	/**
	 * Compared character by character, abc_star_black_48dp and abc_star_half_black_48dp first
	 * differ at b and h, so the black one comes first. They take 2131230791 and 2131230792, and
	 * abc_switch_thumb_material follows at 2131230793.
	 */
	public static final int abc_star_black_48dp = 2131230791;
	public static final int abc_star_half_black_48dp = 2131230792;
	public static final int abc_switch_thumb_material = 2131230793;

	public static final int abc_switch_track_mtrl_alpha = 2131230794;

	public static final int abc_tab_indicator_material = 2131230795;

	public static final int abc_tab_indicator_mtrl_alpha = 2131230796;

	public static final int abc_text_cursor_material = 2131230797;

	public static final int abc_text_select_handle_left_mtrl = 2131230798;

	public static final int abc_text_select_handle_middle_mtrl = 2131230799;

	public static final int abc_text_select_handle_right_mtrl = 2131230800;

	public static final int abc_textfield_activated_mtrl_alpha = 2131230801;

	public static final int abc_textfield_default_mtrl_alpha = 2131230802;

	public static final int abc_textfield_search_activated_mtrl_alpha = 2131230803;

	public static final int abc_textfield_search_default_mtrl_alpha = 2131230804;

	public static final int abc_textfield_search_material = 2131230805;

	/**
	 * abc_vector_test, at 2131230806, is the last name with the abc_ prefix. The next field, acda,
	 * takes 2131230807, so the abc_ group fills the values from 2131230728 through 2131230806.
	 */
	public static final int abc_vector_test = 2131230806;

	/**
	 * acda comes after every abc_ name because its second letter c is greater than b. It comes
	 * before action_btn_redo because, in the third position, d is less than t. That gives it
	 * 2131230807, with action_btn_redo next at 2131230808.
	 */
	public static final int acda = 2131230807;

	/**
	 * A shorter string that is a prefix of a longer one sorts first. So the bare action_btn_redo,
	 * at 2131230808, comes before action_btn_redo_d at 2131230809 and action_btn_redo_n at
	 * 2131230810. The same holds for the undo set at 2131230811 through 2131230813.
	 */
	public static final int action_btn_redo = 2131230808;

	public static final int action_btn_redo_d = 2131230809;

	public static final int action_btn_redo_n = 2131230810;

	public static final int action_btn_undo = 2131230811;

	public static final int action_btn_undo_d = 2131230812;

	public static final int action_btn_undo_n = 2131230813;

	/**
	 * add_to_drive_d and add_to_drive_n take 2131230814 and 2131230815. The names differ only in
	 * their last letter, so they are ordered d before n. Elsewhere in the table, the suffixes _d,
	 * _n, _p and _s likewise sort in that letter order after their shared stem.
	 */
	public static final int add_to_drive_d = 2131230814;

	public static final int add_to_drive_n = 2131230815;

	/**
	 * The afs_ fields run from afs_md2_thumb at 2131230816 to afs_track at 2131230821. afs_md2_
	 * sorts before afs_popup_ and afs_thumb because m is less than p and t. afs_thumb, at
	 * 2131230819, comes before afs_thumb_stateful at 2131230820 by the prefix rule.
	 */
	public static final int afs_md2_thumb = 2131230816;

	public static final int afs_md2_track = 2131230817;

	public static final int afs_popup_background = 2131230818;

	public static final int afs_thumb = 2131230819;

	public static final int afs_thumb_stateful = 2131230820;

	public static final int afs_track = 2131230821;

	public static final int animation_iap_btn_act = 2131230822;

	public static final int animation_icon_get_more = 2131230823;

	public static final int animation_launcher_cart = 2131230824;

	/**
	 * announcement_1080p, at 2131230825, is the first announcement_ name because digits sort below
	 * lowercase letters. The rest of the announcement_ group follows alphabetically, up to
	 * announcement_transition at 2131230833.
	 */
	public static final int announcement_1080p = 2131230825;

	public static final int announcement_bg_music = 2131230826;

	public static final int announcement_button = 2131230827;

	public static final int announcement_frame = 2131230828;

	public static final int announcement_header = 2131230829;

	public static final int announcement_sound = 2131230830;

	public static final int announcement_stabilizer = 2131230831;

	public static final int announcement_title = 2131230832;

	public static final int announcement_transition = 2131230833;

	/**
	 * The arrow sets keep down before up. arrow_down_d, _n and _p are 2131230834 to 2131230836,
	 * and arrow_up_d, _n and _p are 2131230837 to 2131230839.
	 */
	public static final int arrow_down_d = 2131230834;

	public static final int arrow_down_n = 2131230835;

	public static final int arrow_down_p = 2131230836;

	public static final int arrow_up_d = 2131230837;

	public static final int arrow_up_n = 2131230838;

	public static final int arrow_up_p = 2131230839;

	/**
	 * Ratio names sort by character, not by numeric size. Since the digit 6 is less than the
	 * underscore, aspect_ratio_16_9_n (2131230840) comes before aspect_ratio_1_1_n (2131230842).
	 * Then come 4_5 at 2131230844 and 9_16 at 2131230846, each with its _p form one higher. The
	 * aspect_ratio_btn_ names begin only after all of these, at 2131230848.
	 */
	public static final int aspect_ratio_16_9_n = 2131230840;

	public static final int aspect_ratio_16_9_p = 2131230841;

	public static final int aspect_ratio_1_1_n = 2131230842;

	public static final int aspect_ratio_1_1_p = 2131230843;

	public static final int aspect_ratio_4_5_n = 2131230844;

	public static final int aspect_ratio_4_5_p = 2131230845;

	public static final int aspect_ratio_9_16_n = 2131230846;

	public static final int aspect_ratio_9_16_p = 2131230847;

	public static final int aspect_ratio_btn_16_9 = 2131230848;

	public static final int aspect_ratio_btn_1_1 = 2131230849;

	public static final int aspect_ratio_btn_9_16 = 2131230850;

	/**
	 * avd_hide_password and avd_show_password take 2131230851 and 2131230852. They differ first at
	 * h and s, so the hide form comes first.
	 */
	public static final int avd_hide_password = 2131230851;

	public static final int avd_show_password = 2131230852;

	public static final int baseline_autorenew_white = 2131230853;

	public static final int baseline_money_white = 2131230854;

	/**
	 * bg_alpha_black_rounded_corner, at 2131230855, begins the long bg_ run. Inside it, names are
	 * ordered purely by character comparison. So bg_alpha_black_rounded_corner comes before
	 * bg_alpha_black_smaller_rounded (2131230856) because r is less than s.
	 */
	public static final int bg_alpha_black_rounded_corner = 2131230855;

	public static final int bg_alpha_black_smaller_rounded = 2131230856;

	public static final int bg_animated_snow_9_16 = 2131230857;

	public static final int bg_audio_picker_tab = 2131230858;

	public static final int bg_blue_border = 2131230859;

	/**
	 * Among the bg_blue_ names, bg_blue_border (2131230859) comes before bg_blue_horizontal
	 * (2131230860), and bg_blue_round_border (2131230861) comes before bg_blue_rounded
	 * (2131230862). That last pair holds because the underscore, 0x5F, is less than the letter e.
	 * bg_blue_rounded_if_select follows at 2131230863 by the prefix rule.
	 */
	public static final int bg_blue_horizontal = 2131230860;
	public static final int bg_blue_round_border = 2131230861;
	public static final int bg_blue_rounded = 2131230862;
	public static final int bg_blue_rounded_if_select = 2131230863;

	/**
	 * The three continue_pop_up_reward_ad names keep prefix order: the bare name is 2131230864,
	 * the _n form is 2131230865 and the _p form is 2131230866. The watch_pop_up name follows at
	 * 2131230867 because w sorts after c.
	 */
	public static final int bg_btn_continue_pop_up_reward_ad = 2131230864;

	public static final int bg_btn_continue_pop_up_reward_ad_n = 2131230865;

	public static final int bg_btn_continue_pop_up_reward_ad_p = 2131230866;

	public static final int bg_btn_watch_pop_up_reward_ad = 2131230867;

	public static final int bg_btn_watch_reward_ad_p = 2131230868;

	public static final int bg_bubble = 2131230869;

	public static final int bg_bubble_premium_content = 2131230870;

	public static final int bg_category_blue_rounded = 2131230871;

	/**
	 * The bare bg_clock_text_bubble is 2131230872. Its _30, _40 and _50 forms follow at
	 * 2131230873, 2131230874 and 2131230875. Here the two-digit suffixes all have the same length,
	 * so sorting by character matches numeric order.
	 */
	public static final int bg_clock_text_bubble = 2131230872;
	public static final int bg_clock_text_bubble_30 = 2131230873;
	public static final int bg_clock_text_bubble_40 = 2131230874;
	public static final int bg_clock_text_bubble_50 = 2131230875;
	public static final int bg_control_region_horizontal_line = 2131230876;

	public static final int bg_control_region_vertical_line = 2131230877;

	public static final int bg_dashed_border = 2131230878;

	public static final int bg_dashed_border_watermark = 2131230879;

	public static final int bg_dialog_grey = 2131230880;

	public static final int bg_dialog_radius = 2131230881;

	public static final int bg_dialog_rounded = 2131230882;

	public static final int bg_feedback_text = 2131230883;

	public static final int bg_fx_back = 2131230884;

	public static final int bg_fx_color_bg = 2131230885;

	public static final int bg_fx_item = 2131230886;

	public static final int bg_fx_param = 2131230887;

	public static final int bg_gradient_down = 2131230888;

	/**
	 * bg_gradient_down, france, germany, up and upper_left fill 2131230888 through 2131230892 in
	 * plain alphabetical order. bg_gradient_up comes just before bg_gradient_upper_left by the
	 * prefix rule.
	 */
	public static final int bg_gradient_france = 2131230889;
	public static final int bg_gradient_germany = 2131230890;
	public static final int bg_gradient_up = 2131230891;
	public static final int bg_gradient_upper_left = 2131230892;
	public static final int bg_grey_border = 2131230893;

	public static final int bg_grey_selected_blue = 2131230894;

	public static final int bg_hint_long_press_to_preview = 2131230895;

	public static final int bg_iap_radio_button = 2131230896;

	public static final int bg_imageview_border = 2131230897;

	/**
	 * bg_item_select (2131230898) comes before bg_item_title_n and bg_item_title_p (2131230899 and
	 * 2131230900) because s is less than t. bg_launcher_drive (2131230901) comes before
	 * bg_launcher_drive_grid (2131230902) because it is the shorter prefix.
	 */
	public static final int bg_item_select = 2131230898;
	public static final int bg_item_title_n = 2131230899;
	public static final int bg_item_title_p = 2131230900;

	public static final int bg_launcher_drive = 2131230901;
	public static final int bg_launcher_drive_grid = 2131230902;

	public static final int bg_leave_dialog = 2131230903;

	public static final int bg_library_item_frame = 2131230904;

	public static final int bg_list_folder_item_lite = 2131230905;

	/**
	 * The bg_material_ names go bottom_gray, bottom_green, btn, item, rounded_dark, top_gray and
	 * top_green, from 2131230906 to 2131230912. bottom_ comes before btn because o is less than t
	 * in the second letter.
	 */
	public static final int bg_material_bottom_gray = 2131230906;
	public static final int bg_material_bottom_green = 2131230907;
	public static final int bg_material_btn = 2131230908;

	public static final int bg_material_item = 2131230909;

	public static final int bg_material_rounded_dark = 2131230910;

	public static final int bg_material_top_gray = 2131230911;

	public static final int bg_material_top_green = 2131230912;

	public static final int bg_media_picker_proceed = 2131230913;

	public static final int bg_music_album_default = 2131230914;

	public static final int bg_music_folder = 2131230915;

	public static final int bg_opacity = 2131230916;

	public static final int bg_option_bottom = 2131230917;
	public static final int bg_option_top = 2131230918;
	public static final int bg_pattern_blue_round_border = 2131230919;
	public static final int bg_picker_opacity = 2131230920;
	public static final int bg_premium_item_list_gray_button = 2131230921;
	public static final int bg_preview_back = 2131230922;
	/**
	 * bg_proceed_d, bg_proceed_n and bg_proceed_p are three values in a row, 2131230923 to
	 * 2131230925. These three stems have no bare form, so the set starts directly with the _d
	 * form.
	 */
	public static final int bg_proceed_d = 2131230923;
	public static final int bg_proceed_n = 2131230924;
	public static final int bg_proceed_p = 2131230925;

	public static final int bg_produce_dialog = 2131230926;

	public static final int bg_project_setting_btn = 2131230927;

	public static final int bg_promote_banner = 2131230928;

	public static final int bg_promote_install_btn = 2131230929;

	/**
	 * The round white button set starts with the bare bg_round_button_white at 2131230930. The _d,
	 * _n and _p forms follow at 2131230931, 2131230932 and 2131230933. bg_round_item_select comes
	 * next at 2131230934 because b is less than i.
	 */
	public static final int bg_round_button_white = 2131230930;

	public static final int bg_round_button_white_d = 2131230931;
	public static final int bg_round_button_white_n = 2131230932;

	public static final int bg_round_button_white_p = 2131230933;
	public static final int bg_round_item_select = 2131230934;

	public static final int bg_rounded_gray = 2131230935;
	public static final int bg_rounded_rectangle = 2131230936;

	public static final int bg_selectable_item_ripple = 2131230937;

	public static final int bg_selector_main_panel_button = 2131230938;

	public static final int bg_selector_notice_item = 2131230939;

	public static final int bg_selector_replay_number_control = 2131230940;

	public static final int bg_setting_highlight = 2131230941;
	public static final int bg_share_icon = 2131230942;
	public static final int bg_snackbar = 2131230943;

	public static final int bg_sound_item = 2131230944;
	public static final int bg_sound_trim_part = 2131230945;
	public static final int bg_story_board_bar = 2131230946;

	public static final int bg_subscription_dialog = 2131230947;

	/**
	 * The subscription option names sort month before price, and _n before _p within each. That
	 * puts month_n, month_p, price_n and price_p at 2131230948 through 2131230951.
	 */
	public static final int bg_subscription_option_month_n = 2131230948;

	public static final int bg_subscription_option_month_p = 2131230949;
	public static final int bg_subscription_option_price_n = 2131230950;
	public static final int bg_subscription_option_price_p = 2131230951;

	public static final int bg_subscription_title = 2131230952;
	public static final int bg_transition_on_off_dialog = 2131230953;
	public static final int bg_trim_audio_track_unit = 2131230954;

	public static final int bg_trim_time_show = 2131230955;

	/**
	 * The five bg_when_ names go new_transition_effect_selected,
	 * new_transition_no_effect_selected, storyboard_item_selected, transition_library_selected and
	 * transition_selected, from 2131230956 to 2131230960. effect comes before no_effect because e
	 * is less than n.
	 */
	public static final int bg_when_new_transition_effect_selected = 2131230956;
	public static final int bg_when_new_transition_no_effect_selected = 2131230957;
	public static final int bg_when_storyboard_item_selected = 2131230958;
	public static final int bg_when_transition_library_selected = 2131230959;
	public static final int bg_when_transition_selected = 2131230960;
	public static final int bg_white_border_round_corner = 2131230961;

	/**
	 * The bgm_ group covers thirteen values, 2131230962 for bgm_classical through 2131230974 for
	 * bgm_world. bgm_num is one of them and takes 2131230969 only because its n sorts between
	 * lounge and orchestral.
	 */
	public static final int bgm_classical = 2131230962;

	public static final int bgm_comedy = 2131230963;
	public static final int bgm_country = 2131230964;
	public static final int bgm_electronic = 2131230965;

	public static final int bgm_jazz = 2131230966;

	public static final int bgm_jingles = 2131230967;

	public static final int bgm_lounge = 2131230968;
	public static final int bgm_num = 2131230969;
	public static final int bgm_orchestral = 2131230970;
	public static final int bgm_piano = 2131230971;
	public static final int bgm_pop = 2131230972;
	public static final int bgm_rock = 2131230973;
	public static final int bgm_world = 2131230974;
	/**
	 * border_grey_thin, at 2131230975, comes before every border_trim_ name because g is less than
	 * t. The border_trim_ names then run from 2131230976 to 2131230985, and border_white and
	 * border_white_thin close the group at 2131230986 and 2131230987.
	 */
	public static final int border_grey_thin = 2131230975;

	public static final int border_trim_action_effect = 2131230976;

	public static final int border_trim_audio_track = 2131230977;

	public static final int border_trim_audio_track_n = 2131230978;

	public static final int border_trim_audio_track_s = 2131230979;
	public static final int border_trim_panel_n = 2131230980;

	public static final int border_trim_title = 2131230981;

	/**
	 * border_trim_view (2131230982) comes before border_trim_view_playing_movie (2131230983),
	 * border_trim_view_select (2131230984) and border_trim_view_unselect (2131230985). The bare
	 * stem sorts first, then p, s and u in order.
	 */
	public static final int border_trim_view = 2131230982;
	public static final int border_trim_view_playing_movie = 2131230983;
	public static final int border_trim_view_select = 2131230984;

	public static final int border_trim_view_unselect = 2131230985;

	public static final int border_white = 2131230986;
	public static final int border_white_thin = 2131230987;
	/**
	 * btn_add_project_launcher is 2131230988, the first btn_ value. The btn_ prefix covers a long
	 * run ending with btn_watch_video at 2131231437, which is 450 values in all.
	 */
	public static final int btn_add_project_launcher = 2131230988;
	public static final int btn_add_screenshot = 2131230989;
	public static final int btn_add_screenshot_d = 2131230990;
	public static final int btn_add_screenshot_n = 2131230991;
	public static final int btn_add_screenshot_p = 2131230992;
	public static final int btn_add_to_drive = 2131230993;

	public static final int btn_announcement = 2131230994;
	/**
	 * The btn_aspect_ratio_ names follow the same digit-before-underscore order as the
	 * aspect_ratio_ group. 16_9 is 2131230995, 1_1 is 2131230996, 4_5 is 2131230997 and 9_16 is
	 * 2131230998.
	 */
	public static final int btn_aspect_ratio_16_9 = 2131230995;
	public static final int btn_aspect_ratio_1_1 = 2131230996;

	public static final int btn_aspect_ratio_4_5 = 2131230997;
	public static final int btn_aspect_ratio_9_16 = 2131230998;
	public static final int btn_audio_add_music = 2131230999;
	public static final int btn_audio_add_sound = 2131231000;
	public static final int btn_audio_icon_music = 2131231001;
	public static final int btn_audio_icon_sound = 2131231002;
	public static final int btn_audio_icon_video = 2131231003;
	/**
	 * The btn_audio_track_add set is 2131231004 for the bare name and 2131231005 to 2131231007 for
	 * its _d, _n and _p forms. Then come btn_audio_track_drag at 2131231008 and its _n and _p
	 * forms at 2131231009 and 2131231010, and then the fade set from 2131231011.
	 */
	public static final int btn_audio_track_add = 2131231004;

	public static final int btn_audio_track_add_d = 2131231005;
	public static final int btn_audio_track_add_n = 2131231006;
	public static final int btn_audio_track_add_p = 2131231007;
	public static final int btn_audio_track_drag = 2131231008;

	public static final int btn_audio_track_drag_n = 2131231009;

	public static final int btn_audio_track_drag_p = 2131231010;

	public static final int btn_audio_track_fade = 2131231011;
	public static final int btn_audio_track_fade_d = 2131231012;
	public static final int btn_audio_track_fade_n = 2131231013;

	public static final int btn_audio_track_fade_p = 2131231014;

	/**
	 * btn_back through btn_back_p take four values, 2131231015 to 2131231018. btn_bg comes next at
	 * 2131231019, because after the shared b the letters a and g compare a below g.
	 */
	public static final int btn_back = 2131231015;

	public static final int btn_back_d = 2131231016;

	public static final int btn_back_n = 2131231017;

	public static final int btn_back_p = 2131231018;
	public static final int btn_bg = 2131231019;
	public static final int btn_camera = 2131231020;
	public static final int btn_camera_d = 2131231021;
	public static final int btn_camera_n = 2131231022;
	public static final int btn_camera_p = 2131231023;
	public static final int btn_cart = 2131231024;
	public static final int btn_check_circle = 2131231025;

	/**
	 * The checkbox and radio names keep the usual order. btn_checkbox_checked_mtrl (2131231026)
	 * comes before btn_checkbox_checked_to_unchecked_mtrl_animation (2131231027) because m is less
	 * than t after the shared checked_ stem.
	 */
	public static final int btn_checkbox_checked_mtrl = 2131231026;

	public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231027;

	public static final int btn_checkbox_unchecked_mtrl = 2131231028;

	public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231029;
	public static final int btn_close = 2131231030;
	public static final int btn_close_promote_x = 2131231031;

	public static final int btn_close_promote_x_n = 2131231032;
	public static final int btn_close_promote_x_p = 2131231033;
	public static final int btn_color_selector_d = 2131231034;
	public static final int btn_color_selector_n = 2131231035;
	public static final int btn_color_selector_p = 2131231036;

	public static final int btn_compare = 2131231037;
	public static final int btn_compare_d = 2131231038;
	public static final int btn_compare_n = 2131231039;
	public static final int btn_compare_p = 2131231040;

	public static final int btn_confirmed = 2131231041;

	public static final int btn_confirmed_d = 2131231042;

	public static final int btn_confirmed_n = 2131231043;

	public static final int btn_confirmed_p = 2131231044;

	public static final int btn_crop = 2131231045;

	public static final int btn_crop_d = 2131231046;

	public static final int btn_crop_n = 2131231047;

	public static final int btn_crop_p = 2131231048;
	/**
	 * btn_cross_promote_download_n, at 2131231049, has no bare, _d or _p neighbour. It sits alone
	 * between the btn_crop set, which ends at 2131231048, and btn_delete at 2131231050.
	 */
	public static final int btn_cross_promote_download_n = 2131231049;

	public static final int btn_delete = 2131231050;

	public static final int btn_delete_d = 2131231051;

	public static final int btn_delete_n = 2131231052;

	public static final int btn_delete_p = 2131231053;
	public static final int btn_delete_x_d = 2131231054;
	public static final int btn_delete_x_n = 2131231055;
	public static final int btn_delete_x_p = 2131231056;
	/**
	 * The download names go btn_download (2131231057), btn_download_cancel (2131231058),
	 * btn_download_n (2131231059) and btn_download_play (2131231060). After the underscore, c, n
	 * and p decide the order.
	 */
	public static final int btn_download = 2131231057;
	public static final int btn_download_cancel = 2131231058;
	public static final int btn_download_n = 2131231059;
	public static final int btn_download_play = 2131231060;
	public static final int btn_drive_done = 2131231061;
	public static final int btn_edit_title_d = 2131231062;

	public static final int btn_edit_title_n = 2131231063;

	public static final int btn_edit_title_p = 2131231064;

	/**
	 * btn_edit_title_ sorts its d, n and p forms before btn_edit_title_pencil_, since d, n and p
	 * are all less than the second p in pencil... in fact, the first letter after the underscore
	 * decides: d and n are below p, and for the _p form the prefix rule applies. That gives
	 * 2131231062 to 2131231064 and then 2131231065 to 2131231067.
	 */
	public static final int btn_edit_title_pencil_d = 2131231065;

	public static final int btn_edit_title_pencil_n = 2131231066;

	public static final int btn_edit_title_pencil_p = 2131231067;
	public static final int btn_editor_apply = 2131231068;
	public static final int btn_editor_apply_d = 2131231069;

	public static final int btn_editor_apply_n = 2131231070;

	public static final int btn_editor_apply_p = 2131231071;
	public static final int btn_editor_back = 2131231072;
	public static final int btn_editor_back_d = 2131231073;
	public static final int btn_editor_back_n = 2131231074;

	public static final int btn_editor_back_p = 2131231075;

	public static final int btn_fade = 2131231076;

	public static final int btn_fade_d = 2131231077;

	public static final int btn_fade_n = 2131231078;

	public static final int btn_fade_p = 2131231079;
	public static final int btn_feedback_delete_image = 2131231080;
	public static final int btn_fill_d = 2131231081;

	public static final int btn_fill_n = 2131231082;

	public static final int btn_fill_p = 2131231083;

	public static final int btn_fit_d = 2131231084;

	public static final int btn_fit_n = 2131231085;

	public static final int btn_fit_p = 2131231086;
	public static final int btn_flip = 2131231087;
	public static final int btn_flip_d = 2131231088;

	public static final int btn_flip_n = 2131231089;

	public static final int btn_flip_p = 2131231090;
	public static final int btn_font_edit = 2131231091;

	public static final int btn_font_edit_pencil_d = 2131231092;

	public static final int btn_font_edit_pencil_n = 2131231093;

	public static final int btn_font_edit_pencil_p = 2131231094;

	public static final int btn_fullscreen = 2131231095;
	/**
	 * The btn_fullscreen set is not in one block. The bare name is 2131231095. The
	 * btn_fullscreen_back set takes 2131231096 to 2131231099 because b is less than d. Only after
	 * that do btn_fullscreen_d, _n and _p follow at 2131231100 to 2131231102, and then the pause
	 * and play sets.
	 */
	public static final int btn_fullscreen_back = 2131231096;
	public static final int btn_fullscreen_back_d = 2131231097;
	public static final int btn_fullscreen_back_n = 2131231098;

	public static final int btn_fullscreen_back_p = 2131231099;
	public static final int btn_fullscreen_d = 2131231100;

	public static final int btn_fullscreen_n = 2131231101;

	public static final int btn_fullscreen_p = 2131231102;
	public static final int btn_fullscreen_pause_d = 2131231103;
	public static final int btn_fullscreen_pause_n = 2131231104;
	public static final int btn_fullscreen_pause_p = 2131231105;
	public static final int btn_fullscreen_play_d = 2131231106;
	public static final int btn_fullscreen_play_n = 2131231107;
	public static final int btn_fullscreen_play_p = 2131231108;
	public static final int btn_fx_adjust = 2131231109;
	public static final int btn_fx_adjust_d = 2131231110;

	public static final int btn_fx_adjust_n = 2131231111;

	public static final int btn_fx_adjust_p = 2131231112;
	/**
	 * A digit breaks the base-then-variants pattern here. btn_fx_back is 2131231113. But because
	 * the character 2 (0x32) is less than the underscore (0x5F), the whole btn_fx_back2 set
	 * (2131231114 to 2131231117) comes before btn_fx_back_d, _n and _p, which take 2131231118 to
	 * 2131231120.
	 */
	public static final int btn_fx_back = 2131231113;

	public static final int btn_fx_back2 = 2131231114;
	public static final int btn_fx_back2_d = 2131231115;
	public static final int btn_fx_back2_n = 2131231116;

	public static final int btn_fx_back2_p = 2131231117;
	public static final int btn_fx_back_d = 2131231118;
	public static final int btn_fx_back_n = 2131231119;
	public static final int btn_fx_back_p = 2131231120;
	/**
	 * btn_fx_direction, at 2131231121, has three up forms at 2131231122 to 2131231124. They end in
	 * _d, _n and _s, so the order is d, n, s.
	 */
	public static final int btn_fx_direction = 2131231121;
	public static final int btn_fx_direction_up_d = 2131231122;
	public static final int btn_fx_direction_up_n = 2131231123;

	public static final int btn_fx_direction_up_s = 2131231124;
	public static final int btn_fx_param_check = 2131231125;

	public static final int btn_fx_param_off = 2131231126;

	public static final int btn_fx_param_on = 2131231127;

	public static final int btn_fx_switch_off = 2131231128;

	public static final int btn_fx_switch_on = 2131231129;

	/**
	 * The four fx toggle names go off_d, off_n, on_d, on_n at 2131231130 to 2131231133. off comes
	 * before on because f is less than n in the second letter.
	 */
	public static final int btn_fx_toggle_off_d = 2131231130;

	public static final int btn_fx_toggle_off_n = 2131231131;

	public static final int btn_fx_toggle_on_d = 2131231132;

	public static final int btn_fx_toggle_on_n = 2131231133;
	public static final int btn_google_signin = 2131231134;
	public static final int btn_google_signin_light_focus_xxhdpi = 2131231135;
	public static final int btn_google_signin_light_normal_xxhdpi = 2131231136;
	public static final int btn_google_signin_light_pressed_xxhdpi = 2131231137;
	public static final int btn_gray_style = 2131231138;
	public static final int btn_help = 2131231139;
	public static final int btn_home = 2131231140;
	public static final int btn_home_d = 2131231141;
	public static final int btn_home_n = 2131231142;

	public static final int btn_home_p = 2131231143;

	/**
	 * The iap back and close sets each take four values: the bare name, then _d, _n and _p. back
	 * covers 2131231144 to 2131231147 and close covers 2131231148 to 2131231151.
	 */
	public static final int btn_iap_back = 2131231144;

	public static final int btn_iap_back_d = 2131231145;

	public static final int btn_iap_back_n = 2131231146;

	public static final int btn_iap_back_p = 2131231147;

	public static final int btn_iap_close = 2131231148;

	public static final int btn_iap_close_d = 2131231149;

	public static final int btn_iap_close_n = 2131231150;
	public static final int btn_iap_close_p = 2131231151;
	public static final int btn_iap_purchase = 2131231152;
	public static final int btn_iap_purchase_continue = 2131231153;
	public static final int btn_iap_radio = 2131231154;
	public static final int btn_launcher_ads_d = 2131231155;

	public static final int btn_launcher_ads_n = 2131231156;
	public static final int btn_launcher_ads_p = 2131231157;
	public static final int btn_link = 2131231158;
	public static final int btn_link_n = 2131231159;
	public static final int btn_link_p = 2131231160;
	/**
	 * Digits again come before the underscore. btn_mask1_d and btn_mask1_n (2131231161,
	 * 2131231162) and btn_mask2_none_d and btn_mask2_none_n (2131231163, 2131231164) all come
	 * before btn_mask_box_d at 2131231165. Yet btn_mask_none is 2131231177, far from
	 * btn_mask2_none.
	 */
	public static final int btn_mask1_d = 2131231161;
	public static final int btn_mask1_n = 2131231162;
	public static final int btn_mask2_none_d = 2131231163;
	public static final int btn_mask2_none_n = 2131231164;
	public static final int btn_mask_box_d = 2131231165;
	public static final int btn_mask_box_n = 2131231166;
	public static final int btn_mask_box_s = 2131231167;

	public static final int btn_mask_circle_d = 2131231168;

	public static final int btn_mask_circle_n = 2131231169;

	public static final int btn_mask_circle_s = 2131231170;

	/**
	 * The btn_mask_ecillipse_ set uses this spelling as it stands and takes 2131231171 to
	 * 2131231173 in d, n, s order. Referring to it by any other spelling would not compile.
	 */
	public static final int btn_mask_ecillipse_d = 2131231171;

	public static final int btn_mask_ecillipse_n = 2131231172;

	public static final int btn_mask_ecillipse_s = 2131231173;

	public static final int btn_mask_linear_d = 2131231174;

	public static final int btn_mask_linear_n = 2131231175;
	public static final int btn_mask_linear_s = 2131231176;

	public static final int btn_mask_none = 2131231177;
	public static final int btn_mask_none_d = 2131231178;
	public static final int btn_mask_none_n = 2131231179;
	public static final int btn_mask_none_s = 2131231180;
	public static final int btn_mask_parallel_d = 2131231181;

	public static final int btn_mask_parallel_n = 2131231182;

	public static final int btn_mask_parallel_s = 2131231183;

	public static final int btn_mask_rectangle_d = 2131231184;

	public static final int btn_mask_rectangle_n = 2131231185;

	public static final int btn_mask_rectangle_s = 2131231186;

	public static final int btn_media_item_play = 2131231187;

	public static final int btn_media_item_play_d = 2131231188;

	public static final int btn_media_item_play_n = 2131231189;

	public static final int btn_media_item_play_p = 2131231190;

	public static final int btn_media_picker_open_tab = 2131231191;

	public static final int btn_media_picker_proceed = 2131231192;
	public static final int btn_media_picker_scroll_bar_handler = 2131231193;
	public static final int btn_media_picker_tab = 2131231194;
	public static final int btn_more_n = 2131231195;
	public static final int btn_more_p = 2131231196;
	/**
	 * The btn_music_ group has four actions, each with a bare name and _d, _n and _p forms. add,
	 * pause, play and stop each take four values, so the group spans 2131231197 to 2131231212,
	 * sixteen values.
	 */
	public static final int btn_music_add = 2131231197;
	public static final int btn_music_add_d = 2131231198;
	public static final int btn_music_add_n = 2131231199;
	public static final int btn_music_add_p = 2131231200;
	public static final int btn_music_pause = 2131231201;
	public static final int btn_music_pause_d = 2131231202;
	public static final int btn_music_pause_n = 2131231203;
	public static final int btn_music_pause_p = 2131231204;
	public static final int btn_music_play = 2131231205;
	public static final int btn_music_play_d = 2131231206;
	public static final int btn_music_play_n = 2131231207;
	public static final int btn_music_play_p = 2131231208;
	public static final int btn_music_stop = 2131231209;
	public static final int btn_music_stop_d = 2131231210;
	public static final int btn_music_stop_n = 2131231211;
	public static final int btn_music_stop_p = 2131231212;
	public static final int btn_my_project_play = 2131231213;
	public static final int btn_my_projects_d = 2131231214;
	public static final int btn_my_projects_n = 2131231215;
	public static final int btn_my_projects_p = 2131231216;
	public static final int btn_my_video_play = 2131231217;

	public static final int btn_my_video_play_d = 2131231218;

	public static final int btn_my_video_play_n = 2131231219;
	public static final int btn_my_video_play_p = 2131231220;
	public static final int btn_new_share = 2131231221;
	public static final int btn_next_left = 2131231222;
	public static final int btn_no_effect = 2131231223;
	public static final int btn_no_effect_n = 2131231224;
	public static final int btn_photo = 2131231225;
	public static final int btn_photo_d = 2131231226;
	public static final int btn_photo_n = 2131231227;
	public static final int btn_photo_p = 2131231228;
	/**
	 * btn_picker_folder, btn_picker_photo and btn_picker_video each take five values: the bare
	 * name plus _d, _n, _p and _s. folder is 2131231229 to 2131231233, photo is 2131231234 to
	 * 2131231238 and video is 2131231239 to 2131231243.
	 */
	public static final int btn_picker_folder = 2131231229;
	public static final int btn_picker_folder_d = 2131231230;
	public static final int btn_picker_folder_n = 2131231231;
	public static final int btn_picker_folder_p = 2131231232;
	public static final int btn_picker_folder_s = 2131231233;
	public static final int btn_picker_photo = 2131231234;
	public static final int btn_picker_photo_d = 2131231235;
	public static final int btn_picker_photo_n = 2131231236;
	public static final int btn_picker_photo_p = 2131231237;
	public static final int btn_picker_photo_s = 2131231238;
	public static final int btn_picker_video = 2131231239;
	public static final int btn_picker_video_d = 2131231240;
	public static final int btn_picker_video_n = 2131231241;
	public static final int btn_picker_video_p = 2131231242;
	public static final int btn_picker_video_s = 2131231243;
	public static final int btn_proceed_d = 2131231244;
	public static final int btn_proceed_n_p = 2131231245;
	public static final int btn_produce_select_setting = 2131231246;
	public static final int btn_produce_setting = 2131231247;
	public static final int btn_produce_setting_d = 2131231248;
	public static final int btn_produce_setting_n = 2131231249;
	public static final int btn_produce_setting_p = 2131231250;
	public static final int btn_produce_start = 2131231251;
	public static final int btn_produced_videos = 2131231252;
	public static final int btn_produced_videos_d = 2131231253;
	public static final int btn_produced_videos_n = 2131231254;
	public static final int btn_produced_videos_p = 2131231255;
	/**
	 * btn_produced_videos_small_d, _n and _p (2131231256 to 2131231258) come after
	 * btn_produced_videos_p (2131231255). After the shared underscore, s is greater than p.
	 */
	public static final int btn_produced_videos_small_d = 2131231256;
	public static final int btn_produced_videos_small_n = 2131231257;
	public static final int btn_produced_videos_small_p = 2131231258;
	public static final int btn_radio_off_mtrl = 2131231259;
	public static final int btn_radio_off_to_on_mtrl_animation = 2131231260;
	public static final int btn_radio_on_mtrl = 2131231261;
	public static final int btn_radio_on_to_off_mtrl_animation = 2131231262;
	public static final int btn_record_panel_start = 2131231263;
	public static final int btn_record_panel_start_d = 2131231264;
	public static final int btn_record_panel_start_n = 2131231265;
	public static final int btn_record_panel_start_p = 2131231266;
	public static final int btn_reset = 2131231267;

	public static final int btn_reset_d = 2131231268;
	public static final int btn_reset_n = 2131231269;

	public static final int btn_reset_p = 2131231270;

	public static final int btn_rotate = 2131231271;
	public static final int btn_rotate_d = 2131231272;

	public static final int btn_rotate_n = 2131231273;

	public static final int btn_rotate_p = 2131231274;
	public static final int btn_send = 2131231275;
	public static final int btn_send_d = 2131231276;
	public static final int btn_send_n = 2131231277;
	public static final int btn_send_p = 2131231278;
	public static final int btn_setting_d = 2131231279;
	public static final int btn_setting_n = 2131231280;
	public static final int btn_setting_p = 2131231281;
	public static final int btn_share = 2131231282;
	public static final int btn_share_d = 2131231283;
	public static final int btn_share_n = 2131231284;
	public static final int btn_share_p = 2131231285;
	public static final int btn_shopping_2 = 2131231286;

	public static final int btn_shopping_2_n = 2131231287;

	public static final int btn_shopping_2_p = 2131231288;

	public static final int btn_shopping_cart_d = 2131231289;

	public static final int btn_shopping_cart_n = 2131231290;

	public static final int btn_shopping_cart_p = 2131231291;

	public static final int btn_sort = 2131231292;
	public static final int btn_sort_d = 2131231293;

	public static final int btn_sort_n = 2131231294;
	public static final int btn_sort_p = 2131231295;
	/**
	 * The btn_sound_ group uses the same four-value pattern for add, cancel, download, lock,
	 * pause, play, preview and stop. btn_sound_panel_add and the trim_left and trim_right sets fit
	 * in wherever their letters put them. For example, btn_sound_panel_add at 2131231312 lands
	 * between lock_p (2131231311) and pause (2131231316).
	 */
	public static final int btn_sound_add = 2131231296;

	public static final int btn_sound_add_d = 2131231297;
	public static final int btn_sound_add_n = 2131231298;

	public static final int btn_sound_add_p = 2131231299;
	public static final int btn_sound_cancel = 2131231300;
	public static final int btn_sound_cancel_d = 2131231301;

	public static final int btn_sound_cancel_n = 2131231302;

	public static final int btn_sound_cancel_p = 2131231303;
	public static final int btn_sound_download = 2131231304;
	public static final int btn_sound_download_d = 2131231305;
	public static final int btn_sound_download_n = 2131231306;
	public static final int btn_sound_download_p = 2131231307;
	public static final int btn_sound_lock = 2131231308;
	public static final int btn_sound_lock_d = 2131231309;
	public static final int btn_sound_lock_n = 2131231310;
	public static final int btn_sound_lock_p = 2131231311;
	public static final int btn_sound_panel_add = 2131231312;
	public static final int btn_sound_panel_add_d = 2131231313;
	public static final int btn_sound_panel_add_n = 2131231314;

	public static final int btn_sound_panel_add_p = 2131231315;

	public static final int btn_sound_pause = 2131231316;
	public static final int btn_sound_pause_d = 2131231317;
	public static final int btn_sound_pause_n = 2131231318;
	public static final int btn_sound_pause_p = 2131231319;
	public static final int btn_sound_play = 2131231320;
	public static final int btn_sound_play_d = 2131231321;
	public static final int btn_sound_play_n = 2131231322;
	public static final int btn_sound_play_p = 2131231323;
	public static final int btn_sound_preview = 2131231324;
	public static final int btn_sound_preview_d = 2131231325;

	public static final int btn_sound_preview_n = 2131231326;
	public static final int btn_sound_preview_p = 2131231327;
	public static final int btn_sound_stop = 2131231328;
	public static final int btn_sound_stop_d = 2131231329;
	public static final int btn_sound_stop_n = 2131231330;
	public static final int btn_sound_stop_p = 2131231331;
	public static final int btn_sound_trim_left = 2131231332;
	public static final int btn_sound_trim_left_d = 2131231333;
	public static final int btn_sound_trim_left_n = 2131231334;
	public static final int btn_sound_trim_left_p = 2131231335;
	public static final int btn_sound_trim_right = 2131231336;
	public static final int btn_sound_trim_right_d = 2131231337;
	public static final int btn_sound_trim_right_n = 2131231338;
	public static final int btn_sound_trim_right_p = 2131231339;
	public static final int btn_split = 2131231340;
	public static final int btn_split_d = 2131231341;

	public static final int btn_split_n = 2131231342;

	public static final int btn_split_p = 2131231343;

	public static final int btn_store = 2131231344;

	public static final int btn_store_d = 2131231345;
	public static final int btn_store_n = 2131231346;

	public static final int btn_store_p = 2131231347;
	/**
	 * The text-align sets are not all the same size. h and v have four values each, the bare name
	 * plus _d, _n and _p. l, m and r have five each, adding _s. So btn_text_align_h starts at
	 * 2131231348 and btn_text_align_v_p ends the group at 2131231370.
	 */
	public static final int btn_text_align_h = 2131231348;
	public static final int btn_text_align_h_d = 2131231349;
	public static final int btn_text_align_h_n = 2131231350;

	public static final int btn_text_align_h_p = 2131231351;

	public static final int btn_text_align_l = 2131231352;

	public static final int btn_text_align_l_d = 2131231353;

	public static final int btn_text_align_l_n = 2131231354;

	public static final int btn_text_align_l_p = 2131231355;
	public static final int btn_text_align_l_s = 2131231356;
	public static final int btn_text_align_m = 2131231357;
	public static final int btn_text_align_m_d = 2131231358;
	public static final int btn_text_align_m_n = 2131231359;
	public static final int btn_text_align_m_p = 2131231360;
	public static final int btn_text_align_m_s = 2131231361;
	public static final int btn_text_align_r = 2131231362;
	public static final int btn_text_align_r_d = 2131231363;

	public static final int btn_text_align_r_n = 2131231364;

	public static final int btn_text_align_r_p = 2131231365;
	public static final int btn_text_align_r_s = 2131231366;

	public static final int btn_text_align_v = 2131231367;
	public static final int btn_text_align_v_d = 2131231368;

	public static final int btn_text_align_v_n = 2131231369;
	public static final int btn_text_align_v_p = 2131231370;

	/**
	 * btn_text_bold and btn_text_italic each take five values, including an _s form. bold covers
	 * 2131231371 to 2131231375 and italic covers 2131231376 to 2131231380.
	 */
	public static final int btn_text_bold = 2131231371;
	public static final int btn_text_bold_d = 2131231372;

	public static final int btn_text_bold_n = 2131231373;
	public static final int btn_text_bold_p = 2131231374;
	public static final int btn_text_bold_s = 2131231375;

	public static final int btn_text_italic = 2131231376;

	public static final int btn_text_italic_d = 2131231377;

	public static final int btn_text_italic_n = 2131231378;

	public static final int btn_text_italic_p = 2131231379;

	public static final int btn_text_italic_s = 2131231380;

	public static final int btn_time = 2131231381;

	public static final int btn_time_d = 2131231382;

	public static final int btn_time_n = 2131231383;

	public static final int btn_time_p = 2131231384;

	public static final int btn_title_back = 2131231385;

	public static final int btn_title_back_d = 2131231386;

	public static final int btn_title_back_n = 2131231387;

	public static final int btn_title_back_p = 2131231388;

	public static final int btn_title_border = 2131231389;

	public static final int btn_title_face = 2131231390;

	public static final int btn_title_preview_play = 2131231391;

	public static final int btn_title_preview_play_d = 2131231392;

	public static final int btn_title_preview_play_n = 2131231393;
	public static final int btn_title_preview_play_p = 2131231394;
	public static final int btn_title_shadow = 2131231395;
	/**
	 * The trim names sort by their middle word. action_effect (2131231396 to 2131231401) comes
	 * before audio_track (2131231402 to 2131231409), then music (2131231410 to 2131231417), panel
	 * (2131231418 to 2131231423) and title (2131231424 to 2131231429).
	 */
	public static final int btn_trim_action_effect_left = 2131231396;

	public static final int btn_trim_action_effect_left_n = 2131231397;

	public static final int btn_trim_action_effect_left_p = 2131231398;

	public static final int btn_trim_action_effect_right = 2131231399;

	public static final int btn_trim_action_effect_right_n = 2131231400;

	public static final int btn_trim_action_effect_right_p = 2131231401;

	public static final int btn_trim_audio_track_left = 2131231402;

	public static final int btn_trim_audio_track_left_d = 2131231403;

	public static final int btn_trim_audio_track_left_n = 2131231404;

	public static final int btn_trim_audio_track_left_p = 2131231405;

	public static final int btn_trim_audio_track_right = 2131231406;
	public static final int btn_trim_audio_track_right_d = 2131231407;

	public static final int btn_trim_audio_track_right_n = 2131231408;

	public static final int btn_trim_audio_track_right_p = 2131231409;

	public static final int btn_trim_music_left = 2131231410;
	public static final int btn_trim_music_left_d = 2131231411;

	public static final int btn_trim_music_left_n = 2131231412;

	public static final int btn_trim_music_left_p = 2131231413;

	public static final int btn_trim_music_right = 2131231414;
	public static final int btn_trim_music_right_d = 2131231415;

	public static final int btn_trim_music_right_n = 2131231416;

	public static final int btn_trim_music_right_p = 2131231417;

	public static final int btn_trim_panel_indicator_left = 2131231418;

	public static final int btn_trim_panel_indicator_right = 2131231419;

	public static final int btn_trim_panel_left_n = 2131231420;

	public static final int btn_trim_panel_left_p = 2131231421;

	public static final int btn_trim_panel_right_n = 2131231422;

	public static final int btn_trim_panel_right_p = 2131231423;

	public static final int btn_trim_title_left = 2131231424;

	public static final int btn_trim_title_left_n = 2131231425;

	public static final int btn_trim_title_left_p = 2131231426;

	public static final int btn_trim_title_right = 2131231427;

	public static final int btn_trim_title_right_n = 2131231428;
	public static final int btn_trim_title_right_p = 2131231429;
	public static final int btn_tutorials_d = 2131231430;
	public static final int btn_tutorials_n = 2131231431;
	public static final int btn_tutorials_p = 2131231432;
	public static final int btn_video = 2131231433;
	public static final int btn_video_d = 2131231434;

	public static final int btn_video_n = 2131231435;
	public static final int btn_video_p = 2131231436;
	/**
	 * btn_watch_video, at 2131231437, is the last btn_ value. check_circle_n and check_circle_p
	 * follow at 2131231438 and 2131231439 because c comes after b.
	 */
	public static final int btn_watch_video = 2131231437;

	public static final int check_circle_n = 2131231438;
	public static final int check_circle_p = 2131231439;

	public static final int circular_progress = 2131231440;

	public static final int circular_progress_bar = 2131231441;

	public static final int circular_progress_indeterminate = 2131231442;

	public static final int circular_progress_produce = 2131231443;

	/**
	 * The cloud names sort done before download because n is less than w, so cloud_done_d to _p
	 * are 2131231444 to 2131231446 and cloud_download_d to _p are 2131231447 to 2131231449. The
	 * separate icon_cloud_done and icon_cloud_download have their own values much further down.
	 */
	public static final int cloud_done_d = 2131231444;
	public static final int cloud_done_n = 2131231445;
	public static final int cloud_done_p = 2131231446;
	public static final int cloud_download_d = 2131231447;
	public static final int cloud_download_n = 2131231448;
	public static final int cloud_download_p = 2131231449;
	/**
	 * color_bg (2131231450) comes before every colorpreset_ name because, right after the shared
	 * color, the underscore (0x5F) is less than p (0x70).
	 */
	public static final int color_bg = 2131231450;
	/**
	 * The colorpreset_ names form four themed runs, each led by its bare name. artistic covers
	 * 2131231451 to 2131231467, seventeen values. food has twelve, from cake at 2131231468 to
	 * tempting at 2131231479. Then come origin alone at 2131231480, portrait with 28 values from
	 * 2131231481 to 2131231508, and scenery with 17 values from 2131231509 to 2131231525.
	 */
	public static final int colorpreset_artistic = 2131231451;

	public static final int colorpreset_artistic_coffee = 2131231452;

	public static final int colorpreset_artistic_crescent = 2131231453;

	public static final int colorpreset_artistic_gloom = 2131231454;

	public static final int colorpreset_artistic_grace = 2131231455;

	public static final int colorpreset_artistic_hippie = 2131231456;

	public static final int colorpreset_artistic_ink = 2131231457;

	public static final int colorpreset_artistic_lavender = 2131231458;

	public static final int colorpreset_artistic_matrix = 2131231459;

	public static final int colorpreset_artistic_memory = 2131231460;

	public static final int colorpreset_artistic_modern = 2131231461;

	public static final int colorpreset_artistic_newage = 2131231462;

	public static final int colorpreset_artistic_noir = 2131231463;

	public static final int colorpreset_artistic_nostalgia = 2131231464;

	public static final int colorpreset_artistic_ochre = 2131231465;

	public static final int colorpreset_artistic_orchid = 2131231466;
	public static final int colorpreset_artistic_trendy = 2131231467;

	public static final int colorpreset_food_cake = 2131231468;

	public static final int colorpreset_food_cuisine = 2131231469;
	public static final int colorpreset_food_divine = 2131231470;

	public static final int colorpreset_food_feast = 2131231471;

	public static final int colorpreset_food_flavorful = 2131231472;
	public static final int colorpreset_food_hazel = 2131231473;

	public static final int colorpreset_food_past = 2131231474;

	public static final int colorpreset_food_redscale = 2131231475;

	public static final int colorpreset_food_savory = 2131231476;

	public static final int colorpreset_food_smoked = 2131231477;

	public static final int colorpreset_food_teatime = 2131231478;

	public static final int colorpreset_food_tempting = 2131231479;

	public static final int colorpreset_origin = 2131231480;

	public static final int colorpreset_portrait = 2131231481;

	public static final int colorpreset_portrait_aesthetic = 2131231482;

	public static final int colorpreset_portrait_blackwhite = 2131231483;

	public static final int colorpreset_portrait_bluesky = 2131231484;
	public static final int colorpreset_portrait_candy = 2131231485;

	public static final int colorpreset_portrait_clear = 2131231486;

	public static final int colorpreset_portrait_cool = 2131231487;

	public static final int colorpreset_portrait_dreamy = 2131231488;

	public static final int colorpreset_portrait_elegant = 2131231489;

	public static final int colorpreset_portrait_forest = 2131231490;

	public static final int colorpreset_portrait_fresh = 2131231491;

	public static final int colorpreset_portrait_gentle = 2131231492;

	public static final int colorpreset_portrait_gray = 2131231493;

	public static final int colorpreset_portrait_isabelle = 2131231494;

	public static final int colorpreset_portrait_light = 2131231495;

	public static final int colorpreset_portrait_mono = 2131231496;
	public static final int colorpreset_portrait_purple = 2131231497;

	public static final int colorpreset_portrait_red = 2131231498;

	public static final int colorpreset_portrait_retro = 2131231499;

	public static final int colorpreset_portrait_softlight = 2131231500;

	public static final int colorpreset_portrait_sunset = 2131231501;

	public static final int colorpreset_portrait_sweet = 2131231502;

	public static final int colorpreset_portrait_tender = 2131231503;

	public static final int colorpreset_portrait_vintage = 2131231504;

	public static final int colorpreset_portrait_violet = 2131231505;

	public static final int colorpreset_portrait_vivian = 2131231506;

	public static final int colorpreset_portrait_warm = 2131231507;

	public static final int colorpreset_portrait_wash = 2131231508;
	public static final int colorpreset_scenery = 2131231509;
	public static final int colorpreset_scenery_ancient = 2131231510;
	public static final int colorpreset_scenery_autumn = 2131231511;
	public static final int colorpreset_scenery_crystal = 2131231512;
	public static final int colorpreset_scenery_dawn = 2131231513;
	public static final int colorpreset_scenery_dusk = 2131231514;
	public static final int colorpreset_scenery_film = 2131231515;
	public static final int colorpreset_scenery_foggy = 2131231516;
	public static final int colorpreset_scenery_jade = 2131231517;

	public static final int colorpreset_scenery_london = 2131231518;

	public static final int colorpreset_scenery_luna = 2131231519;

	public static final int colorpreset_scenery_process = 2131231520;

	public static final int colorpreset_scenery_spring = 2131231521;

	public static final int colorpreset_scenery_tinted = 2131231522;

	public static final int colorpreset_scenery_turquoise = 2131231523;

	public static final int colorpreset_scenery_verdant = 2131231524;

	public static final int colorpreset_scenery_zephyr = 2131231525;

	public static final int com_facebook_auth_dialog_background = 2131231526;
	public static final int com_facebook_auth_dialog_cancel_background = 2131231527;
	public static final int com_facebook_auth_dialog_header_background = 2131231528;
	public static final int com_facebook_button_background = 2131231529;
	public static final int com_facebook_button_icon = 2131231530;
	public static final int com_facebook_button_like_background = 2131231531;
	public static final int com_facebook_button_like_icon_selected = 2131231532;
	public static final int com_facebook_button_send_background = 2131231533;
	public static final int com_facebook_button_send_icon_blue = 2131231534;
	public static final int com_facebook_button_send_icon_white = 2131231535;
	public static final int com_facebook_close = 2131231536;
	public static final int com_facebook_favicon_blue = 2131231537;
	public static final int com_facebook_profile_picture_blank_portrait = 2131231538;
	public static final int com_facebook_profile_picture_blank_square = 2131231539;
	public static final int com_facebook_send_button_icon = 2131231540;
	public static final int com_facebook_tooltip_black_background = 2131231541;
	public static final int com_facebook_tooltip_black_bottomnub = 2131231542;
	public static final int com_facebook_tooltip_black_topnub = 2131231543;
	public static final int com_facebook_tooltip_black_xout = 2131231544;
	public static final int com_facebook_tooltip_blue_background = 2131231545;
	public static final int com_facebook_tooltip_blue_bottomnub = 2131231546;
	public static final int com_facebook_tooltip_blue_topnub = 2131231547;
	public static final int com_facebook_tooltip_blue_xout = 2131231548;
	/**
	 * Every com_ name comes before common_full_open_on_phone (2131231549). After the shared com,
	 * the underscore is less than m, so the last com_ value is 2131231548.
	 */
	public static final int common_full_open_on_phone = 2131231549;
	public static final int common_google_signin_btn_icon_dark = 2131231550;
	public static final int common_google_signin_btn_icon_dark_focused = 2131231551;
	public static final int common_google_signin_btn_icon_dark_normal = 2131231552;
	public static final int common_google_signin_btn_icon_dark_normal_background = 2131231553;
	public static final int common_google_signin_btn_icon_disabled = 2131231554;
	public static final int common_google_signin_btn_icon_light = 2131231555;
	public static final int common_google_signin_btn_icon_light_focused = 2131231556;

	public static final int common_google_signin_btn_icon_light_normal = 2131231557;

	public static final int common_google_signin_btn_icon_light_normal_background = 2131231558;
	public static final int common_google_signin_btn_text_dark = 2131231559;

	public static final int common_google_signin_btn_text_dark_focused = 2131231560;

	public static final int common_google_signin_btn_text_dark_normal = 2131231561;

	public static final int common_google_signin_btn_text_dark_normal_background = 2131231562;

	public static final int common_google_signin_btn_text_disabled = 2131231563;
	public static final int common_google_signin_btn_text_light = 2131231564;

	public static final int common_google_signin_btn_text_light_focused = 2131231565;

	public static final int common_google_signin_btn_text_light_normal = 2131231566;

	public static final int common_google_signin_btn_text_light_normal_background = 2131231567;
	/**
	 * The corner_ names go background, searchbox_background, title_blue_background and
	 * title_textview_background, at 2131231568 to 2131231571. corner_background comes first
	 * because b is less than s and t.
	 */
	public static final int corner_background = 2131231568;
	public static final int corner_searchbox_background = 2131231569;
	public static final int corner_title_blue_background = 2131231570;
	public static final int corner_title_textview_background = 2131231571;
	public static final int cross_promote_interstitial_gradient_bottom = 2131231572;

	public static final int cross_promote_interstitial_gradient_button = 2131231573;
	public static final int cross_promote_interstitial_gradient_top = 2131231574;
	public static final int crown = 2131231575;

	public static final int design_fab_background = 2131231576;
	public static final int design_ic_visibility = 2131231577;
	public static final int design_ic_visibility_off = 2131231578;
	public static final int design_password_eye = 2131231579;
	public static final int design_snackbar_background = 2131231580;
	/**
	 * dialog_bg (2131231581) comes before dialog_bottom_horizontal_bar (2131231582) and
	 * dialog_bottom_vertical_bar (2131231583) because g is less than o in the second letter after
	 * dialog_b.
	 */
	public static final int dialog_bg = 2131231581;
	public static final int dialog_bottom_horizontal_bar = 2131231582;
	public static final int dialog_bottom_vertical_bar = 2131231583;

	public static final int dialog_close_btn_d = 2131231584;

	public static final int dialog_close_btn_n = 2131231585;

	public static final int dialog_close_btn_p = 2131231586;
	public static final int dialog_google_signin = 2131231587;

	public static final int divider_vertical_line = 2131231588;

	/**
	 * The download_position_ names are zero-padded to three digits, so sorting by character
	 * matches numeric order. _000 is 2131231589 and _039 is 2131231628, which is 39 higher, giving
	 * forty consecutive values. Within this run, download_position_000 plus n gives the field for
	 * frame n, as long as n is from 0 to 39.
	 */
	public static final int download_position_000 = 2131231589;

	public static final int download_position_001 = 2131231590;
	public static final int download_position_002 = 2131231591;

	public static final int download_position_003 = 2131231592;
	public static final int download_position_004 = 2131231593;

	public static final int download_position_005 = 2131231594;
	public static final int download_position_006 = 2131231595;

	public static final int download_position_007 = 2131231596;
	public static final int download_position_008 = 2131231597;

	public static final int download_position_009 = 2131231598;
	public static final int download_position_010 = 2131231599;

	public static final int download_position_011 = 2131231600;

	public static final int download_position_012 = 2131231601;

	public static final int download_position_013 = 2131231602;

	public static final int download_position_014 = 2131231603;
	public static final int download_position_015 = 2131231604;

	public static final int download_position_016 = 2131231605;

	public static final int download_position_017 = 2131231606;
	public static final int download_position_018 = 2131231607;

	public static final int download_position_019 = 2131231608;
	public static final int download_position_020 = 2131231609;

	public static final int download_position_021 = 2131231610;

	public static final int download_position_022 = 2131231611;

	public static final int download_position_023 = 2131231612;

	public static final int download_position_024 = 2131231613;
	public static final int download_position_025 = 2131231614;

	public static final int download_position_026 = 2131231615;

	public static final int download_position_027 = 2131231616;
	public static final int download_position_028 = 2131231617;

	public static final int download_position_029 = 2131231618;
	public static final int download_position_030 = 2131231619;

	public static final int download_position_031 = 2131231620;

	public static final int download_position_032 = 2131231621;

	public static final int download_position_033 = 2131231622;

	public static final int download_position_034 = 2131231623;
	public static final int download_position_035 = 2131231624;

	public static final int download_position_036 = 2131231625;

	public static final int download_position_037 = 2131231626;
	public static final int download_position_038 = 2131231627;

	public static final int download_position_039 = 2131231628;
	/**
	 * download_progress_bar_style (2131231629) comes right after download_position_039 because
	 * progress sorts after position: at the third letter, s is less than o... more exactly, the
	 * two names first differ at the letter after p, where o is less than r, so position comes
	 * first.
	 */
	public static final int download_progress_bar_style = 2131231629;

	public static final int drag_down_arrow = 2131231630;

	public static final int drag_down_arrow_n = 2131231631;

	public static final int drag_down_arrow_p = 2131231632;

	public static final int drag_up_arrow = 2131231633;
	public static final int drag_up_arrow_n = 2131231634;
	public static final int drag_up_arrow_p = 2131231635;
	/**
	 * The two dual_color_ seek progress names differ at blue against cyan, so the blue one is
	 * 2131231636 and the cyan one is 2131231637.
	 */
	public static final int dual_color_blue_white_seek_progress = 2131231636;
	public static final int dual_color_cyan_white_seek_progress = 2131231637;
	public static final int edit_d = 2131231638;
	public static final int edit_n = 2131231639;

	public static final int edit_p = 2131231640;

	/**
	 * The exo_controls_ names are in plain alphabetical order: fastforward, next, pause, play,
	 * previous, rewind, from 2131231641 to 2131231646.
	 */
	public static final int exo_controls_fastforward = 2131231641;

	public static final int exo_controls_next = 2131231642;

	public static final int exo_controls_pause = 2131231643;
	public static final int exo_controls_play = 2131231644;
	public static final int exo_controls_previous = 2131231645;
	public static final int exo_controls_rewind = 2131231646;
	public static final int external_link_line_btn = 2131231647;

	public static final int external_link_line_d = 2131231648;

	public static final int external_link_line_n = 2131231649;

	public static final int external_link_line_p = 2131231650;
	public static final int folder_btt = 2131231651;
	public static final int folder_top = 2131231652;
	/**
	 * The font_ numbers are not zero-padded, so their order is not numeric. font_1 is 2131231653,
	 * and the next value, 2131231654, is font_10, not font_2. font_2 only appears at 2131231664,
	 * after font_19. Overall, font_1 through font_53 fill 2131231653 to 2131231705. Getting font_n
	 * by adding n - 1 to font_1 works only for n from 1 to 9 within this group when... in
	 * practice, it does not hold beyond font_1 itself.
	 */
	public static final int font_1 = 2131231653;
	public static final int font_10 = 2131231654;
	public static final int font_11 = 2131231655;
	public static final int font_12 = 2131231656;
	public static final int font_13 = 2131231657;
	public static final int font_14 = 2131231658;
	public static final int font_15 = 2131231659;
	public static final int font_16 = 2131231660;
	public static final int font_17 = 2131231661;
	public static final int font_18 = 2131231662;
	public static final int font_19 = 2131231663;
	public static final int font_2 = 2131231664;
	public static final int font_20 = 2131231665;
	public static final int font_21 = 2131231666;
	public static final int font_22 = 2131231667;
	public static final int font_23 = 2131231668;
	public static final int font_24 = 2131231669;
	public static final int font_25 = 2131231670;
	public static final int font_26 = 2131231671;
	public static final int font_27 = 2131231672;
	public static final int font_28 = 2131231673;
	public static final int font_29 = 2131231674;
	public static final int font_3 = 2131231675;
	public static final int font_30 = 2131231676;
	public static final int font_31 = 2131231677;
	public static final int font_32 = 2131231678;
	public static final int font_33 = 2131231679;
	public static final int font_34 = 2131231680;
	public static final int font_35 = 2131231681;
	public static final int font_36 = 2131231682;
	public static final int font_37 = 2131231683;
	public static final int font_38 = 2131231684;
	public static final int font_39 = 2131231685;
	public static final int font_4 = 2131231686;
	public static final int font_40 = 2131231687;
	public static final int font_41 = 2131231688;
	public static final int font_42 = 2131231689;
	public static final int font_43 = 2131231690;
	public static final int font_44 = 2131231691;
	public static final int font_45 = 2131231692;
	public static final int font_46 = 2131231693;
	public static final int font_47 = 2131231694;
	public static final int font_48 = 2131231695;
	public static final int font_49 = 2131231696;
	public static final int font_5 = 2131231697;
	public static final int font_50 = 2131231698;
	public static final int font_51 = 2131231699;
	public static final int font_52 = 2131231700;
	public static final int font_53 = 2131231701;
	public static final int font_6 = 2131231702;
	public static final int font_7 = 2131231703;
	public static final int font_8 = 2131231704;
	public static final int font_9 = 2131231705;
	/**
	 * font_cancel_d (2131231706) comes after font_9 (2131231705) because every digit sorts below
	 * lowercase letters. font_default comes after the cancel set, at 2131231709, because c is less
	 * than d.
	 */
	public static final int font_cancel_d = 2131231706;
	public static final int font_cancel_n = 2131231707;

	public static final int font_cancel_p = 2131231708;
	public static final int font_default = 2131231709;
	public static final int font_download_d = 2131231710;
	public static final int font_download_n = 2131231711;

	public static final int font_download_p = 2131231712;
	public static final int fragment_round_corner = 2131231713;
	/**
	 * frame_btn_add_d, _n and _p take 2131231714 to 2131231716. free_days_bg comes after them at
	 * 2131231717 because, after the shared fr, a is less than e.
	 */
	public static final int frame_btn_add_d = 2131231714;
	public static final int frame_btn_add_n = 2131231715;
	public static final int frame_btn_add_p = 2131231716;
	public static final int free_days_bg = 2131231717;
	public static final int googleg_disabled_color_18 = 2131231718;
	public static final int googleg_standard_color_18 = 2131231719;
	public static final int grid_item_selected_bg = 2131231720;
	/**
	 * The help_arrow_ names fill fourteen values, from ken_burns_p1 at 2131231721 to trim_t at
	 * 2131231734. Inside trim, p1 and p2 come before q1 to q3, which come before t.
	 */
	public static final int help_arrow_ken_burns_p1 = 2131231721;
	public static final int help_arrow_ken_burns_p2 = 2131231722;
	public static final int help_arrow_repeat_1 = 2131231723;
	public static final int help_arrow_repeat_2 = 2131231724;
	public static final int help_arrow_reverse = 2131231725;
	public static final int help_arrow_speed_1 = 2131231726;
	public static final int help_arrow_speed_2 = 2131231727;
	public static final int help_arrow_title = 2131231728;
	public static final int help_arrow_trim_p1 = 2131231729;
	public static final int help_arrow_trim_p2 = 2131231730;
	public static final int help_arrow_trim_q1 = 2131231731;
	public static final int help_arrow_trim_q2 = 2131231732;
	public static final int help_arrow_trim_q3 = 2131231733;
	public static final int help_arrow_trim_t = 2131231734;
	public static final int horizontal_dash_line = 2131231735;
	public static final int horizontal_progress_bar = 2131231736;
	/**
	 * The iap_btn_act_ frames are zero-padded to three digits and run from _000 at 2131231737 to
	 * _034 at 2131231771. That is 34 higher, so 35 consecutive values. Within this run, a frame
	 * index from 0 to 34 added to iap_btn_act_000 gives the matching field.
	 */
	public static final int iap_btn_act_000 = 2131231737;
	public static final int iap_btn_act_001 = 2131231738;
	public static final int iap_btn_act_002 = 2131231739;

	public static final int iap_btn_act_003 = 2131231740;
	public static final int iap_btn_act_004 = 2131231741;
	public static final int iap_btn_act_005 = 2131231742;
	public static final int iap_btn_act_006 = 2131231743;
	public static final int iap_btn_act_007 = 2131231744;
	public static final int iap_btn_act_008 = 2131231745;
	public static final int iap_btn_act_009 = 2131231746;
	public static final int iap_btn_act_010 = 2131231747;
	public static final int iap_btn_act_011 = 2131231748;
	public static final int iap_btn_act_012 = 2131231749;
	public static final int iap_btn_act_013 = 2131231750;
	public static final int iap_btn_act_014 = 2131231751;
	public static final int iap_btn_act_015 = 2131231752;
	public static final int iap_btn_act_016 = 2131231753;
	public static final int iap_btn_act_017 = 2131231754;
	public static final int iap_btn_act_018 = 2131231755;
	public static final int iap_btn_act_019 = 2131231756;
	public static final int iap_btn_act_020 = 2131231757;
	public static final int iap_btn_act_021 = 2131231758;
	public static final int iap_btn_act_022 = 2131231759;
	public static final int iap_btn_act_023 = 2131231760;
	public static final int iap_btn_act_024 = 2131231761;
	public static final int iap_btn_act_025 = 2131231762;
	public static final int iap_btn_act_026 = 2131231763;
	public static final int iap_btn_act_027 = 2131231764;
	public static final int iap_btn_act_028 = 2131231765;
	public static final int iap_btn_act_029 = 2131231766;
	public static final int iap_btn_act_030 = 2131231767;
	public static final int iap_btn_act_031 = 2131231768;
	public static final int iap_btn_act_032 = 2131231769;
	public static final int iap_btn_act_033 = 2131231770;

	public static final int iap_btn_act_034 = 2131231771;

	/**
	 * iap_btn_month and iap_btn_most_popular each take four values: the bare name, then _n, _p and
	 * _s. month comes first because n is less than s at the third letter.
	 * iap_btn_most_popular_title comes after the plain most_popular set and also takes four
	 * values, 2131231780 to 2131231783.
	 */
	public static final int iap_btn_month = 2131231772;

	public static final int iap_btn_month_n = 2131231773;

	public static final int iap_btn_month_p = 2131231774;

	public static final int iap_btn_month_s = 2131231775;

	public static final int iap_btn_most_popular = 2131231776;

	public static final int iap_btn_most_popular_n = 2131231777;

	public static final int iap_btn_most_popular_p = 2131231778;

	public static final int iap_btn_most_popular_s = 2131231779;

	public static final int iap_btn_most_popular_title = 2131231780;
	public static final int iap_btn_most_popular_title_n = 2131231781;
	public static final int iap_btn_most_popular_title_p = 2131231782;

	public static final int iap_btn_most_popular_title_s = 2131231783;

	public static final int iap_img_head = 2131231784;

	/**
	 * Here the digit-before-underscore rule puts sizes out of numeric order. 100_transition is
	 * 2131231785, ahead of 1_remove_watermark at 2131231786. The three 200_ names, 2131231787 to
	 * 2131231789, all come before 20_titles_text at 2131231790. 500_sound_effects follows at
	 * 2131231791.
	 */
	public static final int iap_img_thumbnails_100_transition = 2131231785;

	public static final int iap_img_thumbnails_1_remove_watermark = 2131231786;

	public static final int iap_img_thumbnails_200_filters = 2131231787;

	public static final int iap_img_thumbnails_200_music_tracks = 2131231788;

	public static final int iap_img_thumbnails_200_stickers = 2131231789;

	public static final int iap_img_thumbnails_20_titles_text = 2131231790;

	public static final int iap_img_thumbnails_500_sound_effects = 2131231791;

	public static final int iap_img_thumbnails_fx = 2131231792;

	public static final int iap_img_thumbnails_instafill = 2131231793;

	public static final int iap_img_thumbnails_no_ads = 2131231794;

	public static final int iap_img_thumbnails_regular_update = 2131231795;

	public static final int iap_img_thumbnails_stock_music = 2131231796;

	public static final int iap_img_thumbnails_stock_photos = 2131231797;

	public static final int iap_img_thumbnails_stock_videos = 2131231798;

	public static final int iap_img_thumbnails_ultra_hd_videos = 2131231799;
	/**
	 * After the last iap_img_thumbnails_ value (2131231799), ic_ names begin at 2131231800. ic_
	 * comes before icon_ because, after the shared ic, the underscore is less than o. icon_acd is
	 * the first icon_ value, at 2131231824.
	 */
	public static final int ic_arrow_drop_right = 2131231800;
	public static final int ic_btn_fill = 2131231801;
	public static final int ic_btn_fit = 2131231802;
	public static final int ic_btn_reward_iap_close = 2131231803;
	public static final int ic_clock_black_24dp = 2131231804;
	public static final int ic_content_copy_white_48dp = 2131231805;
	public static final int ic_ins = 2131231806;
	public static final int ic_insta_fill_blur = 2131231807;
	public static final int ic_insta_fill_none = 2131231808;
	public static final int ic_keyboard_black_24dp = 2131231809;
	/**
	 * The ic_m3_ names come before the ic_messenger and ic_mtrl_ names because, after the shared
	 * m, the digit 3 is less than any letter. They take 2131231810 to 2131231812.
	 */
	public static final int ic_m3_chip_check = 2131231810;
	public static final int ic_m3_chip_checked_circle = 2131231811;
	public static final int ic_m3_chip_close = 2131231812;
	public static final int ic_messenger = 2131231813;
	public static final int ic_mtrl_checked_circle = 2131231814;
	public static final int ic_mtrl_chip_checked_black = 2131231815;
	public static final int ic_mtrl_chip_checked_circle = 2131231816;
	public static final int ic_mtrl_chip_close_circle = 2131231817;
	public static final int ic_play_arrow = 2131231818;
	public static final int ic_search = 2131231819;
	public static final int ic_snapchat = 2131231820;
	public static final int ic_twitter = 2131231821;
	public static final int ic_water_mark_hd = 2131231822;
	public static final int ic_water_mark_sd = 2131231823;
	public static final int icon_acd = 2131231824;
	public static final int icon_add = 2131231825;
	public static final int icon_add_clip = 2131231826;
	public static final int icon_arrow_down = 2131231827;
	public static final int icon_arrow_list_down = 2131231828;
	public static final int icon_arrow_list_right = 2131231829;
	public static final int icon_arrow_list_up = 2131231830;
	public static final int icon_arrow_up = 2131231831;
	public static final int icon_arrow_up_down = 2131231832;
	public static final int icon_audio_add = 2131231833;
	public static final int icon_audio_add_d = 2131231834;
	public static final int icon_audio_add_n = 2131231835;

	public static final int icon_audio_add_p = 2131231836;

	public static final int icon_audio_edit = 2131231837;

	public static final int icon_audio_edit_d = 2131231838;

	public static final int icon_audio_edit_n = 2131231839;

	public static final int icon_audio_edit_p = 2131231840;
	public static final int icon_bowknot = 2131231841;
	public static final int icon_cancel_search_n = 2131231842;
	public static final int icon_cloud_done = 2131231843;
	public static final int icon_cloud_download = 2131231844;
	public static final int icon_color_brightness = 2131231845;
	public static final int icon_color_contrast = 2131231846;
	public static final int icon_color_hue = 2131231847;
	public static final int icon_color_saturation = 2131231848;
	public static final int icon_delete_clip = 2131231849;
	public static final int icon_edit_indicator = 2131231850;
	/**
	 * The icon_editor_main_ group is ordered by the word after main_. Most sets have four values,
	 * the bare name plus _d, _n and _p. Some differ: icon_editor_main_audio_mixer sits between
	 * audio_d and audio_n, because m falls between d and n, and color_selector follows color_p.
	 */
	public static final int icon_editor_main_action = 2131231851;
	public static final int icon_editor_main_action_d = 2131231852;
	public static final int icon_editor_main_action_n = 2131231853;
	public static final int icon_editor_main_action_p = 2131231854;
	public static final int icon_editor_main_adjustment = 2131231855;
	public static final int icon_editor_main_adjustment_d = 2131231856;
	public static final int icon_editor_main_adjustment_n = 2131231857;

	public static final int icon_editor_main_adjustment_p = 2131231858;

	public static final int icon_editor_main_audio = 2131231859;
	public static final int icon_editor_main_audio_d = 2131231860;
	/**
	 * Since m sorts between d and n, the audio_mixer set (2131231861 to 2131231864) splits
	 * icon_editor_main_audio. audio and audio_d are 2131231859 and 2131231860, while audio_n and
	 * audio_p are 2131231865 and 2131231866.
	 */
	public static final int icon_editor_main_audio_mixer = 2131231861;

	public static final int icon_editor_main_audio_mixer_d = 2131231862;

	public static final int icon_editor_main_audio_mixer_n = 2131231863;

	public static final int icon_editor_main_audio_mixer_p = 2131231864;

	public static final int icon_editor_main_audio_n = 2131231865;

	public static final int icon_editor_main_audio_p = 2131231866;

	public static final int icon_editor_main_basic_edit = 2131231867;
	public static final int icon_editor_main_basic_edit_d = 2131231868;
	public static final int icon_editor_main_basic_edit_n = 2131231869;
	public static final int icon_editor_main_basic_edit_p = 2131231870;
	public static final int icon_editor_main_color = 2131231871;

	public static final int icon_editor_main_color_d = 2131231872;
	public static final int icon_editor_main_color_n = 2131231873;
	public static final int icon_editor_main_color_p = 2131231874;
	public static final int icon_editor_main_color_selector = 2131231875;
	public static final int icon_editor_main_duplicate = 2131231876;
	public static final int icon_editor_main_duplicate_d = 2131231877;
	public static final int icon_editor_main_duplicate_n = 2131231878;
	public static final int icon_editor_main_duplicate_p = 2131231879;
	public static final int icon_editor_main_instafill = 2131231880;
	public static final int icon_editor_main_instafill_d = 2131231881;
	public static final int icon_editor_main_instafill_n = 2131231882;
	public static final int icon_editor_main_instafill_p = 2131231883;
	public static final int icon_editor_main_panzoom = 2131231884;
	public static final int icon_editor_main_panzoom_d = 2131231885;
	public static final int icon_editor_main_panzoom_n = 2131231886;
	public static final int icon_editor_main_panzoom_p = 2131231887;
	public static final int icon_editor_main_recorder = 2131231888;

	public static final int icon_editor_main_recorder_d = 2131231889;
	public static final int icon_editor_main_recorder_n = 2131231890;
	public static final int icon_editor_main_recorder_p = 2131231891;
	public static final int icon_editor_main_sharpness = 2131231892;
	public static final int icon_editor_main_sharpness_d = 2131231893;
	public static final int icon_editor_main_sharpness_n = 2131231894;
	public static final int icon_editor_main_sharpness_p = 2131231895;
	public static final int icon_editor_main_smooth = 2131231896;
	public static final int icon_editor_main_smooth_d = 2131231897;
	public static final int icon_editor_main_smooth_n = 2131231898;
	public static final int icon_editor_main_smooth_p = 2131231899;
	public static final int icon_editor_main_sound_fx = 2131231900;

	public static final int icon_editor_main_sound_fx_d = 2131231901;

	public static final int icon_editor_main_sound_fx_n = 2131231902;

	public static final int icon_editor_main_sound_fx_p = 2131231903;
	/**
	 * icon_editor_main_stabilize has three values here, the bare name plus _n and _p, at
	 * 2131231904 to 2131231906. icon_editor_main_sticker follows at 2131231907.
	 */
	public static final int icon_editor_main_stabilize = 2131231904;
	public static final int icon_editor_main_stabilize_n = 2131231905;
	public static final int icon_editor_main_stabilize_p = 2131231906;
	public static final int icon_editor_main_sticker = 2131231907;
	public static final int icon_editor_main_title = 2131231908;

	public static final int icon_editor_main_title_d = 2131231909;

	public static final int icon_editor_main_title_n = 2131231910;

	public static final int icon_editor_main_title_p = 2131231911;
	public static final int icon_editor_main_trim = 2131231912;
	public static final int icon_editor_main_trim_d = 2131231913;
	public static final int icon_editor_main_trim_n = 2131231914;
	public static final int icon_editor_main_trim_p = 2131231915;
	public static final int icon_editor_main_video_fx = 2131231916;

	public static final int icon_editor_main_video_fx_d = 2131231917;

	public static final int icon_editor_main_video_fx_n = 2131231918;

	public static final int icon_editor_main_video_fx_p = 2131231919;

	public static final int icon_editor_main_volume = 2131231920;
	public static final int icon_editor_main_volume_d = 2131231921;
	public static final int icon_editor_main_volume_n = 2131231922;
	public static final int icon_editor_main_volume_p = 2131231923;
	public static final int icon_editor_media_pause = 2131231924;

	public static final int icon_editor_media_pause_d = 2131231925;

	public static final int icon_editor_media_pause_n = 2131231926;

	public static final int icon_editor_media_pause_p = 2131231927;
	public static final int icon_editor_media_play = 2131231928;
	public static final int icon_editor_media_play_d = 2131231929;
	public static final int icon_editor_media_play_n = 2131231930;
	public static final int icon_editor_media_play_p = 2131231931;
	public static final int icon_fb = 2131231932;
	/**
	 * The icon_fit_fill_color_ numbers are zero-padded to two digits, so character order matches
	 * numeric order. _01 is 2131231933, _05 is 2131231937, which is 01 plus 4, and _27 is
	 * 2131231959. So the 27 values are consecutive and follow the suffix.
	 */
	public static final int icon_fit_fill_color_01 = 2131231933;
	public static final int icon_fit_fill_color_02 = 2131231934;

	public static final int icon_fit_fill_color_03 = 2131231935;
	public static final int icon_fit_fill_color_04 = 2131231936;
	public static final int icon_fit_fill_color_05 = 2131231937;
	public static final int icon_fit_fill_color_06 = 2131231938;
	public static final int icon_fit_fill_color_07 = 2131231939;
	public static final int icon_fit_fill_color_08 = 2131231940;
	public static final int icon_fit_fill_color_09 = 2131231941;
	public static final int icon_fit_fill_color_10 = 2131231942;

	public static final int icon_fit_fill_color_11 = 2131231943;
	public static final int icon_fit_fill_color_12 = 2131231944;

	public static final int icon_fit_fill_color_13 = 2131231945;

	public static final int icon_fit_fill_color_14 = 2131231946;

	public static final int icon_fit_fill_color_15 = 2131231947;

	public static final int icon_fit_fill_color_16 = 2131231948;

	public static final int icon_fit_fill_color_17 = 2131231949;

	public static final int icon_fit_fill_color_18 = 2131231950;

	public static final int icon_fit_fill_color_19 = 2131231951;

	public static final int icon_fit_fill_color_20 = 2131231952;

	public static final int icon_fit_fill_color_21 = 2131231953;

	public static final int icon_fit_fill_color_22 = 2131231954;

	public static final int icon_fit_fill_color_23 = 2131231955;

	public static final int icon_fit_fill_color_24 = 2131231956;

	public static final int icon_fit_fill_color_25 = 2131231957;
	public static final int icon_fit_fill_color_26 = 2131231958;
	public static final int icon_fit_fill_color_27 = 2131231959;
	/**
	 * icon_fit_fill_gradient_color_01 to _08 take 2131231960 to 2131231967, eight values in a row.
	 * They come after every plain color_ name because, at that point in the name, g is greater
	 * than the digits that follow color_.
	 */
	public static final int icon_fit_fill_gradient_color_01 = 2131231960;
	public static final int icon_fit_fill_gradient_color_02 = 2131231961;
	public static final int icon_fit_fill_gradient_color_03 = 2131231962;
	public static final int icon_fit_fill_gradient_color_04 = 2131231963;
	public static final int icon_fit_fill_gradient_color_05 = 2131231964;
	public static final int icon_fit_fill_gradient_color_06 = 2131231965;

	public static final int icon_fit_fill_gradient_color_07 = 2131231966;

	public static final int icon_fit_fill_gradient_color_08 = 2131231967;

	public static final int icon_font_item_cancel = 2131231968;
	public static final int icon_font_item_download = 2131231969;

	public static final int icon_gift = 2131231970;

	public static final int icon_iap_unlock = 2131231971;

	public static final int icon_launcher_ads = 2131231972;

	public static final int icon_launcher_camera = 2131231973;

	public static final int icon_launcher_camera_d = 2131231974;

	public static final int icon_launcher_camera_n = 2131231975;

	public static final int icon_launcher_camera_p = 2131231976;

	public static final int icon_launcher_edit = 2131231977;
	public static final int icon_launcher_edit_d = 2131231978;
	public static final int icon_launcher_edit_n = 2131231979;
	public static final int icon_launcher_edit_p = 2131231980;
	/**
	 * icon_launcher_my_projects, icon_launcher_setting and icon_launcher_videos are single values,
	 * 2131231981 to 2131231983. Unlike the camera and edit sets just before them, they have no _d,
	 * _n or _p forms.
	 */
	public static final int icon_launcher_my_projects = 2131231981;
	public static final int icon_launcher_setting = 2131231982;
	public static final int icon_launcher_videos = 2131231983;
	public static final int icon_library_item_add = 2131231984;

	public static final int icon_media_picker_scroller_handler = 2131231985;

	public static final int icon_music_in_audio_panel_d = 2131231986;

	public static final int icon_music_in_audio_panel_n = 2131231987;
	public static final int icon_new = 2131231988;

	public static final int icon_new_list = 2131231989;
	public static final int icon_new_notification_in_launcher = 2131231990;

	public static final int icon_pdr = 2131231991;
	public static final int icon_phd = 2131231992;
	public static final int icon_playback_seekbar_progress = 2131231993;
	public static final int icon_playback_seekbar_thumb = 2131231994;
	public static final int icon_playback_seekbar_thumb_n = 2131231995;
	public static final int icon_pmp = 2131231996;
	public static final int icon_premium_crown = 2131231997;
	public static final int icon_produce_edit_project_name = 2131231998;
	public static final int icon_progress_produce = 2131231999;
	public static final int icon_project_edit = 2131232000;

	public static final int icon_project_edit_d = 2131232001;
	public static final int icon_project_edit_n = 2131232002;

	public static final int icon_project_edit_p = 2131232003;
	/**
	 * Each icon_ratio_ name comes directly before its _4k form by the prefix rule. The ratios
	 * themselves keep the digit-before-underscore order: 16_9 at 2131232004, 1_1 at 2131232006,
	 * 4_5 at 2131232008 and 9_16 at 2131232010, each followed by its _4k value.
	 */
	public static final int icon_ratio_16_9 = 2131232004;

	public static final int icon_ratio_16_9_4k = 2131232005;
	public static final int icon_ratio_1_1 = 2131232006;

	public static final int icon_ratio_1_1_4k = 2131232007;
	public static final int icon_ratio_4_5 = 2131232008;
	public static final int icon_ratio_4_5_4k = 2131232009;
	public static final int icon_ratio_9_16 = 2131232010;

	public static final int icon_ratio_9_16_4k = 2131232011;

	public static final int icon_repeat = 2131232012;
	public static final int icon_right_top_close_dialog = 2131232013;
	/**
	 * The seekbar icons are in plain character order. progress (2131232014) comes before
	 * progress_audio (2131232015), which comes before progress_n (2131232016) because a is less
	 * than n. Then come the thumb names, and the white_thumb set from 2131232020.
	 */
	public static final int icon_seekbar_progress = 2131232014;
	public static final int icon_seekbar_progress_audio = 2131232015;
	public static final int icon_seekbar_progress_n = 2131232016;
	public static final int icon_seekbar_thumb = 2131232017;
	public static final int icon_seekbar_thumb_d = 2131232018;
	public static final int icon_seekbar_thumb_n = 2131232019;
	public static final int icon_seekbar_white_thumb_d = 2131232020;

	public static final int icon_seekbar_white_thumb_n = 2131232021;

	public static final int icon_seekbar_white_thumb_p = 2131232022;

	public static final int icon_share_d = 2131232023;

	public static final int icon_share_n = 2131232024;

	public static final int icon_share_p = 2131232025;

	public static final int icon_shutterstock = 2131232026;

	public static final int icon_shutterstock_n = 2131232027;

	public static final int icon_shutterstock_s = 2131232028;

	public static final int icon_sound_in_audio_panel_d = 2131232029;

	public static final int icon_sound_in_audio_panel_n = 2131232030;

	public static final int icon_stock_crown = 2131232031;

	public static final int icon_stock_info = 2131232032;
	public static final int icon_stock_logo = 2131232033;
	public static final int icon_stock_new = 2131232034;
	public static final int icon_thumbnail_no_color = 2131232035;
	public static final int icon_tiktok = 2131232036;
	public static final int icon_title_edit = 2131232037;
	public static final int icon_title_edit_d = 2131232038;
	public static final int icon_title_edit_hue = 2131232039;
	public static final int icon_title_edit_n = 2131232040;
	public static final int icon_title_edit_opacity = 2131232041;
	public static final int icon_title_edit_p = 2131232042;
	public static final int icon_title_edit_saturation = 2131232043;

	public static final int icon_title_string_edit = 2131232044;

	public static final int icon_title_text_default = 2131232045;

	public static final int icon_title_text_delete = 2131232046;

	public static final int icon_title_text_delete_d = 2131232047;

	public static final int icon_title_text_delete_n = 2131232048;

	public static final int icon_title_text_delete_p = 2131232049;

	public static final int icon_title_text_edit = 2131232050;

	public static final int icon_title_text_rotate = 2131232051;

	public static final int icon_title_text_rotate_d = 2131232052;

	public static final int icon_title_text_rotate_n = 2131232053;

	public static final int icon_title_text_rotate_p = 2131232054;

	/**
	 * The transition icons interleave because of their letters. icon_transition and _d are
	 * 2131232055 and 2131232056. The effect_n and effect_p forms follow, then _n at 2131232059,
	 * then no_effect_n and no_effect_p, and finally _s at 2131232062.
	 */
	public static final int icon_transition = 2131232055;
	public static final int icon_transition_d = 2131232056;

	public static final int icon_transition_effect_n = 2131232057;

	public static final int icon_transition_effect_p = 2131232058;
	public static final int icon_transition_n = 2131232059;
	public static final int icon_transition_no_effect_n = 2131232060;
	public static final int icon_transition_no_effect_p = 2131232061;
	public static final int icon_transition_s = 2131232062;
	public static final int icon_try = 2131232063;
	public static final int icon_video_in_audio_panel_d = 2131232064;

	public static final int icon_video_in_audio_panel_n = 2131232065;

	public static final int icon_video_volume = 2131232066;
	public static final int icon_volume_in_volume_panel_d = 2131232067;

	public static final int icon_volume_in_volume_panel_n = 2131232068;

	public static final int icon_white_style_seekbar_progress = 2131232069;

	public static final int icon_white_style_seekbar_thumb = 2131232070;

	public static final int icon_you = 2131232071;

	public static final int icon_youtube = 2131232072;

	public static final int icon_ysp = 2131232073;

	public static final int image_selector_iap_dialog_dot = 2131232074;

	public static final int inset_native_ad_action_bg = 2131232075;

	/**
	 * laucnher_add_project_d and _n are fields of their own, spelled this way, with values
	 * 2131232076 and 2131232077. The similar launcher_add_project_d and _n are separate fields at
	 * 2131232081 and 2131232082. Changing a reference from one spelling to the other changes which
	 * id the caller gets.
	 */
	public static final int laucnher_add_project_d = 2131232076;

	public static final int laucnher_add_project_n = 2131232077;

	public static final int launcher_action_border = 2131232078;

	public static final int launcher_action_border_n = 2131232079;
	public static final int launcher_action_border_p = 2131232080;
	public static final int launcher_add_project_d = 2131232081;
	public static final int launcher_add_project_n = 2131232082;
	public static final int launcher_add_project_round_d = 2131232083;
	public static final int launcher_add_project_round_n = 2131232084;
	/**
	 * launcher_bg (2131232085) is followed by launcher_bg_04 and launcher_bg_05 at 2131232086 and
	 * 2131232087. So launcher_bg_04 is only one above the bare name, whatever its suffix says.
	 */
	public static final int launcher_bg = 2131232085;
	public static final int launcher_bg_04 = 2131232086;
	public static final int launcher_bg_05 = 2131232087;
	public static final int launcher_cart = 2131232088;
	/**
	 * The launcher_cart_bg_1_ frames are zero-padded to five digits, from _00000 at 2131232089 to
	 * _00101 at 2131232190. That is 101 higher, so 102 consecutive values. Adding a frame index
	 * from 0 to 101 to launcher_cart_bg_1_00000 gives the matching field.
	 */
	public static final int launcher_cart_bg_1_00000 = 2131232089;

	public static final int launcher_cart_bg_1_00001 = 2131232090;
	public static final int launcher_cart_bg_1_00002 = 2131232091;
	public static final int launcher_cart_bg_1_00003 = 2131232092;
	public static final int launcher_cart_bg_1_00004 = 2131232093;
	public static final int launcher_cart_bg_1_00005 = 2131232094;
	public static final int launcher_cart_bg_1_00006 = 2131232095;
	public static final int launcher_cart_bg_1_00007 = 2131232096;
	public static final int launcher_cart_bg_1_00008 = 2131232097;
	public static final int launcher_cart_bg_1_00009 = 2131232098;
	public static final int launcher_cart_bg_1_00010 = 2131232099;
	public static final int launcher_cart_bg_1_00011 = 2131232100;

	public static final int launcher_cart_bg_1_00012 = 2131232101;

	public static final int launcher_cart_bg_1_00013 = 2131232102;
	public static final int launcher_cart_bg_1_00014 = 2131232103;
	public static final int launcher_cart_bg_1_00015 = 2131232104;
	public static final int launcher_cart_bg_1_00016 = 2131232105;
	public static final int launcher_cart_bg_1_00017 = 2131232106;
	public static final int launcher_cart_bg_1_00018 = 2131232107;
	public static final int launcher_cart_bg_1_00019 = 2131232108;
	public static final int launcher_cart_bg_1_00020 = 2131232109;
	public static final int launcher_cart_bg_1_00021 = 2131232110;
	public static final int launcher_cart_bg_1_00022 = 2131232111;
	public static final int launcher_cart_bg_1_00023 = 2131232112;
	public static final int launcher_cart_bg_1_00024 = 2131232113;

	public static final int launcher_cart_bg_1_00025 = 2131232114;

	public static final int launcher_cart_bg_1_00026 = 2131232115;

	public static final int launcher_cart_bg_1_00027 = 2131232116;

	public static final int launcher_cart_bg_1_00028 = 2131232117;

	public static final int launcher_cart_bg_1_00029 = 2131232118;

	public static final int launcher_cart_bg_1_00030 = 2131232119;

	public static final int launcher_cart_bg_1_00031 = 2131232120;

	public static final int launcher_cart_bg_1_00032 = 2131232121;

	public static final int launcher_cart_bg_1_00033 = 2131232122;

	public static final int launcher_cart_bg_1_00034 = 2131232123;

	public static final int launcher_cart_bg_1_00035 = 2131232124;

	public static final int launcher_cart_bg_1_00036 = 2131232125;

	public static final int launcher_cart_bg_1_00037 = 2131232126;

	public static final int launcher_cart_bg_1_00038 = 2131232127;

	public static final int launcher_cart_bg_1_00039 = 2131232128;
	public static final int launcher_cart_bg_1_00040 = 2131232129;
	public static final int launcher_cart_bg_1_00041 = 2131232130;
	public static final int launcher_cart_bg_1_00042 = 2131232131;
	public static final int launcher_cart_bg_1_00043 = 2131232132;
	public static final int launcher_cart_bg_1_00044 = 2131232133;
	public static final int launcher_cart_bg_1_00045 = 2131232134;
	public static final int launcher_cart_bg_1_00046 = 2131232135;
	public static final int launcher_cart_bg_1_00047 = 2131232136;
	public static final int launcher_cart_bg_1_00048 = 2131232137;
	public static final int launcher_cart_bg_1_00049 = 2131232138;
	public static final int launcher_cart_bg_1_00050 = 2131232139;
	public static final int launcher_cart_bg_1_00051 = 2131232140;
	public static final int launcher_cart_bg_1_00052 = 2131232141;
	public static final int launcher_cart_bg_1_00053 = 2131232142;
	public static final int launcher_cart_bg_1_00054 = 2131232143;
	public static final int launcher_cart_bg_1_00055 = 2131232144;
	public static final int launcher_cart_bg_1_00056 = 2131232145;

	public static final int launcher_cart_bg_1_00057 = 2131232146;

	public static final int launcher_cart_bg_1_00058 = 2131232147;

	public static final int launcher_cart_bg_1_00059 = 2131232148;
	public static final int launcher_cart_bg_1_00060 = 2131232149;
	public static final int launcher_cart_bg_1_00061 = 2131232150;
	public static final int launcher_cart_bg_1_00062 = 2131232151;
	public static final int launcher_cart_bg_1_00063 = 2131232152;
	public static final int launcher_cart_bg_1_00064 = 2131232153;
	public static final int launcher_cart_bg_1_00065 = 2131232154;
	public static final int launcher_cart_bg_1_00066 = 2131232155;
	public static final int launcher_cart_bg_1_00067 = 2131232156;
	public static final int launcher_cart_bg_1_00068 = 2131232157;
	public static final int launcher_cart_bg_1_00069 = 2131232158;

	public static final int launcher_cart_bg_1_00070 = 2131232159;

	public static final int launcher_cart_bg_1_00071 = 2131232160;

	public static final int launcher_cart_bg_1_00072 = 2131232161;

	public static final int launcher_cart_bg_1_00073 = 2131232162;

	public static final int launcher_cart_bg_1_00074 = 2131232163;

	public static final int launcher_cart_bg_1_00075 = 2131232164;

	public static final int launcher_cart_bg_1_00076 = 2131232165;

	public static final int launcher_cart_bg_1_00077 = 2131232166;

	public static final int launcher_cart_bg_1_00078 = 2131232167;

	public static final int launcher_cart_bg_1_00079 = 2131232168;

	public static final int launcher_cart_bg_1_00080 = 2131232169;

	public static final int launcher_cart_bg_1_00081 = 2131232170;

	public static final int launcher_cart_bg_1_00082 = 2131232171;
	public static final int launcher_cart_bg_1_00083 = 2131232172;
	public static final int launcher_cart_bg_1_00084 = 2131232173;
	public static final int launcher_cart_bg_1_00085 = 2131232174;
	public static final int launcher_cart_bg_1_00086 = 2131232175;
	public static final int launcher_cart_bg_1_00087 = 2131232176;

	public static final int launcher_cart_bg_1_00088 = 2131232177;

	public static final int launcher_cart_bg_1_00089 = 2131232178;
	public static final int launcher_cart_bg_1_00090 = 2131232179;
	public static final int launcher_cart_bg_1_00091 = 2131232180;
	public static final int launcher_cart_bg_1_00092 = 2131232181;

	public static final int launcher_cart_bg_1_00093 = 2131232182;

	public static final int launcher_cart_bg_1_00094 = 2131232183;
	public static final int launcher_cart_bg_1_00095 = 2131232184;
	public static final int launcher_cart_bg_1_00096 = 2131232185;

	public static final int launcher_cart_bg_1_00097 = 2131232186;
	public static final int launcher_cart_bg_1_00098 = 2131232187;
	public static final int launcher_cart_bg_1_00099 = 2131232188;

	public static final int launcher_cart_bg_1_00100 = 2131232189;
	public static final int launcher_cart_bg_1_00101 = 2131232190;

	/**
	 * launcher_cart_christmas1 and launcher_cart_christmas2 (2131232191, 2131232192) come right
	 * after the last cart_bg frame because c is greater than b. The xmas_launcher_cart1 and
	 * xmas_launcher_cart2 fields near the end of the table are different fields with different
	 * values.
	 */
	public static final int launcher_cart_christmas1 = 2131232191;

	public static final int launcher_cart_christmas2 = 2131232192;

	public static final int launcher_drive = 2131232193;

	public static final int launcher_drive_64dp = 2131232194;
	/**
	 * launcher_help_curve_1 to _4 are single digits with no padding. With only four of them, their
	 * order still matches the numbers: 2131232195 to 2131232198.
	 */
	public static final int launcher_help_curve_1 = 2131232195;
	public static final int launcher_help_curve_2 = 2131232196;
	public static final int launcher_help_curve_3 = 2131232197;
	public static final int launcher_help_curve_4 = 2131232198;
	public static final int launcher_notification = 2131232199;
	public static final int launcher_notifications_d = 2131232200;
	public static final int launcher_notifications_n = 2131232201;
	public static final int launcher_notifications_p = 2131232202;
	public static final int launcher_premium = 2131232203;
	public static final int launcher_premium_n = 2131232204;
	public static final int launcher_premium_p = 2131232205;
	public static final int launcher_promote_app_gradient = 2131232206;
	public static final int launcher_see_more_n = 2131232207;

	public static final int launcher_settings = 2131232208;
	public static final int launcher_settings_d = 2131232209;
	public static final int launcher_settings_n = 2131232210;
	public static final int launcher_settings_p = 2131232211;
	public static final int launcher_store = 2131232212;

	public static final int launcher_store_d = 2131232213;
	public static final int launcher_store_n = 2131232214;

	public static final int launcher_store_p = 2131232215;
	public static final int launcher_v_line = 2131232216;
	public static final int library_btn_cancel_n = 2131232217;
	public static final int library_btn_cancel_p = 2131232218;
	public static final int library_btn_download_n = 2131232219;
	public static final int library_btn_download_p = 2131232220;

	public static final int library_btn_download_play_n = 2131232221;

	public static final int library_btn_download_play_p = 2131232222;
	/**
	 * m3_ names come before every ma_ name because the digit 3 sorts below letters. The m3_ run
	 * covers 2131232223 to 2131232230, material_ starts at 2131232231, and mtrl_ begins only after
	 * more_p (2131232268), since o is less than t.
	 */
	public static final int m3_appbar_background = 2131232223;
	public static final int m3_popupmenu_background_overlay = 2131232224;
	public static final int m3_radiobutton_ripple = 2131232225;
	public static final int m3_selection_control_ripple = 2131232226;

	public static final int m3_tabs_background = 2131232227;

	public static final int m3_tabs_line_indicator = 2131232228;

	public static final int m3_tabs_rounded_line_indicator = 2131232229;

	public static final int m3_tabs_transparent_background = 2131232230;

	public static final int material_clickable_text_item = 2131232231;

	public static final int material_cursor_drawable = 2131232232;

	public static final int material_dialog_btn_bg = 2131232233;

	public static final int material_ic_calendar_black_24dp = 2131232234;

	public static final int material_ic_clear_black_24dp = 2131232235;

	public static final int material_ic_edit_black_24dp = 2131232236;
	public static final int material_ic_keyboard_arrow_left_black_24dp = 2131232237;

	public static final int material_ic_keyboard_arrow_next_black_24dp = 2131232238;

	public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131232239;

	public static final int material_ic_keyboard_arrow_right_black_24dp = 2131232240;
	public static final int material_ic_menu_arrow_down_black_24dp = 2131232241;
	public static final int material_ic_menu_arrow_up_black_24dp = 2131232242;
	/**
	 * Like the font_ names, material_text_palette_color_ numbers are unpadded. _1 is 2131232243
	 * and _10 comes right after it at 2131232244. _2 only follows at 2131232245, and _9 closes the
	 * run at 2131232252.
	 */
	public static final int material_text_palette_color_1 = 2131232243;
	public static final int material_text_palette_color_10 = 2131232244;
	public static final int material_text_palette_color_2 = 2131232245;
	public static final int material_text_palette_color_3 = 2131232246;
	public static final int material_text_palette_color_4 = 2131232247;

	public static final int material_text_palette_color_5 = 2131232248;

	public static final int material_text_palette_color_6 = 2131232249;
	public static final int material_text_palette_color_7 = 2131232250;
	public static final int material_text_palette_color_8 = 2131232251;
	public static final int material_text_palette_color_9 = 2131232252;
	public static final int media_picker_arrow_down = 2131232253;
	public static final int media_picker_drag_d = 2131232254;
	public static final int media_picker_drag_n = 2131232255;
	public static final int media_picker_drag_p = 2131232256;
	/**
	 * The messenger_ names are ordered bubble before button, large before small, and blue before
	 * white. That gives 2131232257 through 2131232265, with the send_round_shadow name placed
	 * among the button_ names by its letters.
	 */
	public static final int messenger_bubble_large_blue = 2131232257;

	public static final int messenger_bubble_large_white = 2131232258;
	public static final int messenger_bubble_small_blue = 2131232259;
	public static final int messenger_bubble_small_white = 2131232260;
	public static final int messenger_button_blue_bg_round = 2131232261;
	public static final int messenger_button_blue_bg_selector = 2131232262;
	public static final int messenger_button_send_round_shadow = 2131232263;
	public static final int messenger_button_white_bg_round = 2131232264;

	public static final int messenger_button_white_bg_selector = 2131232265;

	public static final int more_d = 2131232266;

	public static final int more_n = 2131232267;

	public static final int more_p = 2131232268;

	public static final int mtrl_dialog_background = 2131232269;

	public static final int mtrl_dropdown_arrow = 2131232270;
	public static final int mtrl_ic_arrow_drop_down = 2131232271;

	public static final int mtrl_ic_arrow_drop_up = 2131232272;

	public static final int mtrl_ic_cancel = 2131232273;

	public static final int mtrl_ic_error = 2131232274;

	public static final int mtrl_navigation_bar_item_background = 2131232275;

	public static final int mtrl_popupmenu_background = 2131232276;

	public static final int mtrl_popupmenu_background_overlay = 2131232277;

	public static final int mtrl_tabs_default_indicator = 2131232278;

	public static final int native_ad_action_bg = 2131232279;

	public static final int navigation_empty_icon = 2131232280;

	public static final int new_tag = 2131232281;

	public static final int new_tag_left = 2131232282;

	public static final int no_color_n = 2131232283;

	public static final int no_color_s = 2131232284;

	/**
	 * The notification_bg set is ordered bare, low, low_normal, low_pressed, normal,
	 * normal_pressed, from 2131232286 to 2131232291. Each longer name follows the shorter name it
	 * starts with.
	 */
	public static final int notification_action_background = 2131232285;

	public static final int notification_bg = 2131232286;

	public static final int notification_bg_low = 2131232287;

	public static final int notification_bg_low_normal = 2131232288;

	public static final int notification_bg_low_pressed = 2131232289;

	public static final int notification_bg_normal = 2131232290;

	public static final int notification_bg_normal_pressed = 2131232291;
	public static final int notification_icon_background = 2131232292;
	public static final int notification_template_icon_bg = 2131232293;
	public static final int notification_template_icon_low_bg = 2131232294;
	public static final int notification_tile_bg = 2131232295;

	public static final int notify_panel_notification_icon_bg = 2131232296;

	public static final int opacity_bg = 2131232297;

	public static final int open_tutorial_continue_btn = 2131232298;

	public static final int open_tutorial_continue_n = 2131232299;

	public static final int open_tutorial_continue_p = 2131232300;
	public static final int opening_tutorial_mask = 2131232301;
	/**
	 * The four opening_tutorial_thumb_ names take 2131232302 to 2131232305, just after
	 * opening_tutorial_mask at 2131232301. m comes before t, so the mask comes first.
	 */
	public static final int opening_tutorial_thumb_1 = 2131232302;
	public static final int opening_tutorial_thumb_2 = 2131232303;
	public static final int opening_tutorial_thumb_3 = 2131232304;
	public static final int opening_tutorial_thumb_4 = 2131232305;
	public static final int pinch = 2131232306;
	public static final int play_120_d = 2131232307;
	public static final int play_120_n = 2131232308;
	public static final int play_120_p = 2131232309;
	public static final int playhead_indicator = 2131232310;
	public static final int playhead_indicator_music = 2131232311;
	public static final int popup_window_bg = 2131232312;
	/**
	 * premium, premium_d, premium_dialog_bg, premium_item_try, premium_library_unit, premium_n and
	 * premium_p run from 2131232313 to 2131232319. So premium_n is six above the bare name, not
	 * two. premium_produc_crown follows at 2131232320.
	 */
	public static final int premium = 2131232313;
	public static final int premium_d = 2131232314;
	public static final int premium_dialog_bg = 2131232315;
	public static final int premium_item_try = 2131232316;
	public static final int premium_library_unit = 2131232317;
	public static final int premium_n = 2131232318;

	public static final int premium_p = 2131232319;
	public static final int premium_produc_crown = 2131232320;
	public static final int produce_done = 2131232321;
	public static final int progress_bar_ct = 2131232322;
	public static final int progress_download = 2131232323;

	public static final int project_linear = 2131232324;
	public static final int project_linear_gradient_below = 2131232325;
	public static final int project_more = 2131232326;
	public static final int project_native_ad_bg = 2131232327;
	public static final int project_native_ad_bg_mask = 2131232328;
	/**
	 * The project_ratio_ names keep the digit-before-underscore order, 16_9, 1_1, 4_5, 9_16, at
	 * 2131232329 to 2131232332.
	 */
	public static final int project_ratio_16_9 = 2131232329;
	public static final int project_ratio_1_1 = 2131232330;
	public static final int project_ratio_4_5 = 2131232331;
	public static final int project_ratio_9_16 = 2131232332;
	public static final int promote_app_acd = 2131232333;
	public static final int promote_app_add = 2131232334;
	public static final int promote_app_pdr = 2131232335;

	public static final int promote_app_phd = 2131232336;

	public static final int recycler_thumb = 2131232337;

	public static final int recycler_track = 2131232338;
	public static final int round_corner_button = 2131232339;
	public static final int seek_bar_video_bg = 2131232340;
	public static final int seek_bar_video_circle = 2131232341;
	public static final int seek_bar_voice_bg = 2131232342;
	public static final int seek_bar_voice_circle = 2131232343;
	public static final int shopping_cart_d = 2131232344;
	public static final int shopping_cart_n = 2131232345;
	public static final int shopping_cart_p = 2131232346;
	/**
	 * The music_genre_thumb_ run has 48 values, from 2131232347 to 2131232394. Compound genres
	 * sort by character, so electronic (2131232361) comes before electronic_ambient and
	 * electronic_dance, and rb comes before rbsoul.
	 */
	public static final int shutterstock_music_genre_thumb_allvocals = 2131232347;
	public static final int shutterstock_music_genre_thumb_audio = 2131232348;
	public static final int shutterstock_music_genre_thumb_bluegrass = 2131232349;
	public static final int shutterstock_music_genre_thumb_blues = 2131232350;
	public static final int shutterstock_music_genre_thumb_children = 2131232351;
	public static final int shutterstock_music_genre_thumb_chillout = 2131232352;
	public static final int shutterstock_music_genre_thumb_choirgroup = 2131232353;

	public static final int shutterstock_music_genre_thumb_classical = 2131232354;

	public static final int shutterstock_music_genre_thumb_corporate = 2131232355;

	public static final int shutterstock_music_genre_thumb_country = 2131232356;

	public static final int shutterstock_music_genre_thumb_dance = 2131232357;

	public static final int shutterstock_music_genre_thumb_danceelectronic = 2131232358;

	public static final int shutterstock_music_genre_thumb_dubstep = 2131232359;
	public static final int shutterstock_music_genre_thumb_easylistening = 2131232360;
	public static final int shutterstock_music_genre_thumb_electronic = 2131232361;
	public static final int shutterstock_music_genre_thumb_electronic_ambient = 2131232362;

	public static final int shutterstock_music_genre_thumb_electronic_dance = 2131232363;

	public static final int shutterstock_music_genre_thumb_electropop = 2131232364;

	public static final int shutterstock_music_genre_thumb_folk = 2131232365;
	public static final int shutterstock_music_genre_thumb_games = 2131232366;
	public static final int shutterstock_music_genre_thumb_hip_hop = 2131232367;
	public static final int shutterstock_music_genre_thumb_holiday = 2131232368;
	public static final int shutterstock_music_genre_thumb_independent = 2131232369;
	public static final int shutterstock_music_genre_thumb_indiepop = 2131232370;
	public static final int shutterstock_music_genre_thumb_jazz = 2131232371;
	public static final int shutterstock_music_genre_thumb_kids = 2131232372;
	public static final int shutterstock_music_genre_thumb_latin = 2131232373;
	public static final int shutterstock_music_genre_thumb_leadvocals = 2131232374;
	public static final int shutterstock_music_genre_thumb_masterworks = 2131232375;
	public static final int shutterstock_music_genre_thumb_new_age = 2131232376;
	public static final int shutterstock_music_genre_thumb_news = 2131232377;
	public static final int shutterstock_music_genre_thumb_oohsaahs = 2131232378;
	public static final int shutterstock_music_genre_thumb_piano = 2131232379;
	public static final int shutterstock_music_genre_thumb_pop = 2131232380;
	public static final int shutterstock_music_genre_thumb_poprock = 2131232381;

	public static final int shutterstock_music_genre_thumb_production = 2131232382;

	public static final int shutterstock_music_genre_thumb_productionfilmscores = 2131232383;

	public static final int shutterstock_music_genre_thumb_punkmetal = 2131232384;

	public static final int shutterstock_music_genre_thumb_rb = 2131232385;

	public static final int shutterstock_music_genre_thumb_rbsoul = 2131232386;

	public static final int shutterstock_music_genre_thumb_reggae = 2131232387;

	public static final int shutterstock_music_genre_thumb_reggaeska = 2131232388;

	public static final int shutterstock_music_genre_thumb_rock = 2131232389;

	public static final int shutterstock_music_genre_thumb_sampleseffects = 2131232390;

	public static final int shutterstock_music_genre_thumb_trailer = 2131232391;

	public static final int shutterstock_music_genre_thumb_vocals = 2131232392;

	public static final int shutterstock_music_genre_thumb_world = 2131232393;

	public static final int shutterstock_music_genre_thumb_worldinternational = 2131232394;

	public static final int sort_arrow_down = 2131232395;

	public static final int sort_arrow_up = 2131232396;

	/**
	 * The sixteen sound_ category names take 2131232397 (sound_animals) to 2131232412
	 * (sound_weapons) in alphabetical order. They are separate from the bgm_ values and from the
	 * btn_sound_ button values.
	 */
	public static final int sound_animals = 2131232397;

	public static final int sound_cartoon = 2131232398;

	public static final int sound_cinematic = 2131232399;

	public static final int sound_click = 2131232400;

	public static final int sound_daily_life = 2131232401;

	public static final int sound_environment = 2131232402;

	public static final int sound_funny_pop = 2131232403;
	public static final int sound_instrument = 2131232404;
	public static final int sound_miscellaneous = 2131232405;
	public static final int sound_musical_jingles = 2131232406;
	public static final int sound_notification = 2131232407;

	public static final int sound_people = 2131232408;

	public static final int sound_sports = 2131232409;

	public static final int sound_transition = 2131232410;

	public static final int sound_transportation = 2131232411;

	public static final int sound_weapons = 2131232412;

	public static final int storyboard_gradient_mask = 2131232413;

	public static final int tab_background_selector = 2131232414;

	public static final int tab_background_selector_heavy_dark = 2131232415;

	public static final int test_custom_background = 2131232416;

	public static final int text_edit_color_sample_bg = 2131232417;

	public static final int text_edit_color_seek_control = 2131232418;

	public static final int text_edit_color_seek_progress = 2131232419;

	public static final int text_media_folder_item = 2131232420;

	public static final int text_media_item = 2131232421;

	public static final int text_setting_item = 2131232422;

	public static final int textcolor_feedback = 2131232423;

	public static final int textcolor_tutorial = 2131232424;

	/**
	 * The thumb_ names go thumb_larger_n, thumb_larger_p, thumb_larger_seekbar, then
	 * thumb_seekbar, thumb_seekbar_n, thumb_seekbar_p and thumb_volume, from 2131232425 to
	 * 2131232431. larger comes before seekbar because l is less than s.
	 */
	public static final int thumb_larger_n = 2131232425;

	public static final int thumb_larger_p = 2131232426;

	public static final int thumb_larger_seekbar = 2131232427;

	public static final int thumb_seekbar = 2131232428;

	public static final int thumb_seekbar_n = 2131232429;

	public static final int thumb_seekbar_p = 2131232430;

	public static final int thumb_volume = 2131232431;

	public static final int thumbnail_folder = 2131232432;
	public static final int thumbnail_folder_music_default_n = 2131232433;
	public static final int thumbnail_item_bg = 2131232434;
	public static final int thumbnail_music_default_n = 2131232435;
	public static final int thumbnail_music_unknown = 2131232436;

	public static final int thumbnail_photo_default_n = 2131232437;
	public static final int thumbnail_picture_unknown = 2131232438;

	public static final int thumbnail_selected_frame = 2131232439;

	public static final int thumbnail_video_default_n = 2131232440;

	public static final int thumbnail_video_unknown = 2131232441;

	/**
	 * The title_ sets each take four values, the bare name plus _d, _n and _p. The first set
	 * covers 2131232442 to 2131232445 and the second covers 2131232446 to 2131232449. The
	 * titleborder, titleface and titleshadow pairs come after them, because no underscore follows
	 * title in those names.
	 */
	public static final int title_getty = 2131232442;

	public static final int title_getty_d = 2131232443;

	public static final int title_getty_n = 2131232444;

	public static final int title_getty_p = 2131232445;

	public static final int title_shutterstock = 2131232446;

	public static final int title_shutterstock_d = 2131232447;

	public static final int title_shutterstock_n = 2131232448;

	public static final int title_shutterstock_p = 2131232449;

	public static final int titleborder_n = 2131232450;

	public static final int titleborder_s = 2131232451;

	public static final int titleface_n = 2131232452;

	public static final int titleface_s = 2131232453;

	public static final int titleshadow_n = 2131232454;

	public static final int titleshadow_s = 2131232455;

	public static final int tooltip_frame_dark = 2131232456;

	public static final int tooltip_frame_light = 2131232457;

	public static final int transition_bubble = 2131232458;

	public static final int transition_bubble_bg = 2131232459;

	/**
	 * The tutorial_ names fill ten values, from tutorial_audio at 2131232460 to
	 * tutorial_video_effect at 2131232469. The three tutorial_ax_ names come right after audio
	 * because x is greater than u.
	 */
	public static final int tutorial_audio = 2131232460;

	public static final int tutorial_ax_repeat = 2131232461;

	public static final int tutorial_ax_reverse = 2131232462;

	public static final int tutorial_ax_speed = 2131232463;

	public static final int tutorial_color = 2131232464;

	public static final int tutorial_sound_fx = 2131232465;

	public static final int tutorial_title = 2131232466;

	public static final int tutorial_transition = 2131232467;

	public static final int tutorial_trim = 2131232468;

	public static final int tutorial_video_effect = 2131232469;

	public static final int txt_iap_discount = 2131232470;
	public static final int vertical_dash_line = 2131232471;
	public static final int videos_thumbnail_dark_n = 2131232472;
	public static final int videos_thumbnail_dark_s = 2131232473;
	public static final int videos_thumbnail_n = 2131232474;
	public static final int videos_thumbnail_s = 2131232475;
	public static final int view_ring = 2131232476;
	public static final int volume_btn_d = 2131232477;
	public static final int volume_btn_n = 2131232478;
	public static final int volume_btn_p = 2131232479;
	public static final int white_radius = 2131232480;
	/**
	 * xmas_launcher_cart1 and xmas_launcher_cart2 take 2131232481 and 2131232482, the last pair
	 * before the table closes.
	 */
	public static final int xmas_launcher_cart1 = 2131232481;
	public static final int xmas_launcher_cart2 = 2131232482;
	/**
	 * yyy_dice holds the highest value, 2131232483. That is 16251164 below Integer.MAX_VALUE
	 * (2147483647), so adding further consecutive values after it would stay within the positive
	 * int range for a long way.
	 */
	public static final int yyy_dice = 2131232483;

}
