package lormevik.dev.tradyo;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f0800f8;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f0800f9;
    public static int rn_edit_text_material = 0x7f08010b;
    public static int src_assets_logo = 0x7f08010c;
    public static int src_assets_splash = 0x7f08010d;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0038;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001f;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f11000a;
  }

  public static final class xml {
    private xml() {}

    public static int automotive_app_desc = 0x7f130000;
    public static int file_paths = 0x7f130001;
  }
}
