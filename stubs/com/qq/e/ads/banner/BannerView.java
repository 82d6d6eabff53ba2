// Stand-in for the GDT (Tencent ads) SDK's banner view: loadAD fills it with one plain stand-in
// ad on the main looper, then reports its exposure; a tap reports a click.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class BannerView extends TextView {
    private final String posId;
    private BannerADListener listener;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        this.posId = posId;
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(60, 130, 90));
        setOnClickListener(new OnClickListener() { public void onClick(View v) { if (listener != null) listener.onADClicked(); } });
    }

    public void setRefresh(int seconds) { }

    public void setShowClose(boolean show) { }

    public void setADListener(BannerADListener listener) { this.listener = listener; }

    /**
     * Unlike the real SDK, which fetches the banner over the network and may report onNoAD, this
     * stub always fills the banner and never calls onNoAD.
     */
    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) return;
                setText("Stand-in ad " + posId);
                listener.onADReceiv();
                listener.onADExposure();
            }
        });
    }

    public void destroy() { listener = null; }
}
