package com.example.myiotwatchlist;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131034145;

    public static int dark_gray = 2131034160;

    public static int gray = 2131034207;

    public static int white = 2131034858;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131165329;

    public static int ic_launcher_foreground = 2131165330;

    public static int myiotlogo_background = 2131165398;

    public static int myiotwatchlist = 2131165399;
  }

  public static final class id {
    private id() {}

    public static int GoToLogin = 2131230725;

    public static int GoToRegister = 2131230726;

    public static int LoginButton = 2131230727;

    public static int OurLogo = 2131230730;

    public static int PassInput = 2131230731;

    public static int RegTitle = 2131230732;

    public static int RegisterButton = 2131230733;

    public static int TheList = 2131230741;

    public static int UserInput = 2131230742;

    public static int constraintLayout = 2131230853;

    public static int editTextTextEmailAddress = 2131230901;

    public static int floatingActionButton = 2131230926;

    public static int historyRecyclerView = 2131230942;

    public static int main = 2131230975;

    public static int ourLogo = 2131231070;

    public static int ourLogo2 = 2131231071;

    public static int passInput3 = 2131231081;

    public static int textIndex = 2131231183;

    public static int textLastMessage = 2131231184;

    public static int textMessage = 2131231185;

    public static int textObjectName = 2131231186;

    public static int textTimestamp = 2131231190;

    public static int textView4 = 2131231192;

    public static int txtTopicData = 2131231218;

    public static int txtTopicTitle = 2131231219;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int activity_my_object_viewer = 2131427357;

    public static int activity_my_objects_list = 2131427358;

    public static int activity_register = 2131427359;

    public static int dispositivos = 2131427376;

    public static int iot_object_item = 2131427379;

    public static int item_history = 2131427380;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    public static int myiotlogo = 2131558402;

    public static int myiotlogo_foreground = 2131558403;

    public static int myiotlogo_round = 2131558404;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_MyIoTWatchList = 2131755128;

    public static int Theme_MyIoTWatchList = 2131755634;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int network_security_config = 2131886082;
  }
}
