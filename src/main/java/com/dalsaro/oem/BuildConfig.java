package com.dalsaro.oem;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dalsaro.videocompressor";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "video";
    public static final String INTERSTITIAL_ID = "";
    public static final boolean IS_PREVIEW = false;
    public static final String PRODUCT = "video";
    public static final boolean PRODUCTION_ADS = false;
    public static final String REWARDED_ID = "";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.0.2";
    public static final boolean DEBUG = false;
}
