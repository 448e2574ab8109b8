package com.tortevik.wheellog;

public final class BuildConfig {
    public static final String ec_accessToken = "";
    public static final String metrica_api = "";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "app.odoline.debug";
    public static final String BUILD_TYPE = "debug";
    public static final String BUILD_TIME = "10:20 06.09.2026";
    public static final String BUILD_DATE = "06.09.2026";
    public static final String DEFAULT_SERVER_URL = "http://203.0.113.1:18080";
    public static final int VERSION_CODE = 2026090641;
    public static final String VERSION_NAME = "3.2.10b-odoline.1";
    public static final int WEAR_VERSION_CODE = 103;
}
