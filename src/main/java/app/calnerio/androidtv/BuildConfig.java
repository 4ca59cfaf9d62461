package app.calnerio.androidtv;

public final class BuildConfig {
  public static final String APPLICATION_ID = "online.oplot_sib.film";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 1009000;
  public static final String VERSION_NAME = "1.9.0";
}
