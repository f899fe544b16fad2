/*
 * Maps names to fixed int values so callers can refer to each value by name; like
 * MaterialAnimatorIds, it has no methods or shared state. Every field is a public static final int
 * set from a literal, which Java treats as a constant variable. The value is inlined into each
 * class that refers to it at compile time, and it may be used as a switch case label. Editing a
 * value therefore needs a rebuild of every class that reads it.
 */
package app.ui.drawable;

/**
 * Entries run in name order, and in this class that order also gives ascending values, from
 * 2131230728 at the top to 2131232457 at the end; no code here depends on either order.
 */
public final class MaterialDrawableIds {
    /**
     * Every value in this class is larger than every value in MaterialAnimatorIds, whose highest
     * is 2130837536, so an int taken from one class never equals one from the other.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230728;
    public static final int abc_action_bar_item_background_material = 2131230729;
    public static final int abc_btn_borderless_material = 2131230730;
    public static final int abc_btn_check_material = 2131230731;
    public static final int abc_btn_check_material_anim = 2131230732;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230733;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230734;
    public static final int abc_btn_colored_material = 2131230735;
    public static final int abc_btn_default_mtrl_shape = 2131230736;
    public static final int abc_btn_radio_material = 2131230737;
    public static final int abc_btn_radio_material_anim = 2131230738;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230739;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230740;
    /**
     * Neighbouring values differ by one across most of the abc entries, but nothing computes a
     * value from its neighbour, so each value must be read by name rather than found by adding an
     * offset.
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
     * The run skips here: 2131230790 plus one gives 2131230791, which no field holds, and the next
     * value is 2131230793. Code that walks the range by increment would land on numbers that have
     * no name.
     */
    public static final int abc_switch_thumb_material = 2131230793;
    public static final int abc_switch_track_mtrl_alpha = 2131230794;
    public static final int abc_tab_indicator_material = 2131230795;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230796;
    public static final int abc_text_cursor_material = 2131230797;
    /**
     * Another skip, from 2131230797 to 2131230801. A new entry placed between these names must
     * still get a value that no other field uses, or a switch listing both would fail to compile
     * with a duplicate label.
     */
    public static final int abc_textfield_activated_mtrl_alpha = 2131230801;
    public static final int abc_textfield_default_mtrl_alpha = 2131230802;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230803;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230804;
    public static final int abc_textfield_search_material = 2131230805;
    public static final int abc_vector_test = 2131230806;
    /**
     * Values jump from 2131230806 to 2131230851 at this point, then step by one for the following
     * pair.
     */
    public static final int avd_hide_password = 2131230851;
    public static final int avd_show_password = 2131230852;
    /**
     * The btn_checkbox group of four takes the consecutive values 2131231026 to 2131231029, and
     * the btn_radio group below does the same from 2131231259 to 2131231262.
     */
    public static final int btn_checkbox_checked_mtrl = 2131231026;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231027;
    public static final int btn_checkbox_unchecked_mtrl = 2131231028;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231029;
    public static final int btn_radio_off_mtrl = 2131231259;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131231260;
    public static final int btn_radio_on_mtrl = 2131231261;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131231262;
    /**
     * These five design entries take the consecutive values 2131231576 through 2131231580.
     */
    public static final int design_fab_background = 2131231576;
    public static final int design_ic_visibility = 2131231577;
    public static final int design_ic_visibility_off = 2131231578;
    public static final int design_password_eye = 2131231579;
    public static final int design_snackbar_background = 2131231580;
    /**
     * Single entries with gaps around them, such as 2131231804 here and 2131231809 next, show that
     * names sharing a prefix need not have adjacent values.
     */
    public static final int ic_clock_black_24dp = 2131231804;
    public static final int ic_keyboard_black_24dp = 2131231809;
    public static final int ic_m3_chip_check = 2131231810;
    public static final int ic_m3_chip_checked_circle = 2131231811;
    public static final int ic_m3_chip_close = 2131231812;
    /**
     * No field holds 2131231813, which falls between the chip close entry above and this one.
     */
    public static final int ic_mtrl_checked_circle = 2131231814;
    public static final int ic_mtrl_chip_checked_black = 2131231815;
    public static final int ic_mtrl_chip_checked_circle = 2131231816;
    public static final int ic_mtrl_chip_close_circle = 2131231817;
    /**
     * The m3 block runs from 2131232223 to 2131232230 without a skip, then
     * material_cursor_drawable takes 2131232232.
     */
    public static final int m3_appbar_background = 2131232223;
    public static final int m3_popupmenu_background_overlay = 2131232224;
    public static final int m3_radiobutton_ripple = 2131232225;
    public static final int m3_selection_control_ripple = 2131232226;
    public static final int m3_tabs_background = 2131232227;
    public static final int m3_tabs_line_indicator = 2131232228;
    public static final int m3_tabs_rounded_line_indicator = 2131232229;
    public static final int m3_tabs_transparent_background = 2131232230;
    public static final int material_cursor_drawable = 2131232232;
    /**
     * No field holds 2131232233, so the material_ic entries start one step further on and run up
     * to 2131232242.
     */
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
     * The mtrl entries run consecutively from 2131232269 to 2131232278, and navigation_empty_icon
     * after them takes 2131232280.
     */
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
    public static final int navigation_empty_icon = 2131232280;
    /**
     * Twelve notification and notify entries take the unbroken run 2131232285 through 2131232296.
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
    /**
     * After a jump of 120 from 2131232296, this value stands alone before the final pair.
     */
    public static final int test_custom_background = 2131232416;
    /**
     * The last two values end at 2131232457, which still fits in a positive int whose limit is
     * 2147483647; a literal above that limit would not compile as an int.
     */
    public static final int tooltip_frame_dark = 2131232456;
    public static final int tooltip_frame_light = 2131232457;
}
