package com.zenvidex.mobileclient.activity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvidex.mobileclient.activity";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3191;
  public static final String VERSION_NAME = "3.7.4";
}
