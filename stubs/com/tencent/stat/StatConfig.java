// Stand-in for Tencent MTA's settings (com.tencent.stat.StatConfig, not served): the settings are
// accepted; the install channel is kept and read back.
package com.tencent.stat;

import android.content.Context;

public class StatConfig {
    private static String installChannel;

    public static void setInstallChannel(String channel) {
        installChannel = channel;
    }

    public static String getInstallChannel(Context context) {
        return installChannel;
    }

    /**
     * These setters keep nothing, while MTA's settings control its caching and sending.
     */
    public static void setNumEventsCachedInMemory(int count) {
    }

    public static void setFlushDBSpaceMS(long ms) {
    }

    public static void setDebugEnable(boolean enabled) {
    }

    public static void setAutoExceptionCaught(boolean enabled) {
    }

    public static void setStatSendStrategy(StatReportStrategy strategy) {
    }

    public static void setSendPeriodMinutes(int minutes) {
    }

    public static void setEnableSmartReporting(boolean enabled) {
    }
}
