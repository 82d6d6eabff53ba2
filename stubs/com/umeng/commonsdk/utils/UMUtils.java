// Stand-in for the Umeng common SDK's utilities (com.umeng.commonsdk.utils.UMUtils, not served).
package com.umeng.commonsdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.umeng.commonsdk.UMConfigure;

public class UMUtils {
    /** The channel given to UMConfigure.init, else the manifest's UMENG_CHANNEL meta-data, else null. */
    public static String getChannel(Context context) {
        if (UMConfigure.getInitChannel() != null) return UMConfigure.getInitChannel();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
