/*
 * Fixed build constants read by other classes. SplashActivity compares versionCode with the stored
 * "ver_code" preference and clears the cache prefs when they differ, so raising versionCode in a
 * release triggers that clearing once on each device.
 */
package com.pelsatra.reader;

public final class AppConfig {

    /** Application package name */
    public static final String packageName = "com.byteam.reader";

    /** Build type */
    public static final String buildType = "release";

    /** Channel/flavor name */
    public static final String channelName = "syst";

    /** Numeric version code */
    public static final int versionCode = 145;

    /** Version name string */
    public static final String versionName = "1.4.5";

    public static final int minSdkVersion = 17;

    public static final String flavorId = "0";

    public static final boolean loggingEnabled = false;

    /**
     * A hexadecimal bit field whose value here sets no bits.
     */
    public static final int buildFlags = 0x0;

    public static final String apiBaseUrl = "";

    public static final String protocolVersion = "v1.0";

    public static final String updateUrl = "";

    public static final String shareKey = "";
    public static final String appSecret = "YOUR_APP_SECRET";

    public static final boolean debuggable = false;

    public static final String defaultUserId = "0";

    public static final int pushChannelId = 0;

    public static final boolean adsEnabled = false;

    public static final boolean crashReportEnabled = false;

    public static final boolean pushEnabled = false;

    /**
     * A human-readable build label that combines versionName with a tag reference and a build
     * number; versionCode, not this text, is what the upgrade check uses.
     */
    public static final String buildDescription = "-免费小说-1.4.5-多渠道-refs/tags/v1.4.5-r3-09416fe340c68ef219cf9e5f2ba4f022c5dc40a7-#99";
}
