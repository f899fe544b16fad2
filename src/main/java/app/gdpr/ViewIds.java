/*
 * Holds fixed int constants, one per name, with no logic in the class itself. As static final
 * primitives with constant initialisers, they are compile-time constants copied into every class
 * that reads them, so editing a value changes only callers that are recompiled. The values mostly
 * rise in declaration order but not everywhere, so the order of declarations carries no meaning.
 */
package app.gdpr;

/**
 * Has only static members, so callers read the constants directly through the class name.
 */
public final class ViewIds {

  public static final int action0 = 2131296335;

  public static final int action_bar = 2131296351;

  public static final int action_bar_activity_content = 2131296352;

  public static final int action_bar_container = 2131296353;

  public static final int action_bar_root = 2131296354;

  public static final int action_bar_spinner = 2131296355;

  public static final int action_bar_subtitle = 2131296356;

  public static final int action_bar_title = 2131296357;

  public static final int action_container = 2131296358;

  public static final int action_context_bar = 2131296359;

  public static final int action_divider = 2131296360;

  public static final int action_image = 2131296361;

  public static final int action_menu_divider = 2131296362;

  public static final int action_menu_presenter = 2131296363;

  public static final int action_mode_bar = 2131296364;

  public static final int action_mode_bar_stub = 2131296365;

  public static final int action_mode_close_button = 2131296366;

  public static final int action_text = 2131296367;

  public static final int actions = 2131296368;

  public static final int activity_chooser_view_content = 2131296369;

  /**
   * Values skip ahead between neighbours here and elsewhere, so no code may assume consecutive
   * values.
   */
  public static final int add = 2131296375;

  public static final int alertTitle = 2131296388;

  public static final int all = 2131296392;

  public static final int async = 2131296412;

  public static final int auto = 2131296490;

  public static final int base_toolbar = 2131296508;

  public static final int blocking = 2131296522;

  public static final int bottom = 2131296524;

  public static final int buttonPanel = 2131296565;

  public static final int cancel_action = 2131296571;

  public static final int center = 2131296577;

  public static final int chains = 2131296585;

  public static final int checkbox = 2131296589;

  public static final int chronometer = 2131296596;

  public static final int container = 2131296658;

  public static final int contentPanel = 2131296661;

  public static final int coordinator = 2131296674;

  public static final int custom = 2131296692;

  public static final int customPanel = 2131296693;

  public static final int decor_content_parent = 2131296700;

  public static final int default_activity_button = 2131296701;

  public static final int design_bottom_sheet = 2131296706;

  public static final int design_menu_item_action_area = 2131296707;

  public static final int design_menu_item_action_area_stub = 2131296708;

  public static final int design_menu_item_text = 2131296709;

  public static final int design_navigation_view = 2131296710;

  public static final int edit_query = 2131296774;

  public static final int end = 2131296807;

  public static final int end_padder = 2131296810;

  public static final int expand_activities_button = 2131296814;

  public static final int expanded_menu = 2131296815;

  public static final int fill = 2131296839;

  public static final int fixed = 2131296851;

  public static final int forever = 2131296866;

  /**
   * The gdpr_ names form one run of consecutive values, from gdpr_accept_button to
   * gdpr_demo_label.
   */
  public static final int gdpr_accept_button = 2131296897;

  public static final int gdpr_confirmation_container = 2131296898;

  public static final int gdpr_confirmation_description = 2131296899;

  public static final int gdpr_confirmation_title = 2131296900;

  public static final int gdpr_demo_label = 2131296901;

  public static final int ghost_view = 2131296902;

  public static final int home = 2131297070;

  public static final int icon = 2131297117;

  public static final int icon_group = 2131297118;

  public static final int image = 2131297124;

  public static final int info = 2131297137;

  public static final int italic = 2131297148;

  public static final int item_touch_helper_previous_elevation = 2131297168;

  public static final int left = 2131297234;

  public static final int line1 = 2131297249;

  public static final int line3 = 2131297250;

  public static final int listMode = 2131297252;

  public static final int list_item = 2131297253;

  public static final int masked = 2131297294;

  public static final int media_actions = 2131297355;

