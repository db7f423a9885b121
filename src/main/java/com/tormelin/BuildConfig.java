package com.tormelin;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.tormelin";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_TIME = "2023-08-13 16:29:34";
}
