package com.lordanex.wokkalokkanew;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lordanex.wokkalokkanew";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1027;
  public static final String VERSION_NAME = "2.5.8";
  public static final boolean IS_WATCH_APP = false;
  public static final String AppMetricaKey = "YOUR_APPMETRICA_KEY";
}
