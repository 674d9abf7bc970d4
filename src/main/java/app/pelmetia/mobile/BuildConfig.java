package app.pelmetia.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.pelmetia.android";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "0.2.4";
    public static final String GOOGLE_WEB_CLIENT_ID = "";
    public static final boolean DIRECT_UPDATE_ENABLED = true;
}
