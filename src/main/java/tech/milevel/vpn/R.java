package tech.milevel.vpn;

/** Application resource IDs. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bad = 0x7f050021;
    public static int banner_bg = 0x7f050022;
    public static int banner_border = 0x7f050023;
    public static int bg = 0x7f050024;
    public static int border = 0x7f050025;
    public static int brand = 0x7f050026;
    public static int danger = 0x7f050035;
    public static int dash = 0x7f050036;
    public static int muted = 0x7f0502f5;
    public static int panel = 0x7f0502f8;
    public static int segmented = 0x7f050307;
    public static int text = 0x7f05030e;
  }

  public static final class dimen {
    private dimen() {}

    public static int block_gap = 0x7f060052;
    public static int btn_gap = 0x7f060053;
    public static int button_height = 0x7f060054;
    public static int head_gap = 0x7f060096;
    public static int item_gap = 0x7f06009e;
    public static int row_pad_h = 0x7f060320;
    public static int row_pad_v = 0x7f060321;
    public static int screen_pad = 0x7f060322;
    public static int section_gap = 0x7f060323;
    public static int sub_gap = 0x7f060324;
    public static int title_gap = 0x7f060325;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_account = 0x7f070086;
    public static int ic_back = 0x7f070088;
    public static int ic_bell = 0x7f070089;
    public static int ic_people = 0x7f07009a;
    public static int ic_power = 0x7f07009b;
    public static int ic_refresh = 0x7f07009c;
    public static int ic_settings = 0x7f07009e;
  }

  public static final class font {
    private font() {}

    public static int comfortaa = 0x7f080000;
    public static int comfortaa_bold = 0x7f080001;
    public static int comfortaa_regular = 0x7f080002;
    public static int nunito = 0x7f080003;
    public static int nunito_bold = 0x7f080004;
    public static int nunito_regular = 0x7f080005;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_MileVel = 0x7f110274;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f130000;
  }
}
