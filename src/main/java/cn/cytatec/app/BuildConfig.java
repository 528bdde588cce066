package cn.cytatec.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "cn.cytatec.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.3.0-p23";
    public static final int VERSION_CODE = 24;
    public static final boolean DEBUG = false;
}
