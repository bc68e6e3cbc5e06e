package jp.co.evbelio.wol.en;

/**
 * Holds the integer ID of each view or tag resource name, one public static final int per name.
 * Every initializer is a constant expression, so each field is a compile-time constant. Code
 * compiled against this class embeds the numbers directly rather than reading these fields at run
 * time. Changing a value here without recompiling that code leaves it holding the old number.
 * Because they are constants, the fields can also serve as switch case labels.
 */
public final class R$id {
	/**
	 * The private constructor and the final class mean this type is never instantiated or
	 * subclassed; it is only a namespace for the constants.
	 */
	private R$id() {
	}

	/**
	 * Every value follows the Android resource ID layout 0xPPTTEEEE: package byte 0x7f, type byte
	 * 0x08 (the same for every field here), and a 16-bit entry index. The indices run from 0x0000
	 * with no gaps or repeats. For example, ALT is entry 0 and zero_corner_chip is entry 0x221 =
	 * 545, which gives 546 IDs. The numbers must match the resource table the app ships with. A
	 * view looked up by a value that is not in that table is not found.
	 */
	public static final int ALT = 0x7f080000;
	public static final int BOTTOM_END = 0x7f080001;
	public static final int BOTTOM_START = 0x7f080002;
	public static final int CTRL = 0x7f080003;
	public static final int FUNCTION = 0x7f080004;
	public static final int META = 0x7f080005;
	public static final int NO_DEBUG = 0x7f080006;
	/**
	 * ProgressBar sits between NO_DEBUG and SHIFT because the ordering is by character code, not
	 * by case style. ProgressBar2 follows ProgressBar because a string sorts before any longer
	 * string that starts with it.
	 */
	public static final int ProgressBar = 0x7f080007;
	public static final int ProgressBar2 = 0x7f080008;
	public static final int SHIFT = 0x7f080009;
	public static final int SHOW_ALL = 0x7f08000a;
	public static final int SHOW_PATH = 0x7f08000b;
	public static final int SHOW_PROGRESS = 0x7f08000c;
	public static final int SYM = 0x7f08000d;
	public static final int TOP_END = 0x7f08000e;
	public static final int TOP_START = 0x7f08000f;
	/**
	 * This is the first lower-case name, at entry 0x10, directly after the sixteen
	 * upper-case-initial names.
	 */
	public static final int accelerate = 0x7f080010;
	public static final int accessibility_action_clickable_span = 0x7f080011;
	/**
	 * The numeric suffixes of accessibility_custom_action_N sort as text, not as numbers. So _0 is
	 * 0x7f080012 and _1 is 0x7f080013, but _10 through _19 come next (0x7f080014 to 0x7f08001d)
	 * and _2 is only 0x7f08001e. A loop that computes the Nth action ID as action_0 + N gives
	 * wrong results for N >= 2. Look each one up by name instead.
	 */
	public static final int accessibility_custom_action_0 = 0x7f080012;
	public static final int accessibility_custom_action_1 = 0x7f080013;
	public static final int accessibility_custom_action_10 = 0x7f080014;
	public static final int accessibility_custom_action_11 = 0x7f080015;
	public static final int accessibility_custom_action_12 = 0x7f080016;
	public static final int accessibility_custom_action_13 = 0x7f080017;
	public static final int accessibility_custom_action_14 = 0x7f080018;
	public static final int accessibility_custom_action_15 = 0x7f080019;
	public static final int accessibility_custom_action_16 = 0x7f08001a;
	public static final int accessibility_custom_action_17 = 0x7f08001b;
	public static final int accessibility_custom_action_18 = 0x7f08001c;
	public static final int accessibility_custom_action_19 = 0x7f08001d;
	/**
	 * Entry 0x1e. It falls after _10 to _19 under text ordering, so it is not one greater than _1.
	 * The same happens for _3 (0x29) after _20 to _29, and for _30 and _31 before _4.
	 */
	public static final int accessibility_custom_action_2 = 0x7f08001e;
	public static final int accessibility_custom_action_20 = 0x7f08001f;
	public static final int accessibility_custom_action_21 = 0x7f080020;
	public static final int accessibility_custom_action_22 = 0x7f080021;
	public static final int accessibility_custom_action_23 = 0x7f080022;
	public static final int accessibility_custom_action_24 = 0x7f080023;
	public static final int accessibility_custom_action_25 = 0x7f080024;
	public static final int accessibility_custom_action_26 = 0x7f080025;
	public static final int accessibility_custom_action_27 = 0x7f080026;
	public static final int accessibility_custom_action_28 = 0x7f080027;
	public static final int accessibility_custom_action_29 = 0x7f080028;
	public static final int accessibility_custom_action_3 = 0x7f080029;
	/**
	 * _30 and _31 (0x2a, 0x2b) come before _4 (0x2c). The last of the 32 custom-action IDs, _9, is
	 * 0x7f080031, not action_0 + 31.
	 */
	public static final int accessibility_custom_action_30 = 0x7f08002a;
	public static final int accessibility_custom_action_31 = 0x7f08002b;
	public static final int accessibility_custom_action_4 = 0x7f08002c;
	public static final int accessibility_custom_action_5 = 0x7f08002d;
	public static final int accessibility_custom_action_6 = 0x7f08002e;
	public static final int accessibility_custom_action_7 = 0x7f08002f;
	public static final int accessibility_custom_action_8 = 0x7f080030;
	public static final int accessibility_custom_action_9 = 0x7f080031;
	public static final int action0 = 0x7f080032;
	public static final int action_bar = 0x7f080033;
	public static final int action_bar_activity_content = 0x7f080034;
	public static final int action_bar_container = 0x7f080035;
	public static final int action_bar_root = 0x7f080036;
	public static final int action_bar_spinner = 0x7f080037;
	public static final int action_bar_subtitle = 0x7f080038;
	public static final int action_bar_title = 0x7f080039;
	public static final int action_container = 0x7f08003a;
	public static final int action_context_bar = 0x7f08003b;
	public static final int action_divider = 0x7f08003c;
	public static final int action_image = 0x7f08003d;
	public static final int action_menu_divider = 0x7f08003e;
	public static final int action_menu_presenter = 0x7f08003f;
	public static final int action_mode_bar = 0x7f080040;
	public static final int action_mode_bar_stub = 0x7f080041;
	public static final int action_mode_close_button = 0x7f080042;
	public static final int action_text = 0x7f080043;
	public static final int actions = 0x7f080044;
	public static final int activity_chooser_view_content = 0x7f080045;
	public static final int add = 0x7f080046;
	public static final int adjust_height = 0x7f080047;
	public static final int adjust_width = 0x7f080048;
	public static final int alertTitle = 0x7f080049;
	public static final int aligned = 0x7f08004a;
	public static final int all = 0x7f08004b;
	public static final int always = 0x7f08004c;
	public static final int animateToEnd = 0x7f08004d;
	public static final int animateToStart = 0x7f08004e;
	public static final int arc = 0x7f08004f;
	public static final int asConfigured = 0x7f080050;
	public static final int async = 0x7f080051;
	public static final int auto = 0x7f080052;
	public static final int autoComplete = 0x7f080053;
	public static final int autoCompleteToEnd = 0x7f080054;
	public static final int autoCompleteToStart = 0x7f080055;
	public static final int background = 0x7f080056;
	public static final int background_image = 0x7f080057;
	public static final int background_submenu = 0x7f080058;
	public static final int barrier = 0x7f080059;
	public static final int baseline = 0x7f08005a;
	public static final int beginOnFirstDraw = 0x7f08005b;
	public static final int beginning = 0x7f08005c;
	public static final int blade = 0x7f08005d;
	public static final int blocking = 0x7f08005e;
	public static final int bottom = 0x7f08005f;
	public static final int bounce = 0x7f080060;
	public static final int browser = 0x7f080061;
	public static final int browser_actions_header_text = 0x7f080062;
	public static final int browser_actions_menu_item_icon = 0x7f080063;
	public static final int browser_actions_menu_item_text = 0x7f080064;
	public static final int browser_actions_menu_items = 0x7f080065;
	public static final int browser_actions_menu_view = 0x7f080066;
	public static final int buttonPanel = 0x7f080067;
	public static final int cache_measures = 0x7f080068;
	public static final int cancel_action = 0x7f080069;
	public static final int cancel_button = 0x7f08006a;
	public static final int carried_jewel = 0x7f08006b;
	public static final int center = 0x7f08006c;
	public static final int center_horizontal = 0x7f08006d;
	public static final int center_vertical = 0x7f08006e;
	public static final int chain = 0x7f08006f;
	public static final int chains = 0x7f080070;
	public static final int checkbox = 0x7f080071;
	public static final int checked = 0x7f080072;
	public static final int chip = 0x7f080073;
	/**
	 * chip1, chip2 and chip3 are consecutive (0x74, 0x75, 0x76) only because their single-digit
	 * suffixes happen to sort in numeric order. A chip10 added later would land between chip1 and
	 * chip2.
	 */
	public static final int chip1 = 0x7f080074;
	public static final int chip2 = 0x7f080075;
	public static final int chip3 = 0x7f080076;
	public static final int chip_group = 0x7f080077;
	public static final int chronometer = 0x7f080078;
	public static final int circle_center = 0x7f080079;
	public static final int clear_text = 0x7f08007a;
	public static final int clip_horizontal = 0x7f08007b;
	public static final int clip_vertical = 0x7f08007c;
	public static final int clockwise = 0x7f08007d;
	public static final int collapseActionView = 0x7f08007e;
	public static final int com_facebook_login_activity_progress_bar = 0x7f08007f;
	public static final int com_facebook_picker_activity_circle = 0x7f080080;
	public static final int com_facebook_picker_checkbox = 0x7f080081;
	public static final int com_facebook_picker_checkbox_stub = 0x7f080082;
	public static final int com_facebook_picker_divider = 0x7f080083;
	public static final int com_facebook_picker_done_button = 0x7f080084;
	public static final int com_facebook_picker_image = 0x7f080085;
	public static final int com_facebook_picker_list_section_header = 0x7f080086;
	public static final int com_facebook_picker_list_view = 0x7f080087;
	public static final int com_facebook_picker_profile_pic_stub = 0x7f080088;
	public static final int com_facebook_picker_row_activity_circle = 0x7f080089;
	public static final int com_facebook_picker_title = 0x7f08008a;
	public static final int com_facebook_picker_title_bar = 0x7f08008b;
	public static final int com_facebook_picker_title_bar_stub = 0x7f08008c;
	public static final int com_facebook_picker_top_bar = 0x7f08008d;
	public static final int com_facebook_placepickerfragment_search_box_stub = 0x7f08008e;
	public static final int com_facebook_usersettingsfragment_login_button = 0x7f08008f;
	public static final int com_facebook_usersettingsfragment_logo_image = 0x7f080090;
	public static final int com_facebook_usersettingsfragment_profile_name = 0x7f080091;
	public static final int confirm_button = 0x7f080092;
	public static final int container = 0x7f080093;
	public static final int content = 0x7f080094;
	public static final int contentPanel = 0x7f080095;
	public static final int contiguous = 0x7f080096;
	public static final int coordinator = 0x7f080097;
	public static final int cos = 0x7f080098;
	public static final int counterclockwise = 0x7f080099;
	public static final int custom = 0x7f08009a;
	public static final int customPanel = 0x7f08009b;
	public static final int cut = 0x7f08009c;
	public static final int dark = 0x7f08009d;
	public static final int date_picker_actions = 0x7f08009e;
	public static final int decelerate = 0x7f08009f;
	public static final int decelerateAndComplete = 0x7f0800a0;
	public static final int decor_content_parent = 0x7f0800a1;
	public static final int default_activity_button = 0x7f0800a2;
	public static final int deltaRelative = 0x7f0800a3;
	public static final int dependency_ordering = 0x7f0800a4;
	public static final int design_bottom_sheet = 0x7f0800a5;
	public static final int design_menu_item_action_area = 0x7f0800a6;
	public static final int design_menu_item_action_area_stub = 0x7f0800a7;
	public static final int design_menu_item_text = 0x7f0800a8;
	public static final int design_navigation_view = 0x7f0800a9;
	public static final int dialog_button = 0x7f0800aa;
	public static final int dialog_closebutton = 0x7f0800ab;
	public static final int dialog_message = 0x7f0800ac;
	public static final int dimensions = 0x7f0800ad;
	public static final int direct = 0x7f0800ae;
	public static final int disableHome = 0x7f0800af;
	public static final int disablePostScroll = 0x7f0800b0;
	public static final int disableScroll = 0x7f0800b1;
	public static final int disjoint = 0x7f0800b2;
	public static final int dragDown = 0x7f0800b3;
	public static final int dragEnd = 0x7f0800b4;
	public static final int dragLeft = 0x7f0800b5;
	public static final int dragRight = 0x7f0800b6;
	public static final int dragStart = 0x7f0800b7;
	public static final int dragUp = 0x7f0800b8;
	public static final int dropdown_menu = 0x7f0800b9;
	public static final int easeIn = 0x7f0800ba;
	public static final int easeInOut = 0x7f0800bb;
	public static final int easeOut = 0x7f0800bc;
	public static final int edit_query = 0x7f0800bd;
	public static final int effect_view = 0x7f0800be;
	public static final int elastic = 0x7f0800bf;
	public static final int end = 0x7f0800c0;
	public static final int endToStart = 0x7f0800c1;
	public static final int end_padder = 0x7f0800c2;
	public static final int enterAlways = 0x7f0800c3;
	public static final int enterAlwaysCollapsed = 0x7f0800c4;
	public static final int exitUntilCollapsed = 0x7f0800c5;
	public static final int expand_activities_button = 0x7f0800c6;
	public static final int expanded_menu = 0x7f0800c7;
	public static final int fade = 0x7f0800c8;
	public static final int fill = 0x7f0800c9;
	public static final int fill_horizontal = 0x7f0800ca;
	public static final int fill_vertical = 0x7f0800cb;
	public static final int filled = 0x7f0800cc;
	public static final int fitToContents = 0x7f0800cd;
	public static final int fixed = 0x7f0800ce;
	public static final int flip = 0x7f0800cf;
	public static final int floating = 0x7f0800d0;
	public static final int forever = 0x7f0800d1;
	public static final int fragment_container_view_tag = 0x7f0800d2;
	public static final int fragment_history = 0x7f0800d3;
	public static final int fragment_mainmenu = 0x7f0800d4;
	public static final int fragment_menu_layout = 0x7f0800d5;
	public static final int fragment_option = 0x7f0800d6;
	public static final int fragment_rotationmenu = 0x7f0800d7;
	public static final int fragment_rotationmenu_layout = 0x7f0800d8;
	public static final int fragment_submenu = 0x7f0800d9;
	public static final int fragment_submenu_layout = 0x7f0800da;
	public static final int fragment_web = 0x7f0800db;
	public static final int free_jewel_button = 0x7f0800dc;
	public static final int game_browser = 0x7f0800dd;
	public static final int ghost_view = 0x7f0800de;
	public static final int ghost_view_holder = 0x7f0800df;
	public static final int glsurface = 0x7f0800e0;
	public static final int glsurfaceview = 0x7f0800e1;
	public static final int gone = 0x7f0800e2;
	public static final int graph = 0x7f0800e3;
	public static final int graph_wrap = 0x7f0800e4;
	public static final int group_divider = 0x7f0800e5;
	public static final int grouping = 0x7f0800e6;
	public static final int groups = 0x7f0800e7;
	public static final int guideline = 0x7f0800e8;
	public static final int header_title = 0x7f0800e9;
	public static final int hideable = 0x7f0800ea;
	public static final int hist_back = 0x7f0800eb;
	public static final int hist_body = 0x7f0800ec;
	public static final int hist_title = 0x7f0800ed;
	public static final int history_close = 0x7f0800ee;
	public static final int home = 0x7f0800ef;
	public static final int homeAsUp = 0x7f0800f0;
	public static final int honorRequest = 0x7f0800f1;
	public static final int icon = 0x7f0800f2;
	public static final int icon_group = 0x7f0800f3;
	public static final int icon_only = 0x7f0800f4;
	public static final int ifRoom = 0x7f0800f5;
	public static final int ignore = 0x7f0800f6;
	public static final int ignoreRequest = 0x7f0800f7;
	public static final int image = 0x7f0800f8;
	public static final int info = 0x7f0800f9;
	public static final int invisible = 0x7f0800fa;
	public static final int inward = 0x7f0800fb;
	public static final int italic = 0x7f0800fc;
	public static final int item_touch_helper_previous_elevation = 0x7f0800fd;
	public static final int jewel = 0x7f0800fe;
	public static final int jumpToEnd = 0x7f0800ff;
	public static final int jumpToStart = 0x7f080100;
	public static final int labeled = 0x7f080101;
	public static final int large = 0x7f080102;
	public static final int layout = 0x7f080103;
	public static final int left = 0x7f080104;
	public static final int leftToRight = 0x7f080105;
	public static final int light = 0x7f080106;
	/**
	 * line1 and line3 are adjacent (0x107, 0x108) because no name sorts between them. Their values
	 * differ by one even though the suffixes differ by two.
	 */
	public static final int line1 = 0x7f080107;
	public static final int line3 = 0x7f080108;
	public static final int linear = 0x7f080109;
	public static final int listMode = 0x7f08010a;
	public static final int list_item = 0x7f08010b;
	public static final int loading_image = 0x7f08010c;
	public static final int loading_view = 0x7f08010d;
	public static final int masked = 0x7f08010e;
	public static final int material_clock_display = 0x7f08010f;
	public static final int material_clock_face = 0x7f080110;
	public static final int material_clock_hand = 0x7f080111;
	public static final int material_clock_period_am_button = 0x7f080112;
	public static final int material_clock_period_pm_button = 0x7f080113;
	public static final int material_clock_period_toggle = 0x7f080114;
	public static final int material_hour_text_input = 0x7f080115;
	public static final int material_hour_tv = 0x7f080116;
	public static final int material_label = 0x7f080117;
	public static final int material_minute_text_input = 0x7f080118;
	public static final int material_minute_tv = 0x7f080119;
	public static final int material_textinput_timepicker = 0x7f08011a;
	public static final int material_timepicker_cancel_button = 0x7f08011b;
	public static final int material_timepicker_container = 0x7f08011c;
	public static final int material_timepicker_edit_text = 0x7f08011d;
	public static final int material_timepicker_mode_button = 0x7f08011e;
	public static final int material_timepicker_ok_button = 0x7f08011f;
	public static final int material_timepicker_view = 0x7f080120;
	public static final int material_value_index = 0x7f080121;
	public static final int media_actions = 0x7f080122;
	public static final int message = 0x7f080123;
	public static final int middle = 0x7f080124;
	public static final int mini = 0x7f080125;
	public static final int month_grid = 0x7f080126;
	public static final int month_navigation_bar = 0x7f080127;
	public static final int month_navigation_fragment_toggle = 0x7f080128;
	public static final int month_navigation_next = 0x7f080129;
	public static final int month_navigation_previous = 0x7f08012a;
	public static final int month_title = 0x7f08012b;
	public static final int motion_base = 0x7f08012c;
	public static final int movie_view = 0x7f08012d;
	public static final int mtrl_anchor_parent = 0x7f08012e;
	public static final int mtrl_calendar_day_selector_frame = 0x7f08012f;
	public static final int mtrl_calendar_days_of_week = 0x7f080130;
	public static final int mtrl_calendar_frame = 0x7f080131;
	public static final int mtrl_calendar_main_pane = 0x7f080132;
	public static final int mtrl_calendar_months = 0x7f080133;
	public static final int mtrl_calendar_selection_frame = 0x7f080134;
	public static final int mtrl_calendar_text_input_frame = 0x7f080135;
	public static final int mtrl_calendar_year_selector_frame = 0x7f080136;
	public static final int mtrl_card_checked_layer_id = 0x7f080137;
	public static final int mtrl_child_content_container = 0x7f080138;
	public static final int mtrl_internal_children_alpha_tag = 0x7f080139;
	public static final int mtrl_motion_snapshot_view = 0x7f08013a;
	public static final int mtrl_picker_fullscreen = 0x7f08013b;
	public static final int mtrl_picker_header = 0x7f08013c;
	public static final int mtrl_picker_header_selection_text = 0x7f08013d;
	public static final int mtrl_picker_header_title_and_selection = 0x7f08013e;
	public static final int mtrl_picker_header_toggle = 0x7f08013f;
	public static final int mtrl_picker_text_input_date = 0x7f080140;
	public static final int mtrl_picker_text_input_range_end = 0x7f080141;
	public static final int mtrl_picker_text_input_range_start = 0x7f080142;
	public static final int mtrl_picker_title_text = 0x7f080143;
	public static final int mtrl_view_tag_bottom_padding = 0x7f080144;
	public static final int multiply = 0x7f080145;
	/**
	 * The spelling nagative_button is part of the name; code must use exactly this field name. The
	 * value 0x7f080146 follows only from where that spelling sorts, directly after multiply.
	 */
	public static final int nagative_button = 0x7f080146;
	public static final int nav_controller_view_tag = 0x7f080147;
	public static final int nav_host_fragment_container = 0x7f080148;
	public static final int navigation_bar_item_icon_view = 0x7f080149;
	public static final int navigation_bar_item_labels_group = 0x7f08014a;
	public static final int navigation_bar_item_large_label_view = 0x7f08014b;
	public static final int navigation_bar_item_small_label_view = 0x7f08014c;
	public static final int navigation_header_container = 0x7f08014d;
	public static final int never = 0x7f08014e;
	public static final int noScroll = 0x7f08014f;
	public static final int none = 0x7f080150;
	public static final int normal = 0x7f080151;
	public static final int notice_date = 0x7f080152;
	public static final int notice_text = 0x7f080153;
	public static final int notification_background = 0x7f080154;
	public static final int notification_main_column = 0x7f080155;
	public static final int notification_main_column_container = 0x7f080156;
	public static final int off = 0x7f080157;
	public static final int on = 0x7f080158;
	public static final int option_ateamid_button = 0x7f080159;
	public static final int option_cache_button = 0x7f08015a;
	public static final int option_close = 0x7f08015b;
	public static final int option_contents = 0x7f08015c;
	public static final int option_fusion_off = 0x7f08015d;
	public static final int option_fusion_on = 0x7f08015e;
	public static final int option_hardware_acceleration_off = 0x7f08015f;
	public static final int option_hardware_acceleration_on = 0x7f080160;
	public static final int option_header = 0x7f080161;
	public static final int option_help_button = 0x7f080162;
	public static final int option_music_off = 0x7f080163;
	public static final int option_music_on = 0x7f080164;
	public static final int option_opening_off = 0x7f080165;
	public static final int option_opening_on = 0x7f080166;
	public static final int option_push_off = 0x7f080167;
	public static final int option_push_on = 0x7f080168;
	/**
	 * The option_radiogroup_* names sort together after option_push_on, not next to the
	 * option_*_on/off pairs they share a word with. Their IDs are therefore not adjacent to those
	 * pairs. Do not derive one from another by offset.
	 */
	public static final int option_radiogroup_fusion = 0x7f080169;
	public static final int option_radiogroup_hardware_acceleration = 0x7f08016a;
	public static final int option_radiogroup_music = 0x7f08016b;
	public static final int option_radiogroup_opening = 0x7f08016c;
	public static final int option_radiogroup_push = 0x7f08016d;
	public static final int option_radiogroup_se = 0x7f08016e;
	public static final int option_radiogroup_summon = 0x7f08016f;
	public static final int option_se_off = 0x7f080170;
	public static final int option_se_on = 0x7f080171;
	public static final int option_staff_button = 0x7f080172;
	public static final int option_summon_off = 0x7f080173;
	public static final int option_summon_on = 0x7f080174;
	public static final int option_wallpaper = 0x7f080175;
	public static final int outline = 0x7f080176;
	public static final int outward = 0x7f080177;
	public static final int packed = 0x7f080178;
	public static final int parallax = 0x7f080179;
	public static final int parent = 0x7f08017a;
	public static final int parentPanel = 0x7f08017b;
	public static final int parentRelative = 0x7f08017c;
	public static final int parent_matrix = 0x7f08017d;
	public static final int password_toggle = 0x7f08017e;
	public static final int path = 0x7f08017f;
	public static final int pathRelative = 0x7f080180;
	public static final int peekHeight = 0x7f080181;
	public static final int percent = 0x7f080182;
	public static final int picker_subtitle = 0x7f080183;
	public static final int pin = 0x7f080184;
	public static final int position = 0x7f080185;
	public static final int positive_button = 0x7f080186;
	public static final int postLayout = 0x7f080187;
	public static final int progress_circular = 0x7f080188;
	public static final int progress_horizontal = 0x7f080189;
	public static final int purchase_button = 0x7f08018a;
	public static final int purchase_close = 0x7f08018b;
	public static final int purchase_detail = 0x7f08018c;
	public static final int purchase_display_law = 0x7f08018d;
	public static final int purchase_hot = 0x7f08018e;
	public static final int purchase_item_name = 0x7f08018f;
	public static final int purchase_item_name_after = 0x7f080190;
	public static final int purchase_item_name_before = 0x7f080191;
	public static final int purchase_list = 0x7f080192;
	public static final int purchase_notice = 0x7f080193;
	public static final int purchase_notice_message = 0x7f080194;
	public static final int purchase_title = 0x7f080195;
	public static final int radio = 0x7f080196;
	public static final int ratio = 0x7f080197;
	public static final int rectangles = 0x7f080198;
	public static final int reverseSawtooth = 0x7f080199;
	public static final int right = 0x7f08019a;
	public static final int rightToLeft = 0x7f08019b;
	public static final int right_icon = 0x7f08019c;
	public static final int right_side = 0x7f08019d;
	public static final int rounded = 0x7f08019e;
	public static final int row_index_key = 0x7f08019f;
	public static final int save_non_transition_alpha = 0x7f0801a0;
	public static final int save_overlay_view = 0x7f0801a1;
	public static final int sawtooth = 0x7f0801a2;
	public static final int scale = 0x7f0801a3;
	public static final int screen = 0x7f0801a4;
	public static final int scroll = 0x7f0801a5;
	public static final int scrollIndicatorDown = 0x7f0801a6;
	public static final int scrollIndicatorUp = 0x7f0801a7;
	public static final int scrollView = 0x7f0801a8;
	public static final int scrollable = 0x7f0801a9;
	public static final int search_badge = 0x7f0801aa;
	public static final int search_bar = 0x7f0801ab;
	public static final int search_box = 0x7f0801ac;
	public static final int search_button = 0x7f0801ad;
	public static final int search_close_btn = 0x7f0801ae;
	public static final int search_edit_frame = 0x7f0801af;
	public static final int search_go_btn = 0x7f0801b0;
	public static final int search_mag_icon = 0x7f0801b1;
	public static final int search_plate = 0x7f0801b2;
	public static final int search_src_text = 0x7f0801b3;
	public static final int search_voice_btn = 0x7f0801b4;
	public static final int select_dialog_listview = 0x7f0801b5;
	public static final int selected = 0x7f0801b6;
	public static final int selection_type = 0x7f0801b7;
	public static final int shortcut = 0x7f0801b8;
	public static final int showCustom = 0x7f0801b9;
	public static final int showHome = 0x7f0801ba;
	public static final int showTitle = 0x7f0801bb;
	public static final int sin = 0x7f0801bc;
	public static final int skipCollapsed = 0x7f0801bd;
	public static final int slide = 0x7f0801be;
	public static final int small = 0x7f0801bf;
	public static final int snackbar_action = 0x7f0801c0;
	public static final int snackbar_text = 0x7f0801c1;
	public static final int snap = 0x7f0801c2;
	public static final int snapMargins = 0x7f0801c3;
	public static final int spacer = 0x7f0801c4;
	public static final int special_effects_controller_view_tag = 0x7f0801c5;
	public static final int spline = 0x7f0801c6;
	public static final int split_action_bar = 0x7f0801c7;
	public static final int spread = 0x7f0801c8;
	public static final int spread_inside = 0x7f0801c9;
	public static final int square = 0x7f0801ca;
	public static final int src_atop = 0x7f0801cb;
	public static final int src_in = 0x7f0801cc;
	public static final int src_over = 0x7f0801cd;
	public static final int standard = 0x7f0801ce;
	public static final int start = 0x7f0801cf;
	public static final int startHorizontal = 0x7f0801d0;
	public static final int startToEnd = 0x7f0801d1;
	public static final int startVertical = 0x7f0801d2;
	public static final int staticLayout = 0x7f0801d3;
	public static final int staticPostLayout = 0x7f0801d4;
	public static final int status_bar_latest_event_content = 0x7f0801d5;
	public static final int stop = 0x7f0801d6;
	public static final int stretch = 0x7f0801d7;
	public static final int submenuarrow = 0x7f0801d8;
	public static final int submit_area = 0x7f0801d9;
	public static final int tabMode = 0x7f0801da;
	public static final int tag_accessibility_actions = 0x7f0801db;
	public static final int tag_accessibility_clickable_spans = 0x7f0801dc;
	public static final int tag_accessibility_heading = 0x7f0801dd;
	public static final int tag_accessibility_pane_title = 0x7f0801de;
	public static final int tag_on_apply_window_listener = 0x7f0801df;
	public static final int tag_on_receive_content_listener = 0x7f0801e0;
	public static final int tag_on_receive_content_mime_types = 0x7f0801e1;
	public static final int tag_screen_reader_focusable = 0x7f0801e2;
	public static final int tag_state_description = 0x7f0801e3;
	public static final int tag_transition_group = 0x7f0801e4;
	public static final int tag_unhandled_key_event_manager = 0x7f0801e5;
	public static final int tag_unhandled_key_listeners = 0x7f0801e6;
	public static final int tag_window_insets_animation_callback = 0x7f0801e7;
	public static final int test_checkbox_android_button_tint = 0x7f0801e8;
	public static final int test_checkbox_app_button_tint = 0x7f0801e9;
	public static final int test_radiobutton_android_button_tint = 0x7f0801ea;
	public static final int test_radiobutton_app_button_tint = 0x7f0801eb;
	public static final int text = 0x7f0801ec;
	public static final int text2 = 0x7f0801ed;
	public static final int textEnd = 0x7f0801ee;
	public static final int textSpacerNoButtons = 0x7f0801ef;
	public static final int textSpacerNoTitle = 0x7f0801f0;
	public static final int textStart = 0x7f0801f1;
	public static final int textTop = 0x7f0801f2;
	public static final int text_input_end_icon = 0x7f0801f3;
	public static final int text_input_error_icon = 0x7f0801f4;
	public static final int text_input_start_icon = 0x7f0801f5;
	public static final int textinput_counter = 0x7f0801f6;
	public static final int textinput_error = 0x7f0801f7;
	public static final int textinput_helper_text = 0x7f0801f8;
	public static final int textinput_placeholder = 0x7f0801f9;
	public static final int textinput_prefix_text = 0x7f0801fa;
	public static final int textinput_suffix_text = 0x7f0801fb;
	public static final int time = 0x7f0801fc;
	public static final int tips_image = 0x7f0801fd;
	public static final int tips_text = 0x7f0801fe;
	public static final int title = 0x7f0801ff;
	public static final int titleDividerNoCustom = 0x7f080200;
	public static final int title_image = 0x7f080201;
	public static final int title_template = 0x7f080202;
	public static final int toast_message = 0x7f080203;
	public static final int toggle = 0x7f080204;
	public static final int top = 0x7f080205;
	public static final int topPanel = 0x7f080206;
	public static final int touch_outside = 0x7f080207;
	public static final int transitionToEnd = 0x7f080208;
	public static final int transitionToStart = 0x7f080209;
	public static final int transition_current_scene = 0x7f08020a;
	public static final int transition_layout_save = 0x7f08020b;
	public static final int transition_position = 0x7f08020c;
	public static final int transition_scene_layoutid_cache = 0x7f08020d;
	public static final int transition_transform = 0x7f08020e;
	public static final int triangle = 0x7f08020f;
	public static final int unchecked = 0x7f080210;
	public static final int uniform = 0x7f080211;
	public static final int unlabeled = 0x7f080212;
	public static final int up = 0x7f080213;
	public static final int useLogo = 0x7f080214;
	public static final int view_offset_helper = 0x7f080215;
	public static final int view_tree_lifecycle_owner = 0x7f080216;
	public static final int view_tree_on_back_pressed_dispatcher_owner = 0x7f080217;
	public static final int view_tree_saved_state_registry_owner = 0x7f080218;
	public static final int view_tree_view_model_store_owner = 0x7f080219;
	public static final int visible = 0x7f08021a;
	public static final int visible_removing_fragment_view_tag = 0x7f08021b;
	public static final int wide = 0x7f08021c;
	public static final int withText = 0x7f08021d;
	public static final int withinBounds = 0x7f08021e;
	public static final int wrap = 0x7f08021f;
	public static final int wrap_content = 0x7f080220;
	/**
	 * This is the highest entry, 0x221. Any name that sorts after zero_corner_chip would take
	 * 0x7f080222. A name sorting earlier would instead move this value up by one.
	 */
	public static final int zero_corner_chip = 0x7f080221;
}
