package com.beldanix.vbyantisip;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.beldanix.vbyantisip";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.2.1-891";
  public static final int VERSION_CODE = 180;
}
