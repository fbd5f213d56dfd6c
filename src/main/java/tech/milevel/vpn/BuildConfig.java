package tech.milevel.vpn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "tech.milevel.vpn";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "1.8.1-beta";
  public static final String CABINET = "";
  public static final String UPDATE_MANIFEST = "";
}
