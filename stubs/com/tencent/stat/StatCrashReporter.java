// Stand-in for Tencent MTA's crash reporter (com.tencent.stat.StatCrashReporter, not served): one
// per process; its settings are accepted and nothing is reported.
package com.tencent.stat;

import android.content.Context;

public class StatCrashReporter {
    private static StatCrashReporter instance;

    public static synchronized StatCrashReporter getStatCrashReporter(Context context) {
        if (instance == null) instance = new StatCrashReporter();
        return instance;
    }

    /**
     * These setters do nothing, while MTA's reporter catches and sends crashes.
     */
    public void setEnableInstantReporting(boolean enabled) {
    }

    public void setJavaCrashHandlerStatus(boolean enabled) {
    }

    public void setJniNativeCrashStatus(boolean enabled) {
    }
}
