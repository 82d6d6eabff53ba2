/*
 * Shows express native ads from a NativeExpressAD request inside this frame and reports each stage
 * to the registered AdListeners. bindAdData stores the plan and then either requests ads through
 * loadAd or shows a queued view through load. SDK results arrive in onADLoaded or onNoAD.
 * onADLoaded fills the queue through addAdViews, which calls load when nothing has been shown
 * since the last bind. The int from setDebugMode changes this flow: 1 adds a "debug error" report
 * after a real request, 2 reports loading without asking the SDK, and 3 holds every result and
 * error for two minutes on the main thread.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.FeedAdView;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;
import com.pelsatra.reader.util.AppLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Holds at most one NativeExpressAD view at a time. Loaded views wait in adQueue, and load() swaps
 * the next one in. After destroy the instance counts as destroyed and later SDK callbacks are
 * dropped.
 */
public class GDTSDK_StoreAdView extends FrameLayout implements NativeExpressAD.NativeExpressADListener,
        FeedAdView {

    /**
     * Built on the first real request with that moment's adData.adMediaId and reused afterwards,
     * so later plans keep the first id.
     */
    private NativeExpressAD expressAd;
    private AdPlan adData;
    private Activity activity;
    /**
     * FIFO of loaded views not yet shown; addAdViews fills it and load takes one view at a time.
     */
    private Queue<NativeExpressADView> adQueue = new LinkedList<>();
    private NativeExpressADView currentView;
    /**
     * Set once any non-empty result arrives and not cleared in this class; isVisible reads it.
     */
    private boolean hasAds = false;
    /**
     * Set only by destroy; the SDK callbacks, including delayed ones, check it before using a
     * result.
     */
    private boolean destroyed = false;
    /**
     * Set by loadAd after a request or in mode 2; nothing in this class clears it, so each
     * instance asks the SDK at most once.
     */
    private volatile boolean requested = false;
    /**
     * Main-looper handler made on demand for the mode 3 delays; destroy removes its pending tasks.
     */
    private Handler handler;
    /**
     * Created by the first addListener; each notify loop checks for null, so events before any
     * listener is added go nowhere.
     */
    private List<AdListener> listeners;
    private AdView adView;
    //广告是否已经显示
    private boolean adShown;

    /**
     * Returned by getAdType; the default 0 is the normal flow, while 1, 2 and 3 select the extra
     * paths in loadAd, onNoAD and onADLoaded.
     */
    private int debugMode;

    public GDTSDK_StoreAdView(@NonNull Activity context) {
        super(context);
        activity = context;
    }

    /**
     * Resets adShown so the new plan gets a fresh view; nothing else happens until setAdView has
     * supplied an AdView.
     */
    @Override
    public void bindAdData(@NonNull AdPlan data) {
        this.adData = data;
        adShown = false;
        AdView adView = this.adView;
        if (adData == null || adView == null) {
            return;
        }
        if (adQueue.isEmpty()) {
            loadAd();
        } else {
            load();
        }
    }

    @Override
    public void load() {
        // Shows nothing unless a plan is bound, the AdView is showing and no ad was shown since
        // the last bind.
        if (adData == null || adView == null || !adView.isShowing()
                || adShown) {
            return;
        }
        // The old SDK view is destroyed as well as removed, and removeAllViews also drops any
        // other child of this frame.
        if (currentView != null) {
            currentView.destroy();
            removeAllViews();
        }
        currentView = null;
        currentView = adQueue.poll();
        // render() is called before addView, then listeners get onAdShow with the bound plan.
        if (currentView != null) {
            currentView.render();
            addView(currentView);
            adShown = true;
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdShow(adData);
            }
        } else {
            // Empty queue: a new request, which loadAd drops if one was already made.
            loadAd();
        }
    }

    @Override
    public boolean isLoaded() {
        // True only after load placed a view since the last bindAdData.
        return adShown;
    }

    @Override
    public synchronized void destroy() {
        if (currentView != null) {
            currentView.destroy();
        }
        currentView = null;

        if (listeners != null) {
            listeners.clear();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        destroyed = true;
        adView = null;
        activity = null;
    }

    @Override
    public synchronized void onResume() {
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
        return adData;
    }


    @Override
    public void onNoAD(final AdError adError) {
        if (getAdType() == 3) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Delivery is skipped if destroy ran during the delay.
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
                        return;
                    }
                    if (adError != null) {
                        for (int i = 0; listeners != null && i < listeners.size(); i++) {
                            listeners.get(i).onAdError(adData, adError.getErrorCode(), adError.getErrorMsg());
                        }
                    }
                }
            }, 2 * 60 * 1000);
            return;
        }
        if (destroyed) {
            AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
            return;
        }
        if (adError != null) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, adError.getErrorCode(), adError.getErrorMsg());
            }
        }
    }

    @Override
    public boolean isVisible() {
        // Needs a plan, an AdView and some earlier non-empty result; it does not check that a view
        // is on screen.
        return adData != null && adView != null && hasAds;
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
    public View getRealView() {
        return this;
    }

    @Override
    public void onADLoaded(final List<NativeExpressADView> adList) {
        if (getAdType() == 3) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
                        return;
                    }
                    addAdViews(adList);
                }
            }, 2 * 60 * 1000);
            return;
        }
        if (destroyed) {
            AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
            return;
        }
        addAdViews(adList);
    }

    /**
     * A null or empty list is reported to listeners as an error with code 0.
     */
    private void addAdViews(List<NativeExpressADView> adList) {
        if (adList == null || adList.isEmpty()) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, " no ad data");
            }
            return;
        }
        // All views join the queue; one is shown at once only if nothing was shown since the last
        // bind.
        adQueue.addAll(adList);
        hasAds = true;
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoaded(adData);
        }
        if (!adShown) {
            load();
        }
    }

    @Override
    public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onRenderFail(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADExposure(NativeExpressADView nativeExpressADView) {
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdClose(adData);
        }
    }

    @Override
    public void onADClicked(NativeExpressADView nativeExpressADView) {
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdPlay(adData);
        }
    }

    @Override
    public void onADClosed(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

    }

    private void loadAd() {
        // Returns once a request was made, or when there is no plan or no Activity, as after
        // destroy.
        if (requested) {
            return;
        }
        if (adData == null || activity == null) {
            return;
        }
        // Mode 2 reports loading and marks the request as made without calling the SDK, so no
        // result follows.
        if (getAdType() == 2) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }
            requested = true;
            return;
        }
        if (expressAd == null) {
            // Full width with automatic height; created once and reused.
            expressAd = new NativeExpressAD(activity, new com.qq.e.ads.nativ.ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                    "0", adData.adMediaId, this);
        }
        try {
            // Asks for one ad; requested is set only if loadAD does not throw, so after a thrown
            // exception the next loadAd may try again.
            expressAd.loadAD(1);
            requested = true;
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }
            // Mode 1 sends "debug error" right after a real request, whose own result can still
            // arrive later.
            if (getAdType() == 1) {
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adData, 0, "debug error");
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            // Any exception from the request reaches listeners as "ad error" with code 0.
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "ad error");
            }
        }
    }
}
