package com.torlafen.plus;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torlafen.plus";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 490;
  public static final String VERSION_NAME = "4.9.0";
  public static final String PANEL_URL = "https://panel.example/api/native.php";
}
