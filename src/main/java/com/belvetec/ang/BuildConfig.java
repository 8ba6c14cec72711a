package com.belvetec.ang;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.tunnelapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playstore";
  public static final int VERSION_CODE = 4000049;
  public static final String VERSION_NAME = "2.0.10";
  public static final String API_BASE_URL = "https://api.service.example";
  public static final String BOT_USERNAME = "example_helpdesk";
  public static final String DISTRIBUTION = "Play Store";
  public static final String SUPPORT_BOT_USERNAME = "example_helpdesk";
  public static final Boolean CONSUMER_MODE = true;
}
