package com.cyvatix.rmm;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary=0x7f06002e;

    public static int colorPrimaryDark=0x7f06002f;

    public static int iconBackground=0x7f06004d;

    public static int notification_icon_color=0x7f06005c;

    public static int splashscreen_background=0x7f06006c;
  }

  public static final class drawable {
    private drawable() {}

    public static int notification_icon=0x7f0800cd;

    public static int rn_edit_text_material=0x7f0800d5;

    public static int splashscreen=0x7f0800d6;

    public static int splashscreen_image=0x7f0800d7;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port=0x7f0b0007;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0e0000;

    public static int ic_launcher_foreground=0x7f0e0001;

    public static int ic_launcher_round=0x7f0e0002;
  }

  public static final class raw {
    private raw() {}

    public static int assets_ring=0x7f100000;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f11001f;

    public static int expo_runtime_version=0x7f110091;

    public static int expo_splash_screen_resize_mode=0x7f110092;

    public static int expo_splash_screen_status_bar_translucent=0x7f110093;

    public static int expo_system_ui_user_interface_style=0x7f110094;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f120007;

    public static int ResetEditText=0x7f1200d2;

    public static int Theme_App_SplashScreen=0x7f120124;
  }
}
