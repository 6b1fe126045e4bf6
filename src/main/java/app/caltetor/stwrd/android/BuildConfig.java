package app.caltetor.stwrd.android;

/**
 * Build-time constants. {@link #SERVER_URL} is the app's server.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.caltetor.stwrd.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 117;
  public static final String VERSION_NAME = "0.1.17";
  public static final String SERVER_URL = "https://server.example";
}
