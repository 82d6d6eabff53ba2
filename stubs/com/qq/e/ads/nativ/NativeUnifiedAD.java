// Stand-in for the GDT (Tencent ads) SDK's unified native ad loader: loadData answers, on the main
// looper, with plain stand-in ads (title, description, a placeholder image).
package com.qq.e.ads.nativ;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NativeUnifiedAD {
    private final Activity activity;
    private final String posId;
    private final NativeADUnifiedListener listener;

    public NativeUnifiedAD(Activity activity, String appId, String posId, NativeADUnifiedListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void setMaxVideoDuration(int seconds) { }

    public void setTag(Map<String, String> tags) { }

    public void loadData(final int count) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                List<NativeUnifiedADData> ads = new ArrayList<>();
                // Every load succeeds here, even for a count of zero. onNoAD is never called,
                // while the real SDK loads over the network and can report no ad.
                for (int i = 0; i < Math.max(1, count); i++) ads.add(new NativeUnifiedADData(activity, posId));
                listener.onADLoaded(ads);
            }
        });
    }
}
