/*
 * Wraps the SDK splash object p in a FrameLayout and relays its callbacks to AdListeners and to a
 * single AdPlanListener. bindAdData stores the plan and starts the splash at once if the
 * BYSplashADView from setAdView is visible on screen; otherwise a later showSplash call starts it.
 * showSplash builds the p instance with this view as the r callback, marks rendered and announces
 * onAdShow and onAdLoading. The SDK reports back through a(), b(), a(String) and c().
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mobads.p;
import com.baidu.mobads.r;
import com.fenbetec.ad.AdLogger;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdPlanListener;
import com.fenbetec.ad.BYSplashADView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.SplashAdView;
import com.pelsatra.reader.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Nothing is requested until showSplash() runs with a bound AdPlan and a splash view that is on
 * screen.
 */
public class BDSDK_SplashAdView extends FrameLayout
        implements r, SplashAdView {

    private Activity activity;
    private p splashAd;
    private BYSplashADView splashView;
    private AdPlan adData;
    private List<AdListener> listeners;
    /**
     * Set by showSplash and cleared only by bindAdData, so a single binding never builds a second
     * p instance.
     */
    private boolean rendered;
    /**
     * The sole receiver of onPlanReady, onNoPlan and onPlanFailed; setOnSplashAdCallback sets it.
     */
    private AdPlanListener callback;

    public BDSDK_SplashAdView(@NonNull Activity context) {
        super(context);
        this.activity = context;
    }

    /**
     * Clears rendered. If the splash view is already visible, the request starts here; otherwise a
     * later showSplash() call starts it.
     */
    @Override
    public void bindAdData(@NonNull AdPlan adData) {
        this.adData = adData;
        rendered = false;
        if (adData == null || splashView == null) return;
        // 初始化广告view，展示广告
        if (splashView.isVisibleOnScreen()) {
            showSplash();
        }
    }

    @Override
    public AdPlan getADData() {
        return adData;
    }

    /**
     * Releases the SDK object and detaches the splash view. rendered stays set, so showSplash()
     * does nothing until bindAdData runs again.
     */
    @Override
    public void destroy() {
        if (splashAd != null) {
            splashAd.a();
        }
        splashAd = null;
        if (listeners != null) {
            listeners.clear();
        }
        if (splashView != null) {
            removeView(splashView);
        }
        splashView = null;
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
    public void setOnSplashAdCallback(AdPlanListener callback) {
        this.callback = callback;
    }

    @Override
    public void bindCallback(AdPlanListener callback) {
        this.callback = null;
    }


    public void onAttach() {
    }

    @Override
    public void show() {
    }


    @Override
    public void onPause() {

    }

    @Override
    public void showSplash() {
        // An early return leaves rendered untouched, so the same call can succeed later once the
        // view is on screen.
        if (adData == null || splashView == null || !splashView.isVisibleOnScreen()) return;
        if (rendered) return;
        // This view fills two constructor parameters, matching the r interface this class
        // implements; the plan's adMediaId selects the placement.
        splashAd = new p(activity, this, this, adData.adMediaId, true);
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdShow(adData);
        }
        rendered = true;
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoading(adData);
        }
        AdLogger.debug("adPosId:" + (1) + " 百度SplashAD bind and rend");
    }

    @Override
    public boolean isLoaded() {
        return rendered;
    }


    @Override
    public void setAdView(BYSplashADView bySplashADView) {
        splashView = bySplashADView;
    }

    /**
     * Tells listeners onAdClose, then the callback onPlanReady, then listeners onAdLoaded, in that
     * order.
     */
    @Override
    public void a() {
        if (splashView != null) {
            AppLog.logInfo("BD :: " + splashView.getAdPosition() + " :: onAdPresent :: ");
        }
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdClose(adData);
        }
        if (callback != null) {
            callback.onPlanReady(adData);
        }
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoaded(adData);
        }
    }

    /**
     * Only the callback is told, through onNoPlan; listeners receive nothing here.
     */
    @Override
    public void b() {
        if (callback != null) {
            callback.onNoPlan();
        }
        AdLogger.debug("adPosId:" + adData.adPosId + " 百度开屏广告：onAdSkip:");
    }

    /**
     * A null or empty code reaches listeners as "no ad"; the callback then gets onPlanFailed.
     */
    @Override
    public void a(String code) {
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdError(adData, 0, TextUtils.isEmpty(code) ? "no ad" : code);
        }
        AdLogger.debug("adPosId:" + adData.adPosId + " 百度开屏广告：failed:" + code);
        if (callback != null) {
            callback.onPlanFailed();
        }
    }

    /**
     * Relayed to listeners as onAdPlay.
     */
    @Override
    public void c() {
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdPlay(adData);
        }
    }

    @Override
    public View getRealView() {
        return this;
    }

    /**
     * Removes every listener, so from then on only the AdPlanListener callback receives events.
     */
    @Override
    public synchronized void onResume() {
        if (listeners != null) {
            listeners.clear();
        }
    }
}
