// Stand-in for the Pangle (bytedance) ad SDK entry point: init only keeps the configuration.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    static TTAdConfig sConfig;

    public static void init(Context context, TTAdConfig config) {
        sConfig = config;
        TTAdManagerFactory.getInstance(context).setAppId(config.appId).setName(config.appName);
    }
}
