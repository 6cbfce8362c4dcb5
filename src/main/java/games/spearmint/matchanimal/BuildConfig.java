package games.spearmint.matchanimal;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "games.spearmint.matchanimal";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 200010;
  public static final String VERSION_NAME = "2.0.10";
}
