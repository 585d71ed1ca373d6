package com.raldetia.agency;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.raldetia.agency";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 37;
    public static final String VERSION_NAME = "1.0.0-beta.37";
    public static final String API_BASE_URL = "https://v3.portal.example/";
    public static final int API_VERSION = 1;
}
