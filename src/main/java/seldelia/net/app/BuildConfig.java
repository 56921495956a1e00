package seldelia.net.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "seldelia.net.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 16300;
  public static final String VERSION_NAME = "163";
}
