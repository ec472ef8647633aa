package expo.modules.wkitdeviceadmin;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static int device_admin=0x7f140000;
  }
}
