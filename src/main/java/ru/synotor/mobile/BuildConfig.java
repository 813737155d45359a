package ru.synotor.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.synotor.mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 447;
  public static final String VERSION_NAME = "6.47 (5.9.1)";
}
