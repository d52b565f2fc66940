package de.melverel.xtransfer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.melverel.xtransfer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "melverel";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "3.2.2";
  // Fields from product flavor: melverel
  // Fields from build type: release
  public static final long TIMESTAMP = 1580988892938L;
}
