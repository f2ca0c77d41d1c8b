package com.velmezo.market;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand = 0x7f020002;
    public static int brand_dark = 0x7f020003;
    public static int divider = 0x7f020006;
    public static int launcher_background = 0x7f020007;
    public static int surface = 0x7f02000a;
    public static int text_primary = 0x7f02000b;
    public static int text_secondary = 0x7f02000c;
    public static int white = 0x7f02000d;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f040006;
    public static int ic_launcher_foreground = 0x7f040007;
    public static int ic_launcher_image = 0x7f040008;
  }

  public static final class id {
    private id() {}

    public static int error_message = 0x7f05002b;
    public static int error_panel = 0x7f05002c;
    public static int error_title = 0x7f05002d;
    public static int page_progress = 0x7f05003a;
    public static int retry_button = 0x7f05003c;
    public static int splash_panel = 0x7f05003f;
    public static int web_view = 0x7f050058;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f070000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
    public static int back_to_exit = 0x7f090002;
    public static int blocked_url = 0x7f090003;
    public static int download_complete = 0x7f09000b;
    public static int download_failed = 0x7f09000c;
    public static int download_started = 0x7f09000d;
    public static int file_chooser_title = 0x7f09000e;
    public static int loading = 0x7f09000f;
    public static int network_error_message = 0x7f090010;
    public static int network_error_title = 0x7f090011;
    public static int retry = 0x7f090012;
  }

  public static final class style {
    private style() {}

    public static int Theme_VelmeZo = 0x7f0a0005;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0c0000;
    public static int network_security_config = 0x7f0c0001;
  }
}
