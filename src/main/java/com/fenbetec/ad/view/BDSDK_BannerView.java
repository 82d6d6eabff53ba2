/*
 * A FrameLayout that holds one banner at a time, built from the plan's adMediaId with this view as
 * its d_2 listener. bindAdData stores the plan and calls load if the host is showing. load
 * replaces any earlier banner and reports loading and show at once. The d_2 methods forward to
 * listeners as onAdPlay, onAdClose, onAdError and onAdLoaded. The loaded flag blocks reloading
 * until the next bindAdData, and destroy detaches the banner and nulls activity.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mobads.d_2;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.FeedAdView;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BDSDK_BannerView extends FrameLayout implements d_2, FeedAdView {

    private AdPlan adData;
    private AdView adView;
    private Activity activity;
    private List<AdListener> listeners;
    private com.baidu.mobads.AdView bannerView;
    private int debugMode;
    /**
     * Set once load gets past its guard, including mode 2 where no banner is built; only
     * bindAdData resets it.
     */
    private boolean loaded = false;
    private Handler handler;
    private boolean destroyed = false;

    public BDSDK_BannerView(@NonNull Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void bindAdData(@NonNull com.fenbetec.ad.AdPlan adData) {
        this.adData = adData;
        loaded = false;
        if (adView == null || this.adData == null) { return; }
        // If the host is not yet showing, nothing is built until load is called again later.
        if (adView.isShowing()) {
            load();
        }
    }

    @Override
    public AdPlan getADData() {
        return adData;
    }

    @Override
    public void load() {
        // The activity is null after destroy, so a released view never builds a banner.
        if (adData == null || adView == null || !adView.isShowing() || loaded || activity == null) { return; }
        if (getAdType() == 2) {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); ++i) {
                    listeners.get(i).onAdLoading(adData);
                }
            }
            loaded = true;
            return;
        }
        // An earlier banner is detached and a() is called on it before a new one is built, so at
        // most one banner child exists.
        if (bannerView != null) {
            removeView(bannerView);
            bannerView.a();
        }
        bannerView = new com.baidu.mobads.AdView(activity, adData.adMediaId);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Full width and 50 dp tall, for example 150 px at density 3.0.
        params.height = DensityUtil.dpToPx(50.0F);
        bannerView.setLayoutParams(params);
        bannerView.setListener(this);
        addView(bannerView);
        loaded = true;
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); ++i) {
                listeners.get(i).onAdLoading(adData);
            }
        }
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); ++i) {
                listeners.get(i).onAdShow(adData);
            }
        }
        // Mode 1 sends its error through the same a(String) path as other failures, with code 0.
        if (getAdType() == 1) {
            a("debug failed..");
        }
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public synchronized void destroy() {
        if (listeners != null) {
            listeners.clear();
        }
        if (bannerView != null) {
            removeView(bannerView);
            bannerView.a();
        }
        bannerView = null;
        activity = null;
        destroyed = true;
    }

    @Override
    public synchronized void onResume() {
    }

    @Override
    public synchronized void addListener(@NonNull AdListener listener) {
        if (listeners == null) { listeners = new ArrayList<>(); }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public synchronized void removeListener(@NonNull AdListener listener) {
        if (listeners != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public void setAdView(AdView adView) {
        this.adView = adView;
    }

    @Override
    public boolean isVisible() {
        // Does not depend on whether a banner was loaded.
        return adData != null && adView != null;
    }

    @Override
    public View getRealView() {
        return this;
    }

    @Override
    public int getAdType() {
        return debugMode;
    }

    @Override
    public void setDebugMode(int debugMode) {
        this.debugMode = debugMode;
    }

    @Override
    public void show() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void b(JSONObject data) {
        for (int i = 0; listeners != null && i < listeners.size(); ++i) {
            listeners.get(i).onAdPlay(adData);
        }
    }

    @Override
    public void a() {

    }

    @Override
    public void a(JSONObject data) {
        if (adView != null) {
            AppLog.logInfo("BD :: " + adView.getAdPosition() + " :: onADExposure :: " + adData);
        }
        for (int i = 0; listeners != null && i < listeners.size(); ++i) {
            listeners.get(i).onAdClose(adData);
        }
    }

    @Override
    public void c(JSONObject data) {

    }

    @Override
    public void a(String errorMessage) {
        for (int i = 0; listeners != null && i < listeners.size(); ++i) {
            listeners.get(i).onAdError(adData, 0, errorMessage);
        }
    }

    @Override
    public void a(com.baidu.mobads.AdView view) {
        for (int i = 0; listeners != null && i < listeners.size(); ++i) {
            listeners.get(i).onAdLoaded(adData);
        }
    }
}
