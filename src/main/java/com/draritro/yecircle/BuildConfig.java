package com.draritro.yecircle;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.draritro.yecircle";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 263;
  public static final String VERSION_NAME = "4.1.46";
}
