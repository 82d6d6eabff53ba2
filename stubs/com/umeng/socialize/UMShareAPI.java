// Stand-in for Umeng share's entry point (com.umeng.socialize.UMShareAPI, not served): one per
// process; tells whether a platform's app is installed, and signs in through it: without the
// platform's app the sign-in fails; with it, the identity is this device's stable id.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.ta.utdid2.device.UTDevice;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static UMShareAPI instance;
    private UMShareConfig config = new UMShareConfig();

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) instance = new UMShareAPI();
        return instance;
    }

    public void setShareConfig(UMShareConfig config) {
        this.config = config;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        try {
            activity.getPackageManager().getPackageInfo(platform.getPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        if (!isInstall(activity, platform)) {
            listener.onError(platform, 2, new IllegalStateException(platform + " is not installed"));
            return;
        }
        Map<String, String> data = new HashMap<>();
        data.put("uid", platform.name().toLowerCase() + "_" + UTDevice.getUtdid(activity));
        // Name and icon are always empty, unlike Umeng, which returns the user's WeChat profile.
        data.put("name", "");
        data.put("iconurl", "");
        listener.onComplete(platform, 2, data);
    }
}
