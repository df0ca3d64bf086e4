package org.cylerix.dk.redfeed;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.cylerix.dk.redfeed.free";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "free";
    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "1.0.2-free";
    public static final String APP_NAME = "RedFeed";
    public static final String ACCOUNT_TYPE = "org.cylerix.dk.redfeed.free.account";
    public static final String PROVIDER_AUTHORITY = "org.cylerix.dk.redfeed.free.provider";
}
