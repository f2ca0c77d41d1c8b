package com.velmezo.market;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.velmezo.market";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.1.2";
  public static final String DEBUG_BASE_URL = "";
  public static final boolean WEBVIEW_DEBUGGING = true;
}
