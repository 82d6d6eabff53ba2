// Stand-in for the Pangle (bytedance) ad SDK's manager: keeps its settings and makes TTAdNative loaders.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    final Context context;
    String appId, name;

    TTAdManager(Context context) { this.context = context; }

    public TTAdManager setAppId(String appId) { this.appId = appId; return this; }
    public TTAdManager setName(String name) { this.name = name; return this; }
    /**
     * Theme, notification, lock-screen, texture-view and download-network settings are dropped
     * here, while Pangle applies them.
     */
    public TTAdManager setTitleBarTheme(int theme) { return this; }
    public TTAdManager setAllowShowNotifiFromSDK(boolean b) { return this; }
    public TTAdManager setAllowLandingPageShowWhenScreenLock(boolean b) { return this; }
    public TTAdManager isUseTextureView(boolean b) { return this; }
    public TTAdManager setDirectDownloadNetworkType(int... types) { return this; }

    /** The stand-in needs no runtime permission. */
    public void requestPermissionIfNecessary(Context context) { }

    public TTAdNative createAdNative(Context context) { return new TTAdNative(context); }
}
