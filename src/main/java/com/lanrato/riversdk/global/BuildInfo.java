/*
 * Compile-time build constants for the global module: the package id, a release build type, the
 * product flavor, version code 1 with name "1.0", and debugging turned off.
 */
package com.lanrato.riversdk.global;

public final class BuildInfo {
  public static final String APPLICATION_ID = "com.lanrato.riversdk.global";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "atExampleStudio";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final boolean DEBUG = false;
}
