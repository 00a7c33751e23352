package com.jaltavel.app;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.kafayah.app";
  public static final String BUILD_TYPE = "release";
  public static final String JALTAVEL_SERVER = "https://dns.example";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
}
