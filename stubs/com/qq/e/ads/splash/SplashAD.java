// Stand-in for the GDT (Tencent ads) SDK's splash ad: fetchAndShowIn puts one plain stand-in ad
// into the container on the main looper, reports it, and dismisses it after three seconds.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.comm.constants.LoadAdParams;

public class SplashAD {
    private final Activity activity;
    private final String posId;
    private final SplashADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * skipContainer and fetchDelay are ignored here. The real SDK uses fetchDelay as a load
     * timeout and can report onNoAD, which this stub never does.
     */
    public SplashAD(Activity activity, View skipContainer, String appId, String posId, SplashADListener listener, int fetchDelay) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void setLoadAdParams(LoadAdParams params) { }

    public void fetchAndShowIn(final ViewGroup container) {
        handler.post(new Runnable() {
            public void run() {
                TextView view = new TextView(activity);
                view.setText("Stand-in ad " + posId);
                view.setGravity(Gravity.CENTER);
                view.setTextColor(Color.WHITE);
                view.setBackgroundColor(Color.rgb(60, 130, 90));
                view.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { listener.onADClicked(); } });
                container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                listener.onADPresent();
                listener.onADExposure();
                // The real SDK calls onADTick again and again as its countdown runs. Here it is
                // called only once, with 3000.
                listener.onADTick(3000);
                handler.postDelayed(new Runnable() { public void run() { listener.onADDismissed(); } }, 3000);
            }
        });
    }
}
