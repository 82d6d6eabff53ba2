// Stand-in for the GDT (Tencent ads) SDK's unified native ad: one plain image ad (pattern type 4).
// Binding it to its container reports the exposure; a tap on a clickable view reports a click.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.widget.NativeAdContainer;

import java.util.Collections;
import java.util.List;

public class NativeUnifiedADData {
    private final String posId, imageUrl;
    private NativeADEventListener listener;

    NativeUnifiedADData(Context context, String posId) {
        this.posId = posId;
        this.imageUrl = "android.resource://" + context.getPackageName() + "/drawable/default_banner";
    }

    public String getTitle() { return "Stand-in ad " + posId; }

    public String getDesc() { return "A plain stand-in ad for slot " + posId; }

    public String getIconUrl() { return imageUrl; }

    public String getImgUrl() { return imageUrl; }

    public List<String> getImgList() { return Collections.singletonList(imageUrl); }

    /**
     * The real SDK's pattern type depends on the ad. Here it is always 4.
     */
    public int getAdPatternType() { return 4; }

    public boolean isAppAd() { return false; }

    public int getAppStatus() { return 0; }

    public int getProgress() { return 0; }

    /**
     * Exposure is reported once, just after binding, whether or not the container is on screen.
     * The real SDK waits until the ad is shown.
     */
    public void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams params, List<View> clickableViews) {
        View.OnClickListener click = new View.OnClickListener() {
            public void onClick(View v) { if (listener != null) listener.onADClicked(); }
        };
        for (View v : clickableViews) if (v != null) v.setOnClickListener(click);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { if (listener != null) listener.onADExposed(); }
        });
    }

    public void setNativeAdEventListener(NativeADEventListener listener) { this.listener = listener; }

    /** The stand-in's ad is a still image, so no video plays. */
    public void bindMediaView(MediaView view, VideoOption option, NativeADMediaListener listener) { }

    public void resume() { }

    public void pauseVideo() { }

    public void destroy() { listener = null; }
}