  public static final int message = 2131297365;

  public static final int mini = 2131297368;

  public static final int multiply = 2131297407;

  public static final int navigation_header_container = 2131297440;

  public static final int none = 2131297462;

  public static final int normal = 2131297463;

  public static final int notification_background = 2131297466;

  public static final int notification_main_column = 2131297467;

  public static final int notification_main_column_container = 2131297468;

  public static final int packed = 2131297489;

  public static final int parallax = 2131297496;

  public static final int parent = 2131297497;

  public static final int parentPanel = 2131297498;

  public static final int parent_matrix = 2131297500;

  public static final int pin = 2131297525;

  /**
   * product_description and product_name are adjacent values, the description being one lower.
   */
  public static final int product_description = 2131297590;

  public static final int product_name = 2131297591;

  public static final int progress_circular = 2131297600;

  public static final int progress_holder = 2131297601;

  public static final int progress_horizontal = 2131297602;

  public static final int progress_indicator = 2131297603;

  public static final int radio = 2131297649;

  public static final int right = 2131297668;

  public static final int right_icon = 2131297670;

  public static final int right_side = 2131297671;

  public static final int save_non_transition_alpha = 2131297692;

  public static final int screen = 2131297696;

  public static final int scrollIndicatorDown = 2131297715;

  public static final int scrollIndicatorUp = 2131297716;

  public static final int scrollView = 2131297717;

  public static final int scrollable = 2131297719;

  public static final int search_badge = 2131297724;

  public static final int search_bar = 2131297725;

  public static final int search_button = 2131297726;

  public static final int search_close_btn = 2131297727;

  public static final int search_edit_frame = 2131297728;

  public static final int search_go_btn = 2131297729;

  public static final int search_mag_icon = 2131297730;

  public static final int search_plate = 2131297731;

  public static final int search_src_text = 2131297732;

  public static final int search_voice_btn = 2131297733;

  public static final int select_dialog_listview = 2131297740;

  public static final int shortcut = 2131297813;

  public static final int snackbar_action = 2131297856;

  public static final int snackbar_text = 2131297857;

  public static final int spacer = 2131297862;

  public static final int split_action_bar = 2131297872;

  public static final int spread = 2131297875;

  public static final int spread_inside = 2131297876;

  public static final int src_atop = 2131297878;

  public static final int src_in = 2131297879;

  public static final int src_over = 2131297880;

  public static final int start = 2131297882;

  public static final int status_bar_latest_event_content = 2131297890;

  public static final int submenuarrow = 2131297937;

  public static final int submit_area = 2131297938;

  public static final int tabMode = 2131297942;

  public static final int text = 2131297963;

  public static final int text2 = 2131297964;

  public static final int textSpacerNoButtons = 2131297974;

  public static final int textSpacerNoTitle = 2131297975;

  public static final int textinput_counter = 2131298008;

  public static final int textinput_error = 2131298009;

  public static final int time = 2131298018;

  public static final int title = 2131298022;

  public static final int title_container = 2131298051;

  /**
   * Its value is lower than that of title_container above it, one of the places where declaration
   * order and value order differ.
   */
  public static final int titleDividerNoCustom = 2131298032;

  public static final int title_template = 2131298054;

  public static final int top = 2131298059;

  public static final int top_padding = 2131298079;

  /**
   * Its value is lower than that of top_padding above it, another case where order of declaration
   * does not follow value.
   */
  public static final int topPanel = 2131298065;

  public static final int touch_outside = 2131298081;

  public static final int transition_current_scene = 2131298097;

  public static final int transition_layout_save = 2131298098;

  public static final int transition_position = 2131298099;

  public static final int transition_scene_layoutid_cache = 2131298100;

  public static final int transition_transform = 2131298101;

  public static final int uniform = 2131298151;

  public static final int up = 2131298155;

  public static final int view_offset_helper = 2131298192;

  public static final int visible = 2131298197;

  public static final int web_content = 2131298213;

  public static final int wrap = 2131298221;

  /**
   * Each name has its own value, so two names never compare equal.
   */
  public static final int wrap_content = 2131298222;
}
