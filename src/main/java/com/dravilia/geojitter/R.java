package com.dravilia.geojitter;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand = 2130837506;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2130968606;
    public static int ic_launcher_foreground = 2130968607;
    public static int ic_stat_pin = 2130968612;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296259;
  }

  public static final class style {
    private style() {}

    public static int Theme_GeoJitter = 2131361802;
  }
}
