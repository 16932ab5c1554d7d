package com.branonix.mobile;

public final class R {
  private R() {
  }

  public static final class array {
    public static int com_google_android_gms_fonts_certs = 0x7f010000;

    public static int com_google_android_gms_fonts_certs_dev = 0x7f010001;

    public static int com_google_android_gms_fonts_certs_prod = 0x7f010002;

    private array() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_bg = 0x7f05001c;

    public static int ic_launcher_fg = 0x7f05001d;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    private mipmap() {
    }
  }

  public static final class style {
    public static int Theme_Branonix = 0x7f0b000e;

    private style() {
    }
  }
}
