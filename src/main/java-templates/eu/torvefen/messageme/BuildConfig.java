package eu.torvefen.messageme;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "eu.torvefen.messageme";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "0.1.5";
    public static final String UPDATE_URL = "${messageme.server}/downloads/update.json";
    public static final String API_BASE_URL = "${messageme.server}/api/v1/";
}
