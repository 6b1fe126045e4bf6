package app.caltetor.stwrd.android;

/**
 * Resource ID registry.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050040;

    public static int kiosk_ground = 0x7f050041;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f070073;

    public static int ic_launcher_monochrome = 0x7f070074;

    public static int launch_branding = 0x7f070075;

    public static int launch_mark = 0x7f070076;

    public static int launch_screen = 0x7f070077;

    public static int launch_splash_icon = 0x7f070078;

    public static int launch_wordmark = 0x7f070079;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001e;
  }

  public static final class style {
    private style() {}

    public static int Theme_Steward = 0x7f0e010e;
  }
}
