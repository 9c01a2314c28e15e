package com.obvitec.aiem.sdk;

/**
 * 编译期常量。
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obvitec.aiem.sdk";
  public static final String BUILD_TYPE = "release";

  public static final String SDK_LANGUAGE = "android";

  public static final String SDK_VERSION = "1.5.0-SNAPSHOT";
}
