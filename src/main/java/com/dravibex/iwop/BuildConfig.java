package com.dravibex.iwop;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dravibex.iwopcccc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "IWOPCCCC_market";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "1.2.1";
  public static final boolean IS_DEBUG = false;
  public static final String DOMAIN = "portal.example";
  public static final boolean IS_URL_DEBUG = false;
  public static final String PREFIX = "http://";
  public static final String PRODUCT = "iwopcccc";
  public static final String CHANNEL = null;
  public static final String FLAVOR_dravibex = "IWOPCCCC";
  public static final String FLAVOR_channel = "_market";
}
