// Stand-in for the Umeng common SDK's setup (com.umeng.commonsdk.UMConfigure, not served): keeps
// the channel it is given, for UMUtils.getChannel; sends nothing.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    static String channel;

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setEncryptEnabled(boolean enabled) {
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        UMConfigure.channel = channel;
    }

    /** The channel given to init, or null before it. */
    public static String getInitChannel() {
        return channel;
    }
}
