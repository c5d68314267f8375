package com.dalmetro.boxstormmobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalmetro.boxstormmobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionNolog";
  public static final int VERSION_CODE = 67;
  public static final String VERSION_NAME = "1.11.0";
  public static final Boolean DEV = false;
  public static final String ENV = "https://app.inventory-service.example/";
  public static final String FLAVOR_log_http = "nolog";
  public static final String FLAVOR_server = "production";
  public static final boolean LOG_HTTP = false;
}
