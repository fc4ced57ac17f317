package cn.ralvanex.parkingmaster;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cn.ralvanex.parkingmaster";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.8.35";
  public static final int VERSION_CODE = 8035;
}
