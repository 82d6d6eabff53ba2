/*
 * Hands out the TTAdManager from TTAdManagerFactory and configures it once per process the first
 * time it is requested. Configuration is guarded by double-checked locking on the class.
 */
package com.fenbetec.ad;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdManagerFactory;
import com.qq.mta.R;
import com.pelsatra.reader.common.GlobalApp;

public class AdSdkInitializer {


    /**
     * Read outside the lock first, then checked again inside it, so concurrent first callers
     * configure the manager only once.
     */
    private static boolean initialized;


    public static TTAdManager getAdManager() {
        TTAdManager ttAdManager = TTAdManagerFactory.getInstance(GlobalApp.getAppContext());
        if (!initialized) {
            synchronized (AdSdkInitializer.class) {
                if (!initialized) {
                    initAdManager(ttAdManager, GlobalApp.getAppContext());
                    initialized = true;
                }
            }
        }
        return ttAdManager;
    }

    private static void initAdManager(TTAdManager ttAdManager, Context context) {
        if (!TextUtils.isEmpty("0")) {
            // The chained setters configure the same manager instance returned to every caller;
            // the display name comes from the app_name string resource.
            ttAdManager
                    .setAppId("0")
                    .setName(context.getResources().getString(R.string.app_name))
                    .setTitleBarTheme(1)
                    .setAllowShowNotifiFromSDK(false)
                    .setAllowLandingPageShowWhenScreenLock(true)
                    .isUseTextureView(true)
                    .setDirectDownloadNetworkType(4);
        }
    }
}
