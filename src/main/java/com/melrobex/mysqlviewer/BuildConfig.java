package com.melrobex.mysqlviewer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.melrobex.mysqlviewer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 204;
  public static final String VERSION_NAME = "1.204";
}
