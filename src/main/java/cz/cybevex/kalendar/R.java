package cz.cybevex.kalendar;

public final class R {
  private R() {}

  public static final class id {
    private id() {}
    public static int alarm_label = 2131296344;
    public static int alarm_title = 2131296348;
    public static int alarm_body = 2131296343;
    public static int alarm_stop = 2131296347;
    public static int alarm_snooze_5 = 2131296346;
    public static int alarm_snooze_10 = 2131296345;
    public static int btn_new = 2131296385;
    public static int btn_settings = 2131296386;
    public static int list_item_root = 2131296574;
    public static int item_indicator = 2131296553;
    public static int item_reminder_bell = 2131296554;
    public static int item_time = 2131296555;
    public static int item_title = 2131296556;
    public static int item_conflict = 2131296552;
    public static int widget_root = 2131296888;
    public static int widget_title = 2131296889;
    public static int widget_bg = 2131296887;
    public static int empty_view = 2131296483;
    public static int empty_date = 2131296480;
    public static int empty_next = 2131296482;
    public static int empty_detail = 2131296481;
    public static int items_list = 2131296558;
    public static int show_past = 2131296758;
    public static int strike_past = 2131296790;
    public static int strike_past_hint = 2131296791;
    public static int display_mode_section = 2131296461;
    public static int display_mode_grid = 2131296460;
    public static int mode_today = 2131296609;
    public static int mode_upcoming = 2131296610;
    public static int mode_events = 2131296606;
    public static int mode_tasks = 2131296608;
    public static int upcoming_days_section = 2131296869;
    public static int upcoming_days_group = 2131296868;
    public static int upcoming_days_7 = 2131296867;
    public static int upcoming_days_14 = 2131296865;
    public static int upcoming_days_30 = 2131296866;
    public static int mode_label = 2131296607;
    public static int bg_color_input = 2131296378;
    public static int color_preview = 2131296419;
    public static int text_color_input = 2131296822;
    public static int text_color_preview = 2131296824;
    public static int opacity_label = 2131296664;
    public static int opacity_seek = 2131296665;
    public static int font_size_label = 2131296514;
    public static int font_size_seek = 2131296515;
    public static int label_spinner = 2131296561;
    public static int color_white = 2131296422;
    public static int color_slate = 2131296421;
    public static int color_cream = 2131296414;
    public static int color_lavender = 2131296417;
    public static int color_rose = 2131296420;
    public static int color_mint = 2131296418;
    public static int color_blue = 2131296413;
    public static int color_amber = 2131296412;
    public static int color_indigo = 2131296416;
    public static int color_dark = 2131296415;
    public static int text_color_white = 2131296829;
    public static int text_color_slate = 2131296827;
    public static int text_color_dark = 2131296818;
    public static int text_color_gray = 2131296819;
    public static int text_color_rose = 2131296826;
    public static int text_color_green = 2131296820;
    public static int text_color_indigo = 2131296821;
    public static int text_color_orange = 2131296823;
    public static int text_color_teal = 2131296828;
    public static int text_color_purple = 2131296825;
    public static int save_config = 2131296728;
  }

  public static final class color {
    private color() {}
    public static int colorPrimary = 2131099698;
    public static int colorPrimaryDark = 2131099699;
    public static int notification_icon_color = 2131100587;
    public static int iconBackground = 2131099759;
    public static int splashscreen_background = 2131100603;
    public static int widget_config_control = 2131100612;
  }

  public static final class drawable {
    private drawable() {}
    public static int assets_logo = 2131230839;
    public static int notification_icon = 2131230971;
    public static int splashscreen_logo = 2131230984;
    public static int ic_launcher_background = 2131230891;
    public static int widget_background = 2131230988;
    public static int widget_settings = 2131230995;
    public static int widget_indicator_shape = 2131230994;
    public static int widget_ic_add = 2131230991;
    public static int widget_ic_bell = 2131230993;
    public static int widget_ic_alarm = 2131230992;
    public static int widget_config_input_bg = 2131230990;
    public static int widget_color_preview_shape = 2131230989;
    public static int rn_edit_text_material = 2131230982;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131230962;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131230963;
  }

  public static final class layout {
    private layout() {}
    public static int activity_alarm = 2131492892;
    public static int widget_config = 2131492992;
    public static int widget_layout = 2131492993;
    public static int widget_layout_compact = 2131492994;
    public static int widget_layout_halo_dark = 2131492997;
    public static int widget_layout_compact_halo_dark = 2131492995;
    public static int widget_layout_halo_light = 2131492998;
    public static int widget_layout_compact_halo_light = 2131492996;
    public static int widget_list_item = 2131492999;
    public static int widget_list_item_compact = 2131493000;
    public static int widget_list_item_halo_dark = 2131493003;
    public static int widget_list_item_compact_halo_dark = 2131493001;
    public static int widget_list_item_halo_light = 2131493004;
    public static int widget_list_item_compact_halo_light = 2131493002;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623938;
    public static int ic_launcher_foreground = 2131623937;
  }

