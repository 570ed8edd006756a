package com.zalnelin.MA;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zalnelin.MA";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 89;
  public static final String VERSION_NAME = "0.8.9";
}
