package com.telvadex.kidtvlock;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int black = 0x7f050021;
    public static int white = 0x7f0500ca;

    public static int tv_background = 0x7f0500b1;
    public static int tv_background_lowest = 0x7f0500b2;
    public static int tv_surface = 0x7f0500c2;
    public static int tv_surface_low = 0x7f0500c5;
    public static int tv_surface_high = 0x7f0500c3;
    public static int tv_surface_highest = 0x7f0500c4;
    public static int tv_primary = 0x7f0500ba;
    public static int tv_on_primary = 0x7f0500b7;
    public static int tv_primary_container = 0x7f0500bb;
    public static int tv_text_primary = 0x7f0500c6;
    public static int tv_text_secondary = 0x7f0500c7;
    public static int tv_outline = 0x7f0500b9;
    public static int tv_border_soft = 0x7f0500b3;
    public static int tv_success = 0x7f0500c0;
    public static int tv_warning = 0x7f0500c9;
    public static int tv_success_container = 0x7f0500c1;
    public static int tv_on_success_container = 0x7f0500b8;
    public static int tv_accent_glow = 0x7f0500ad;
    public static int tv_accent_glow_soft = 0x7f0500ae;
    public static int tv_scrim_strong = 0x7f0500bc;
    public static int tv_scrim_vignette = 0x7f0500bd;
    public static int tv_stage_center = 0x7f0500be;
    public static int tv_stage_mid = 0x7f0500bf;
    public static int tv_focus_ring = 0x7f0500b6;
    public static int tv_error = 0x7f0500b5;

    public static int hint_gray = 0x7f050037;
    public static int hint_gray_dark = 0x7f050038;
    public static int error_red = 0x7f050032;

    public static int palette_ink_900 = 0x7f05008a;
    public static int palette_ink_800 = 0x7f050089;
    public static int palette_ink_700 = 0x7f050087;
    public static int palette_ink_700hi = 0x7f050088;
    public static int palette_accent = 0x7f05007d;
    public static int palette_accent_hover = 0x7f050082;
    public static int palette_accent_pressed = 0x7f050083;
    public static int palette_accent_a15 = 0x7f05007f;
    public static int palette_accent_a12 = 0x7f05007e;
    public static int palette_accent_a35 = 0x7f050080;
    public static int palette_accent_a45 = 0x7f050081;
    public static int palette_line = 0x7f05008b;
    public static int palette_line_soft = 0x7f05008c;
    public static int palette_white = 0x7f050095;
    public static int palette_white_hi = 0x7f050096;
    public static int palette_silver = 0x7f05008f;
    public static int palette_silver_hi = 0x7f050090;
    public static int palette_warn = 0x7f050094;
    public static int palette_danger = 0x7f050086;
    public static int tv_choice_button_text = 0x7f0500b4;
    public static int tv_toast_background = 0x7f0500c8;
    public static int palette_scrim_55 = 0x7f05008e;
    public static int palette_scrim_30 = 0x7f05008d;
    public static int palette_stage_ctr = 0x7f050091;
    public static int palette_stage_mid = 0x7f050093;
    public static int palette_stage_edg = 0x7f050092;
    public static int palette_black = 0x7f050084;
    public static int palette_black_a60 = 0x7f050085;
    public static int tv_accent_hover = 0x7f0500af;
    public static int tv_accent_pressed = 0x7f0500b0;
  }

  public static final class dimen {
    private dimen() {
    }

    public static int real_launcher_screen_padding_horizontal = 0x7f060173;
    public static int real_launcher_screen_padding_vertical = 0x7f060174;
    public static int real_launcher_content_width = 0x7f060168;
    public static int real_launcher_panel_padding_horizontal = 0x7f060171;
    public static int real_launcher_panel_padding_vertical = 0x7f060172;
    public static int real_launcher_panel_margin_bottom = 0x7f060170;
    public static int real_launcher_title_margin_bottom = 0x7f060175;
    public static int real_launcher_description_margin_bottom = 0x7f060169;
    public static int real_launcher_options_padding_horizontal = 0x7f06016f;
    public static int real_launcher_option_height = 0x7f06016c;
    public static int real_launcher_option_padding_horizontal = 0x7f06016d;
    public static int real_launcher_title_text_size = 0x7f060176;
    public static int real_launcher_description_text_size = 0x7f06016a;
    public static int real_launcher_option_text_size = 0x7f06016e;
    public static int real_launcher_option_gap = 0x7f06016b;
    public static int settings_screen_padding_horizontal = 0x7f060181;
    public static int settings_screen_padding_vertical = 0x7f060182;
    public static int settings_panel_padding_horizontal = 0x7f06017f;
    public static int settings_panel_padding_vertical = 0x7f060180;
    public static int settings_title_margin_bottom = 0x7f060186;
    public static int settings_description_margin_bottom = 0x7f06017a;
    public static int settings_title_text_size = 0x7f060187;
    public static int settings_description_text_size = 0x7f06017b;
    public static int settings_text_line_spacing = 0x7f060185;
    public static int settings_button_height = 0x7f060177;
    public static int settings_button_padding_horizontal = 0x7f060178;
    public static int settings_button_text_size = 0x7f060179;
    public static int settings_footer_text_size = 0x7f06017d;
    public static int settings_footer_margin_top = 0x7f06017c;
    public static int settings_open_button_min_width = 0x7f06017e;
    public static int tv_dot_size = 0x7f060196;
    public static int tv_dot_gap = 0x7f060195;
    public static int tv_dot_arrow_text_size = 0x7f060194;
    public static int settings_setup_hint_text_size = 0x7f060184;
    public static int settings_setup_hint_margin_top = 0x7f060183;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int app_banner = 0x7f07004f;
    public static int tv_screen_background = 0x7f0700b9;
    public static int ic_success = 0x7f07006e;
    public static int tv_primary_button_background = 0x7f0700b8;
    public static int tv_secondary_button_background = 0x7f0700ba;
    public static int tv_success_badge_background = 0x7f0700bb;
    public static int tv_toast_background = 0x7f0700bd;
    public static int tv_keycap_background = 0x7f0700b6;
    public static int tv_choice_button_background = 0x7f0700b3;
    public static int btn_confirm_background = 0x7f070058;
    public static int real_launcher_option_background = 0x7f0700af;
    public static int ic_custom_logo = 0x7f07006a;
    public static int ic_launcher_background = 0x7f07006b;
    public static int ic_launcher_background_white = 0x7f07006c;
    public static int ic_launcher_foreground = 0x7f07006d;
    public static int arrow_down = 0x7f070050;
    public static int arrow_left = 0x7f070051;
    public static int arrow_right = 0x7f070052;
    public static int arrow_up = 0x7f070053;
    public static int divider_vertical_gradient = 0x7f07005d;
    public static int dot_cursor = 0x7f07005e;
    public static int dot_empty = 0x7f07005f;
    public static int dot_empty_dark = 0x7f070060;
    public static int dot_filled = 0x7f070061;
    public static int dot_filled_dark = 0x7f070062;
    public static int i_custom_banner = 0x7f070063;
    public static int ic_transparent = 0x7f07006f;
    public static int tv_help_button_background = 0x7f0700b4;
    public static int tv_help_qr_card_background = 0x7f0700b5;
    public static int tv_launcher_banner = 0x7f0700b7;
    public static int tv_surface_panel = 0x7f0700bc;
  }

  public static final class id {
    private id() {
    }

    public static int instruction_text = 0x7f0900ec;
    public static int title_text = 0x7f090191;
    public static int hint_text = 0x7f0900de;
    public static int status_text = 0x7f090171;
    public static int version_text = 0x7f0901a5;
    public static int open_settings_button = 0x7f090133;
    public static int dots_container = 0x7f09009f;
    public static int btn_password_unlock = 0x7f09006c;
    public static int settings_panel = 0x7f090163;
    public static int btn_confirm_real_launcher = 0x7f090069;
    public static int btn_watch_now = 0x7f090070;
    public static int btn_accessibility_settings = 0x7f090064;
    public static int btn_advanced_settings = 0x7f090066;
    public static int btn_update_primary = 0x7f09006f;
    public static int btn_update_later = 0x7f09006e;
    public static int btn_confirm = 0x7f090068;
    public static int root_layout = 0x7f09014a;
    public static int fragment_container = 0x7f0900b0;
    public static int auto_start_description = 0x7f09004f;
    public static int real_launcher_description = 0x7f090141;
    public static int real_launcher_empty_text = 0x7f090142;
    public static int real_launcher_options_container = 0x7f090143;
    public static int real_launcher_panel = 0x7f090144;
    public static int real_launcher_title = 0x7f090145;
    public static int success_badge = 0x7f090174;
    public static int success_description = 0x7f090175;
    public static int success_icon = 0x7f090176;
    public static int success_text = 0x7f090177;
    public static int toast_text = 0x7f090192;
    public static int update_eyebrow = 0x7f09019e;
    public static int update_title = 0x7f0901a3;
    public static int update_subtitle = 0x7f0901a2;
    public static int update_prompt_content = 0x7f0901a1;
    public static int update_notes_label = 0x7f0901a0;
    public static int update_notes = 0x7f09019f;
    public static int update_download_progress_title = 0x7f09019d;
    public static int update_download_progress_text = 0x7f09019c;
    public static int update_download_progress_bar = 0x7f09019b;
    public static int guide_accessibility_cell = 0x7f0900b9;
    public static int guide_accessibility_tip = 0x7f0900ba;
    public static int guide_button_group = 0x7f0900bb;
    public static int guide_desc = 0x7f0900bc;
    public static int guide_help_title = 0x7f0900c2;
    public static int guide_help_tip = 0x7f0900c1;
    public static int guide_help_qr_image = 0x7f0900c0;
    public static int guide_help_qr_content = 0x7f0900bf;
    public static int guide_help_qr_card = 0x7f0900be;
    public static int guide_help_overlay = 0x7f0900bd;
    public static int advanced_settings_qr_card = 0x7f090047;
    public static int advanced_settings_title = 0x7f09004a;
    public static int advanced_settings_tip = 0x7f090049;
    public static int advanced_settings_qr_image = 0x7f090048;
    public static int advanced_settings_overlay = 0x7f090046;
    public static int btn_release_uninstall_protection = 0x7f09006d;
    public static int btn_action = 0x7f090065;
    public static int btn_advanced_settings_close = 0x7f090067;
    public static int btn_guide_help = 0x7f09006a;
    public static int btn_guide_help_close = 0x7f09006b;
    public static int guide_hint_text = 0x7f0900c3;
    public static int guide_qr_image = 0x7f0900c4;
    public static int guide_qr_tip = 0x7f0900c5;
    public static int guide_qr_title_text = 0x7f0900c6;
    public static int guide_secondary_row = 0x7f0900c7;
    public static int guide_text = 0x7f0900c8;
    public static int setup_hint_text = 0x7f090164;
  }

  public static final class string {
    private string() {
    }

    public static int settings_title = 0x7f100097;
    public static int wake_unlock_choice_title = 0x7f1000b4;
    public static int wake_unlock_choice_tip = 0x7f1000b3;
    public static int password_unlock = 0x7f100086;
    public static int watch_now = 0x7f1000b5;
    public static int set_password = 0x7f100096;
    public static int accessibility_open_settings = 0x7f10001f;
    public static int advanced_settings_button = 0x7f100023;
    public static int guide_change_password = 0x7f10004d;
    public static int btn_ok = 0x7f10002e;
    public static int confirm_new_password = 0x7f100036;
    public static int current_password_wrong = 0x7f100038;
    public static int enter_new_password = 0x7f100047;
    public static int guide_btn_change = 0x7f10004a;
    public static int guide_btn_setup = 0x7f10004b;
    public static int enter_current_password = 0x7f100046;
    public static int guide_setup_password = 0x7f100059;
    public static int use_direction_keys = 0x7f1000b2;
    public static int switch_to_permanent_password_hint = 0x7f10009a;
    public static int switch_to_temporary_password_hint = 0x7f10009b;
    public static int guide_change_desc = 0x7f10004c;
    public static int guide_setup_desc = 0x7f100058;
    public static int default_home_setup_button = 0x7f10003c;
    public static int default_home_setup_description = 0x7f10003d;
    public static int default_home_setup_title = 0x7f10003e;
    public static int default_home_settings_unavailable = 0x7f10003b;
    public static int original_launcher_unavailable = 0x7f100082;
    public static int real_launcher_empty = 0x7f10008a;
    public static int real_launcher_option_current_default = 0x7f10008b;
    public static int real_launcher_select_description = 0x7f10008c;
    public static int real_launcher_select_title = 0x7f10008d;
    public static int auto_start_open_settings = 0x7f10002a;
    public static int auto_start_setup_title = 0x7f10002d;
    public static int auto_start_settings_description = 0x7f10002b;
    public static int auto_start_settings_unavailable = 0x7f10002c;
    public static int direction_key_guide_hint = 0x7f100041;
    public static int guide_version_format = 0x7f10005a;
    public static int release_uninstall_protection_button = 0x7f10008e;
    public static int release_uninstall_protection_cancel = 0x7f10008f;
    public static int release_uninstall_protection_confirm = 0x7f100090;
    public static int release_uninstall_protection_failed = 0x7f100091;
    public static int release_uninstall_protection_message = 0x7f100092;
    public static int release_uninstall_protection_success = 0x7f100093;
    public static int release_uninstall_protection_title = 0x7f100094;
    public static int timed_unlock_reminder_minutes = 0x7f1000a0;
    public static int timed_unlock_remaining_minutes = 0x7f10009e;
    public static int timed_unlock_remaining_under_one_minute = 0x7f10009f;
    public static int timed_unlock_reminder_one_minute = 0x7f1000a1;
    public static int watch_time_break_required = 0x7f1000b6;
    public static int update_dialog_confirm = 0x7f1000a2;
    public static int update_dialog_eyebrow = 0x7f1000a3;
    public static int update_dialog_later = 0x7f1000a4;
    public static int update_dialog_subtitle = 0x7f1000a5;
    public static int update_dialog_title = 0x7f1000a6;
    public static int update_download_progress_title = 0x7f1000ab;
    public static int update_release_notes_label = 0x7f1000b1;
    public static int accessibility_enable_guide_cancel = 0x7f10001b;
    public static int accessibility_enable_guide_confirm = 0x7f10001c;
    public static int accessibility_enable_guide_message = 0x7f10001d;
    public static int accessibility_enable_guide_title = 0x7f10001e;
    public static int accessibility_open_settings_tip = 0x7f100020;
    public static int accessibility_service_description = 0x7f100021;
    public static int accessibility_settings_unavailable = 0x7f100022;
    public static int advanced_settings_lan_tip = 0x7f100024;
    public static int advanced_settings_qr_content_description = 0x7f100025;
    public static int advanced_settings_title = 0x7f100026;
    public static int advanced_settings_unavailable = 0x7f100027;
    public static int app_name = 0x7f100029;
    public static int confirm_password = 0x7f100037;
    public static int debug_temporary_unlock_expired = 0x7f100039;
    public static int debug_temporary_unlock_no_active = 0x7f10003a;
    public static int diagnostic_logging_enabled = 0x7f10003f;
    public static int direction_key_down = 0x7f100040;
    public static int direction_key_left = 0x7f100042;
    public static int direction_key_right = 0x7f100043;
    public static int direction_key_separator = 0x7f100044;
    public static int direction_key_up = 0x7f100045;
    public static int enter_password = 0x7f100048;
    public static int enter_temporary_password = 0x7f100049;
    public static int guide_help_button_content_description = 0x7f10004e;
    public static int guide_help_button_text = 0x7f10004f;
    public static int guide_help_close_content_description = 0x7f100050;
    public static int guide_help_close_text = 0x7f100051;
    public static int guide_help_qr_content_description = 0x7f100052;
    public static int guide_help_tip = 0x7f100053;
    public static int guide_help_title = 0x7f100054;
    public static int guide_qr_content_description = 0x7f100055;
    public static int guide_qr_tip = 0x7f100056;
    public static int guide_qr_title = 0x7f100057;
    public static int password_changed = 0x7f100083;
    public static int password_changed_success = 0x7f100084;
    public static int password_mismatch = 0x7f100085;
    public static int press_back_to_cancel = 0x7f100087;
    public static int press_back_to_return = 0x7f100088;
    public static int press_ok_for_settings = 0x7f100089;
    public static int storage_permission_required = 0x7f100099;
    public static int temporary_direction_key_guide_hint = 0x7f10009c;
    public static int temporary_unlock_unbound = 0x7f10009d;
    public static int update_download_description = 0x7f1000a7;
    public static int update_download_failed = 0x7f1000a8;
    public static int update_download_progress_installing = 0x7f1000a9;
    public static int update_download_progress_percent = 0x7f1000aa;
    public static int update_download_progress_unknown = 0x7f1000ac;
    public static int update_download_progress_waiting = 0x7f1000ad;
    public static int update_download_started = 0x7f1000ae;
    public static int update_download_title = 0x7f1000af;
    public static int update_install_permission_required = 0x7f1000b0;
  }

  public static final class layout {
    private layout() {
    }

    public static int fragment_setup = 0x7f0c0025;
    public static int fragment_lock_screen = 0x7f0c0022;
    public static int fragment_settings = 0x7f0c0024;
    public static int fragment_success = 0x7f0c0026;
    public static int fragment_wake_unlock_choice = 0x7f0c0027;
    public static int fragment_change_password = 0x7f0c0020;
    public static int fragment_real_launcher_selection = 0x7f0c0023;
    public static int fragment_guide = 0x7f0c0021;
    public static int toast_tv = 0x7f0c0078;
    public static int dialog_update_prompt = 0x7f0c001f;
    public static int dialog_update_download_progress = 0x7f0c001e;
    public static int activity_main = 0x7f0c001c;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_TVLock = 0x7f110134;

    public static int DirectionKeycap = 0x7f1100a1;
    public static int DirectionSeparator = 0x7f1100a2;
  }

  public static final class xml {
    private xml() {
    }

    public static int device_admin_receiver = 0x7f140000;
    public static int kid_tv_lock_accessibility_service = 0x7f140001;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_content = 0x7f0d0001;
  }

  public static final class plurals {
    private plurals() {
    }

    public static int locked_out = 0x7f0e0000;
    public static int password_wrong = 0x7f0e0001;
  }
}
