package com.ixlaren.qdqy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixlaren.qdqy";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2170;
  public static final String VERSION_NAME = "2.1.70";
  public static final String OAK = "YOUR_OAK_KEY";
}
