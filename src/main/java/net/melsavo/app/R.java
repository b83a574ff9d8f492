package net.melsavo.app;

/**
 * Resource ids.
 *
 * The ids use the scheme 0xPPTTNNNN:
 *   * PP is the package id (0x7F for an app module).
 *   * TT is the resource type id.
 *   * NNNN is the resource entry id within that type.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f020013;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f04001c;
    public static int melsavo_mark = 0x7f04002d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int gcm_defaultSenderId = 0x7f0a0026;
    public static int google_api_key = 0x7f0a0027;
    public static int google_app_id = 0x7f0a0028;
    public static int google_crash_reporting_api_key = 0x7f0a0029;
    public static int google_storage_bucket = 0x7f0a002a;
    public static int project_id = 0x7f0a0068;
  }

  public static final class style {
    private style() {}

    public static int Theme_MelsaVo = 0x7f0b000b;
  }
}
