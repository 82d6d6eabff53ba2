// Stand-in for the Pangle (bytedance) ad SDK: hands out the one TTAdManager of the process.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdManagerFactory {
    private static TTAdManager sManager;

    public static synchronized TTAdManager getInstance(Context context) {
        if (sManager == null) sManager = new TTAdManager(context.getApplicationContext());
        return sManager;
    }
}
