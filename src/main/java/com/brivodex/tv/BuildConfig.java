package com.brivodex.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.brivodex.tv";
  public static final int VERSION_CODE = 29781151;
  public static final String VERSION_NAME = "1.0";
  public static final String SERVER_URL = "wss://game-host.example/ws";
  public static final String SITE_URL = "https://game-host.example";
}
