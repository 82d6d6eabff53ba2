package com.fenbetec.ad.view;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdPlanListener;
import com.fenbetec.ad.AdSdkInitializer;
import com.fenbetec.ad.BYSplashADView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.SplashAdView;
import com.pelsatra.reader.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class TTSDK_SplashAdView extends FrameLayout implements TTAdNative.SplashAdListener, SplashAdView {
    /**
     * Most dispatch loops iterate over a copy, so a listener removing itself during a callback
     * does not shift the loop.
     */
    private List<AdListener> listeners = new ArrayList<>();
    private BYSplashADView adView;
    private AdPlanListener callback;
    private Activity activity;
    private AdPlan adData;
    TTSplashAd splashAd;
    private volatile boolean splashShown = false;
    /**
     * Set by loadSplash and not cleared here, so each instance requests at most one splash.
     */
    private volatile boolean requested = false;

    public TTSDK_SplashAdView(@NonNull Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void bindAdData(@NonNull AdPlan adData) {
        this.adData = adData;
        this.splashShown = false;

        // With no host view nothing happens, so setAdView must be called first.
        if (this.adData == null || this.adView == null) {
            return;
        }

        if (splashAd == null) {
            loadSplash();
        } else {
            // showSplash() is the display step here; it shows the splash that has already loaded.
            showSplash();
        }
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

    /**
     * Resuming drops every registered listener, so owners must add theirs again afterwards.
     */
    @Override
    public synchronized void onResume() {
        listeners.clear();
    }

    @Override
    public void show() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void setAdView(BYSplashADView adView) {
        this.adView = adView;
    }

    @Override
    public AdPlan getADData() {
        return adData;
    }

    @Override
    public void setOnSplashAdCallback(AdPlanListener callback) {
        this.callback = callback;
    }

    @Override
    public void bindCallback(AdPlanListener callback) {
        this.callback = null;
    }

    @Override
    public void destroy() {

    }

    @Override
    public boolean isLoaded() {
        // True only after showSplash has attached the splash and notified listeners.
        return splashShown;
    }

    private void loadSplash() {
        if (requested) {
            return;
        }
        if (adData == null) {
            return;
        }

        // A new SDK native object is made per call; the requested flag keeps this to one call.
        TTAdNative ad = AdSdkInitializer.getAdManager().createAdNative(activity);
        AdSlot adSlot = new AdSlot.Builder().setCodeId(adData.adMediaId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .build();
        // 3000 is passed as the SDK's fetch timeout in milliseconds; when it runs out, onTimeout
        // below is called.
        ad.loadSplashAd(adSlot, this, 3000);
        requested = true;

        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoading(adData);
        }
    }

    @Override
    public void showSplash() {
        // If the host is not visible on screen, a loaded splash is kept and shown by a later
        // bindAdData or showSplash.
        if (this.adData == null || this.adView == null || !adView.isVisibleOnScreen() || this.splashShown) {
            return;
        }

        if (splashAd != null) {
            // The callback field is read when each event fires, so a later setOnSplashAdCallback
            // still takes effect.
            splashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                    if (adView != null) {
                        AppLog.logInfo(adView.getAdPosition() + " :: onAdClicked");
                    }
                    List<AdListener> ls = new ArrayList<>(listeners);
                    for (int i = 0; i < ls.size(); i++)
                        ls.get(i).onAdPlay(adData);
                }

                @Override
                public void onAdShow(View view, int type) {
                    if (adView != null) {
                        AppLog.logInfo(adView.getAdPosition() + " :: onAdShow");
                    }
                    List<AdListener> ls = new ArrayList<>(listeners);
                    for (int i = 0; i < ls.size(); i++)
                        ls.get(i).onAdClose(adData);

                    // onPlanReady is only sent while the host is still visible on screen.
                    if (callback != null && adView != null && adView.isVisibleOnScreen()) {
                        callback.onPlanReady(adData);
                    }
                }

                @Override
                public void onAdSkip() {
                    if (callback != null) {
                        callback.onNoPlan();
                    }
                }

                @Override
                public void onAdTimeOver() {
                    if (callback != null) {
                        callback.onNoPlan();
                    }
                }
            });
            // The parent check stops the same splash view being added to this layout twice.
            if (splashAd.getSplashView().getParent() != this) {
                addView(splashAd.getSplashView());
            }
            List<AdListener> ls = new ArrayList<>(listeners);
            for (int i = 0; i < ls.size(); i++)
                ls.get(i).onAdShow(adData);
            // Set after listeners are told, so isLoaded turns true only once display is complete.
            splashShown = true;

        } else {
            // No splash held yet; loadSplash returns early if a request was already made.
            loadSplash();
        }
    }

    @Override
    public View getRealView() {
        return this;
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (adView != null) {
            AppLog.logInfo(adView.getAdPosition() + " :: onNoAD :: " + errorCode + " = " + errorMsg);
        }
        List<AdListener> ls = new ArrayList<>(listeners);
        for (int i = 0; i < ls.size(); i++)
            ls.get(i).onAdError(adData, errorCode, errorMsg);

        // Failure is only passed on while the host is visible on screen; listeners are told either
        // way.
        if (callback != null && adView != null && adView.isVisibleOnScreen()) {
            callback.onPlanFailed();
        }
    }

    @Override
    public void onTimeout() {
        List<AdListener> ls = new ArrayList<>(listeners);
        for (int i = 0; i < ls.size(); i++)
            ls.get(i).onAdError(adData, 0, "get ad timeout");

        if (callback != null && adView != null && adView.isVisibleOnScreen()) {
            callback.onPlanFailed();
        }
    }

    @Override
    public void onSplashAdLoad(TTSplashAd ad) {
        // A null result is reported as error code 0, is not stored, and the callback is not told.
        if (ad == null) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "no ad data");
            }
            return;
        }
        splashAd = ad;
        if (adView != null) {
            AppLog.logInfo(adView.getAdPosition() + " :: onSplashAdLoad");
        }
        List<AdListener> ls = new ArrayList<>(listeners);
        for (int i = 0; i < ls.size(); i++)
            ls.get(i).onAdLoaded(adData);
        // Shows right away unless a splash was already shown since the last bind.
        if (!splashShown) {
            showSplash();
        }
    }
}
