package com.renvovia.pbso;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.shieldConnectProtectCHP";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hampton";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.1.2";
  public static final String CROSS_LAUNCH_PACKAGE_ID = "com.shieldCommunityConnectCH";
  public static final String API_VERSION = "v2";
  public static final String BASE_URL = System.getProperty("pbso.baseUrl", "http://backend.example/");
  public static final String FACEBOOK_ID_URL = "fb://page/100000000000001";
  public static final String FACEBOOK_URL = "https://www.facebook.com/ExampleAgency";
  public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
  public static final String INSTAGRAM_URL = "https://www.instagram.com/_u/exampleagency/";
  public static final String MAIN_CONTACT_ADDRESS = "100 Sample Road\nAnytown, XX 00000";
  public static final String MAIN_CONTACT_COORDS = "40.000000,-75.000000";
  public static final String MAIN_CONTACT_PHONE = "(555) 555-0100";
  public static final String PRIVACY_POLICY_URL = "http://privacy.example/app-privacy-policy";
  public static final String TWITTER_URL = "https://twitter.com/ExampleAgency";
  public static final String YOUTUBE_URL = "http://www.youtube.com/ExampleAgency";
}
