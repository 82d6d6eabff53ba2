package com.fenbetec.ad.view;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.byteam.reader.R;
import com.check.ox.sdk.LionListener;
import com.check.ox.sdk.LionWallView;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.FeedAdView;

import java.util.ArrayList;
import java.util.List;

public class TUIASDK_FloatAdView extends FrameLayout implements LionListener, FeedAdView {

    private LionWallView wallView;
    private int debugMode;
    private List<AdListener> listeners;
    private AdPlan adData;
    private AdView adView;
    private Handler handler;
    private final int requestCode = 1001;
    /**
     * Set by load, reset by bindAdData; isLoaded returns it.
     */
    private boolean shown = false;
    private boolean requested = false;

    public TUIASDK_FloatAdView(@NonNull Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.layout_tuia_float_ad, this);

        // The cast needs the inflated layout to contain a LionWallView with this id; this view
        // receives its events.
        wallView = (LionWallView) findViewById(R.id.lionWallView);
        wallView.setAdListener(this);
    }

    @Override
    public void bindAdData(@NonNull AdPlan adData) {
        this.adData = adData;
        this.shown = false;
        if (this.adData == null || this.adView == null) {
            return;
        }

        // If the host is not showing, nothing loads until a later load call.
        if (this.adView.isShowing()) {
            this.load();
        }
    }

    @Override
    public boolean isVisible() {
        return this.adData != null && this.adView != null && wallView != null;
    }

    @Override
    public int getAdType() {
        return debugMode;
    }

    @Override
    public void setDebugMode(int mode) {
        this.debugMode = mode;
    }

    @Override
    public void load() {
        if (this.adData == null || this.adView == null || !adView.isShowing() || this.shown) {
            return;
        }

        if (wallView == null) {
            return;
        }

        // the media id is passed to the SDK as a number
        if (TextUtils.isEmpty(adData.adMediaId) || !TextUtils.isDigitsOnly(adData.adMediaId)) {
            // An empty or non-digit id returns without any listener event and leaves shown false;
            // "12345" passes, "12a" does not.
            return;
        }

        if (getAdType() == 2) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }
            // Marked shown without calling the SDK, so later loads return early until the next
            // bind.
            this.shown = true;
            return;
        }

        try {
            // Loading and show events are sent once loadAd returns, not from onReceiveAd.
            wallView.loadAd(Integer.valueOf(adData.adMediaId));
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdShow(adData);
            }
            this.shown = true;
        } catch (Exception ex) {
            // shown stays false here, so a later load tries again; a digit string beyond int
            // range, such as "3000000000", ends up here.
            ex.printStackTrace();
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "debug error");
            }
        }

        // Runs after the real load, so listeners see the show events and then this error.
        if (getAdType() == 1) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "ad error");
            }
        }
    }

    @Override
    public boolean isLoaded() {
        return this.shown;
    }

    @Override
    public void show() {
        AdPlan adData = this.adData;
    }

    @Override
    public void destroy() {
        // After this, load returns early and isVisible is false, since wallView is null.
        if (wallView != null) {
            wallView.destroy();
            wallView = null;
        }
        adView = null;
    }

    @Override
    public synchronized void addListener(@NonNull AdListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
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
    public AdPlan getADData() {
        return this.adData;
    }

    @Override
    public void onReceiveAd() {
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoaded(adData);
        }
    }

    @Override
    public void onFailedToReceiveAd() {
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdError(adData, 0, "onFailedToReceiveAd");
        }
    }

    @Override
    public void onCloseClick() {

    }

    @Override
    public void onLoadFailed() {
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdError(adData, 0, "onLoadFailed");
        }
    }

    @Override
    public void onAdClick() {
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdPlay(adData);
        }
    }

    @Override
    public void onAdExposure() {
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdClose(adData);
        }
    }

    /**
     * Resuming drops every registered listener, so owners must add theirs again afterwards.
     */
    @Override
    public synchronized void onResume() {
        // listeners is created by addListener, so it is null until the first one is added.
        if (listeners != null) {
            listeners.clear();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public View getRealView() {
        return this;
    }
}
