package com.brivivo.bigy;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brivivo.bigy";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 50204;
  public static final String VERSION_NAME = "5.2.4";
}
