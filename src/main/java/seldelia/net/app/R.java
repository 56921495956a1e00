package seldelia.net.app;

public final class R {
  private R() {}

  public static final class color {
    public static int cdv_splashscreen_background=2131034163;

    private color() {

    }
  }

  public static final class drawable {
    public static int ic_action_next_item=2131165325;

    public static int ic_action_previous_item=2131165326;

    public static int ic_action_remove=2131165327;

    public static int ic_cdv_splashscreen=2131165334;

    public static int ico_logo_splash_screen=2131165335;

    public static int seldelia_v1=2131165337;

    public static int seldelia_v2=2131165338;

    private drawable() {

    }
  }

  public static final class mipmap {
    public static int ic_launcher=2131492864;

    private mipmap() {

    }
  }

  public static final class string {
    public static int activity_name=2131623963;

    public static int app_name=2131623965;

    public static int default_notification_channel_id=2131624021;

    public static int default_notification_channel_name=2131624022;

    public static int default_web_client_id=2131624023;

    public static int facebook_app_id=2131624024;

    public static int facebook_app_name=2131624025;

    public static int facebook_client_token=2131624026;

    public static int fb_app_id=2131624030;

    public static int fb_app_name=2131624031;

    public static int fb_login_protocol_scheme=2131624032;

    public static int firebase_database_url=2131624034;

    public static int gcm_defaultSenderId=2131624035;

    public static int google_api_key=2131624036;

    public static int google_app_id=2131624037;

    public static int google_crash_reporting_api_key=2131624038;

    public static int google_storage_bucket=2131624039;

    public static int launcher_name=2131624040;

    public static int project_id=2131624055;

    private string() {

    }
  }

  public static final class style {
    public static int Theme_App_SplashScreen=2131689752;

    private style() {

    }
  }

  public static final class xml {
    public static int camera_provider_paths=2131820544;

    public static int cdv_core_file_provider_paths=2131820545;

    public static int config=2131820547;

    public static int sharing_paths=2131820551;

    private xml() {

    }
  }
}
