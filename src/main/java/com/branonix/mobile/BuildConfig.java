package com.branonix.mobile;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.branonix.mobile";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 415234;
  public static final String VERSION_NAME = "0.2";
}
