package com.fenbetec.ad.view;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTBannerAd;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdSdkInitializer;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.FeedAdView;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.DensityUtil;
import com.pelsatra.reader.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class TTSDK_BannerView extends FrameLayout implements TTAdNative.BannerAdListener, TTBannerAd.AdInteractionListener, FeedAdView {

    private AdSlot adSlot;
    private TTAdNative ttAdNative;
    /**
     * Replaced on each successful onBannerAdLoad and nulled by destroy; isVisible is true once it
     * is set.
     */
    private TTBannerAd bannerAd = null;
    private Handler handler;
    private List<AdListener> listeners;
    /**
     * Only 1 and 2 change loadAd; any other value loads normally.
     */
    private int debugMode;
    private Activity activity;
    private AdPlan adData;
    private AdView adView;
    /**
     * Set by load after attaching, reset by bindAdData; isLoaded returns it.
     */
    private boolean bannerShown = false;

    private boolean destroyed = false;
    /**
     * Set by loadAd and not reset in this class, so later loadAd calls return early after the
     * first request.
     */
    private volatile boolean loading = false;

    public TTSDK_BannerView(@NonNull Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void bindAdData(@NonNull AdPlan adData) {
        this.adData = adData;
        // Resetting lets a new plan attach the already held banner again.
        this.bannerShown = false;
        if (this.adData == null || this.adView == null) {
            return;
        }

        if (bannerAd == null) {
            loadAd();
        } else {
            load();
        }
    }

    @Override
    public void load() {
        if (this.adData == null || this.adView == null || !adView.isShowing() || this.bannerShown) {
            return;
        }
        if (bannerAd != null) {
            // This local shadows the adView field; it is the banner's own view, not the host
            // AdView.
            View adView = bannerAd.getBannerView();
            if (adView == null) {
                return;
            }
            // Interaction callbacks are routed to this object before the view is attached.
            bannerAd.setBannerInteractionListener(this);

            // type 3 uses a 165:100 banner across the full screen width, otherwise a 50dp strip
            int width = DisplayUtils.getScreenWidth();
            // With a screen 1080 px wide and type 3, the height is (int) (108000 / 165) = 654 px.
            int height = adData.adType == 3 ? (int) ((1.0F * width * 100) / 165) : DensityUtil.dpToPx(50.0F);

            // Clearing first keeps a single banner view as the only child.
            removeAllViews();
            addView(adView, new LayoutParams(width, height));
            this.bannerShown = true;

            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdShow(adData);
            }
        } else {
            // No banner held yet, so a request is made; loadAd returns early if one was already
            // started.
            loadAd();
        }
    }

    @Override
    public boolean isVisible() {
        return this.adData != null && this.adView != null && bannerAd != null;
    }

    @Override
    public boolean isLoaded() {
        return this.bannerShown;
    }

    @Override
    public void destroy() {
        // After destroy, activity is null so loadAd returns early, and with bannerAd null a later
        // load only tries loadAd.
        removeAllViews();
        if (listeners != null) {
            listeners.clear();
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        handler = null;
        destroyed = true;
        activity = null;
        bannerAd = null;
    }

    @Override
    public synchronized void addListener(@NonNull AdListener listener) {
        // The list is created on first add; the contains check keeps each listener in it once.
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
        return adData;
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (this.adView != null) {
            AppLog.logInfo(this.adView.getAdPosition() + " :: onError :: " + errorMsg);
        }
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdError(adData, errorCode, errorMsg);
        }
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
    public void onBannerAdLoad(TTBannerAd ad) {
        // A missing banner or one without a view is reported as error code 0 and is not stored.
        if (ad == null || ad.getBannerView() == null) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "bannerAd==null");
            }
            return;
        }
        bannerAd = ad;
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoaded(adData);
        }
        // load still requires the AdView to be showing; otherwise the banner is kept until a later
        // load or bindAdData.
        if (!bannerShown) {
            load();
        }
    }

    @Override
    public void onAdClicked(View view, int type) {
        AdView adView = this.adView;
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdPlay(adData);
        }
    }

    @Override
    public void onAdShow(View view, int type) {
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdClose(adData);
        }
    }

    private void loadAd() {
        if (loading || adData == null || activity == null) {
            return;
        }

        // debug mode 2: report loading without requesting a real ad
        if (getAdType() == 2) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }
            // No SDK call is made in this mode, so no onBannerAdLoad follows, and the loading flag
            // blocks later requests.
            loading = true;
            return;
        }

        // The result arrives later through onBannerAdLoad or onError on this object.
        getTTAdNative().loadBannerAd(getAdSlot(), this);
        loading = true;

        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoading(adData);
        }

        // debug mode 1: simulate a failed request
        if (getAdType() == 1) {
            // The forced error comes after onAdLoading, while the real request is still running.
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "debug error");
            }
        }
    }

    private TTAdNative getTTAdNative() {
        if (ttAdNative == null) {
            // Created on first use from the activity and reused for every later request.
            ttAdNative = AdSdkInitializer.getAdManager().createAdNative(activity);
        }
        return ttAdNative;
    }

    private AdSlot getAdSlot() {
        if (adSlot == null) {
            // Built once from the first adData, so a later plan reuses this media id and size;
            // type 3 asks for 600x300, others 600x90.
            adSlot = new AdSlot.Builder().setCodeId(adData.adMediaId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(600, adData.adType == 3 ? 300 : 90)
                    .build();
        }
        return adSlot;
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
    public void show() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public View getRealView() {
        return this;
    }
}
