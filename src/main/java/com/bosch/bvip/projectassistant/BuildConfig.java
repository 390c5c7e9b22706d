package com.bosch.bvip.projectassistant;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bosch.bvip.projectassistant";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.1.63";
  public static final int VERSION_CODE = 500200011;
}
