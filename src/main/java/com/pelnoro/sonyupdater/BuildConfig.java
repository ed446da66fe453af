package com.pelnoro.sonyupdater;

import java.util.Date;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.pelnoro.sonyupdater";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sony_fw";
  public static final int VERSION_CODE = 43;
  public static final String VERSION_NAME = "1.0.0.43";
  public static final Date buildTime = new Date(1776076714930L);
}
