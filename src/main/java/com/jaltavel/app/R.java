package com.jaltavel.app;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int kf_light_bars = 0x7f040002;
  }

  public static final class color {
    private color() {}

    public static int kf_muted = 0x7f05005f;
    public static int kf_neutral = 0x7f050060;
    public static int kf_on_primary = 0x7f050061;
    public static int kf_paper = 0x7f050062;
    public static int kf_primary = 0x7f050063;
    public static int kf_problem_bg = 0x7f050064;
    public static int kf_problem_text = 0x7f050065;
    public static int kf_surface = 0x7f050066;
    public static int kf_text = 0x7f050067;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 0x7f070090;
    public static int status_bg = 0x7f0700e2;
  }

  public static final class id {
    private id() {}

    public static int address = 0x7f080044;
    public static int address_layout = 0x7f080045;
    public static int intro = 0x7f0800c7;
    public static int managed = 0x7f0800d9;
    public static int screen_setting_button = 0x7f080155;
    public static int shorts_status = 0x7f080169;
    public static int status = 0x7f080185;
    public static int toggle = 0x7f0801ac;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class string {
    private string() {}

    public static int action_lock = 0x7f0e001b;
    public static int action_start = 0x7f0e001c;
    public static int action_stop = 0x7f0e001d;
    public static int action_unlock = 0x7f0e001e;
    public static int address_helper = 0x7f0e001f;
    public static int address_helper_ready = 0x7f0e0020;
    public static int address_hint = 0x7f0e0021;
    public static int app_name = 0x7f0e0023;
    public static int error_address = 0x7f0e0037;
    public static int error_code_too_many = 0x7f0e0038;
    public static int error_code_unknown = 0x7f0e0039;
    public static int error_code_unreachable = 0x7f0e003a;
    public static int error_empty = 0x7f0e003b;
    public static int explain_continue = 0x7f0e003d;
    public static int explain_open_setting = 0x7f0e003e;
    public static int explain_screen_restricted = 0x7f0e003f;
    public static int explain_screen_steps = 0x7f0e0040;
    public static int explain_screen_title = 0x7f0e0041;
    public static int explain_vpn_message = 0x7f0e0042;
    public static int explain_vpn_title = 0x7f0e0043;
    public static int how_it_works = 0x7f0e0048;
    public static int how_it_works_title = 0x7f0e0049;
    public static int intro = 0x7f0e004b;
    public static int pin_confirm_hint = 0x7f0e00b6;
    public static int pin_enter_title = 0x7f0e00b7;
    public static int pin_format = 0x7f0e00b8;
    public static int pin_hint = 0x7f0e00b9;
    public static int pin_locked = 0x7f0e00ba;
    public static int pin_mismatch = 0x7f0e00bb;
    public static int pin_set_message = 0x7f0e00bc;
    public static int pin_set_title = 0x7f0e00bd;
    public static int pin_wrong = 0x7f0e00be;
    public static int screen_setting_open = 0x7f0e00bf;
    public static int short_video_service_description = 0x7f0e00c4;
    public static int short_video_service_label = 0x7f0e00c5;
    public static int shorts_closed = 0x7f0e00c6;
    public static int shorts_reminder = 0x7f0e00c7;
    public static int shorts_status_needs_service = 0x7f0e00c8;
    public static int shorts_status_on = 0x7f0e00c9;
    public static int status_checking_code = 0x7f0e00cd;
    public static int status_code_ok = 0x7f0e00ce;
    public static int status_lock_failed = 0x7f0e00cf;
    public static int status_locked = 0x7f0e00d0;
    public static int status_off = 0x7f0e00d1;
    public static int status_on = 0x7f0e00d2;
    public static int status_on_for = 0x7f0e00d3;
    public static int status_on_refused = 0x7f0e00d4;
    public static int status_on_unreachable = 0x7f0e00d5;
    public static int status_permission_denied = 0x7f0e00d6;
    public static int status_unlocked = 0x7f0e00d7;
    public static int title = 0x7f0e00d8;
    public static int vpn_channel = 0x7f0e00d9;
    public static int vpn_note_text = 0x7f0e00da;
    public static int vpn_note_title = 0x7f0e00db;
  }

  public static final class style {
    private style() {}

    public static int Theme_Kafayah = 0x7f0f0227;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f110000;
    public static int device_admin = 0x7f110001;
    public static int short_video_service_config = 0x7f110002;
  }
}
