package com.garsadex.tv;

/**
 * Build constants.
 *
 * <p>DEFAULT_SERVER format: base URL with scheme+host+port, no trailing slash
 * (e.g. {@code http://iptv.example:25461}).
 */
public final class BuildConfig {
    public static final String APPLICATION_ID  = "com.garsadex.tv";
    public static final String BUILD_TYPE      = "release";
    public static final boolean DEBUG          = false;
    public static final String DEFAULT_SERVER  = "http://iptv.example:25461";
    public static final int VERSION_CODE       = 42;
    public static final String VERSION_NAME    = "0.6.0";
}
