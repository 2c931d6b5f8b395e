package cn.sellavia.diontws.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.sellavia.diontws.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "diontws";
  public static final int VERSION_CODE = 440000;
  public static final String VERSION_NAME = "4.4.00";
}