  public static final class raw {
    private raw() {}
    public static int keep = 2131755009;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131755010;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131755011;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131755012;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131755013;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131755014;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131755015;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131755016;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131755017;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131755018;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131755019;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131755020;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131755021;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131755022;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131755023;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131755024;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131755025;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131755026;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131755027;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131755028;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131820589;
    public static int alarm_channel_name = 2131820572;
    public static int alarm_channel_desc = 2131820571;
    public static int alarm_missed_channel_name = 2131820576;
    public static int alarm_missed_channel_desc = 2131820575;
    public static int alarm_missed_title = 2131820577;
    public static int alarm_missed_today = 2131820578;
    public static int alarm_missed_yesterday = 2131820579;
    public static int alarm_quiet_channel_name = 2131820581;
    public static int alarm_quiet_channel_desc = 2131820580;
    public static int alarm_quiet_text = 2131820582;
    public static int alarm_default_title = 2131820573;
    public static int alarm_label = 2131820574;
    public static int alarm_snooze_5 = 2131820584;
    public static int alarm_snooze_10 = 2131820583;
    public static int alarm_stop = 2131820585;
    public static int alarm_tap_to_stop = 2131820586;
    public static int widget_title = 2131820892;
    public static int widget_bg_color = 2131820852;
    public static int widget_text_color = 2131820891;
    public static int widget_custom_hex = 2131820857;
    public static int widget_opacity = 2131820882;
    public static int widget_font_size = 2131820866;
    public static int widget_show_past = 2131820888;
    public static int widget_strike_past = 2131820889;
    public static int widget_strike_past_hint = 2131820890;
    public static int widget_label_full = 2131820874;
    public static int widget_label_compact = 2131820873;
    public static int widget_items_count = 2131820872;
    public static int widget_upcoming_days = 2131820898;
    public static int widget_days_7 = 2131820860;
    public static int widget_days_14 = 2131820858;
    public static int widget_days_30 = 2131820859;
    public static int widget_mode_label = 2131820876;
    public static int widget_mode_today = 2131820878;
    public static int widget_mode_upcoming = 2131820879;
    public static int widget_mode_events = 2131820875;
    public static int widget_mode_tasks = 2131820877;
    public static int widget_settings_cd = 2131820887;
    public static int widget_conflict_same_with = 2131820855;
    public static int widget_conflict_same_with_more = 2131820856;
    public static int widget_all_day_prefix = 2131820851;
    public static int widget_tomorrow = 2131820896;
    public static int widget_in_minutes = 2131820869;
    public static int widget_in_hours = 2131820868;
    public static int widget_in_moment = 2131820870;
    public static int widget_today_dated = 2131820895;
    public static int widget_title_count = 2131820893;
    public static int widget_title_with_mode = 2131820894;
    public static int widget_empty_label = 2131820862;
    public static int widget_empty_upcoming = 2131820865;
    public static int widget_empty_today = 2131820864;
    public static int widget_empty_events = 2131820861;
    public static int widget_empty_tasks = 2131820863;
    public static int widget_free_day = 2131820867;
    public static int widget_ongoing = 2131820881;
    public static int widget_untitled = 2131820897;
    public static int widget_nameday_line = 2131820880;
    public static int widget_config_title = 2131820854;
    public static int widget_config_show = 2131820853;
    public static int widget_save = 2131820886;
    public static int widget_pick_color_title = 2131820885;
    public static int widget_pick_color_ok = 2131820884;
    public static int widget_pick_color_cancel = 2131820883;
    public static int widget_invalid_color = 2131820871;
    public static int gcm_defaultSenderId = 2131820688;
    public static int google_api_key = 2131820692;
    public static int google_app_id = 2131820693;
    public static int google_crash_reporting_api_key = 2131820694;
    public static int google_storage_bucket = 2131820695;
    public static int project_id = 2131820819;
    public static int expo_splash_screen_resize_mode = 2131820669;
    public static int expo_splash_screen_status_bar_translucent = 2131820670;
    public static int expo_system_ui_user_interface_style = 2131820671;
    public static int react_native_dev_server_ip = 2131820821;
  }

  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port = 2131361862;
  }

  public static final class style {
    private style() {}
    public static int Theme_App_SplashScreen = 2131886696;
    public static int Theme_Widget_Transparent = 2131886812;
    public static int Theme_WidgetConfig = 2131886813;
    public static int Theme_Alarm = 2131886695;
    public static int WidgetConfigRadio = 2131887354;
    public static int WidgetConfigCheck = 2131887353;
    public static int AppTheme = 2131886094;
    public static int AppAlertDialog = 2131886093;
    public static int ResetEditText = 2131886424;
    public static int KalendarWidgetHaloDark = 2131886381;
    public static int KalendarWidgetHaloLight = 2131886382;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules = 2132017152;
    public static int data_extraction_rules = 2132017153;
    public static int widget_info = 2132017162;
    public static int widget_info_compact = 2132017163;
  }
}
