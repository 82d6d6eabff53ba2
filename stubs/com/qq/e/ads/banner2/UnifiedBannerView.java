// Stand-in for the GDT (Tencent ads) SDK's unified banner view: loadAD fills it with one plain
// stand-in ad on the main looper, then reports its exposure; a tap reports a click.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

public class UnifiedBannerView extends TextView {
    private final String posId;
    private UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener, Map<String, String> tags) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(60, 130, 90));
        setOnClickListener(new OnClickListener() { public void onClick(View v) { if (UnifiedBannerView.this.listener != null) UnifiedBannerView.this.listener.onADClicked(); } });
    }

    public void setRefresh(int seconds) { }

    /**
     * Unlike the real SDK, which fetches over the network and may report onNoAD, this stub always
     * fills the banner and never calls onNoAD.
     */
    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) return;
                setText("Stand-in ad " + posId);
                listener.onADReceive();
                listener.onADExposure();
            }
        });
    }

    public void destroy() { listener = null; }
}
