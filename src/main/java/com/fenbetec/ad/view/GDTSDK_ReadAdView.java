/*
 * Shows native express ads one at a time from a local FIFO queue and passes the SDK callbacks on
 * to registered AdListeners. bindAdData either asks requestAd for a batch when the queue is empty
 * or shows the next queued view through load(). onADLoaded, delayed by two minutes in debug mode
 * 3, hands the batch to enqueueAds, which clears requested, queues the views and calls load() if
 * nothing is showing. The requested flag prevents overlapping requests, adShowing keeps the shown
 * ad until the next bind, and hasAdData makes isVisible true after the first non-empty batch.
 * destroy releases the shown view, empties the listeners and cancels delayed callbacks.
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

public class GDTSDK_ReadAdView extends FrameLayout implements FeedAdView, NativeExpressAD.NativeExpressADListener {
    private Activity activity;
    /**
     * Built on the first real request and reused for every later batch.
     */
    private NativeExpressAD nativeAd;
    /**
     * True while a queued view is on screen for the current binding; bindAdData clears it, and
     * load() will not replace the shown view while it is set.
     */
    private boolean adShowing;
    private List<AdListener> listeners;
    private Handler handler;
    private boolean destroyed = false;
    private AdPlan adPlan;
    private AdView adView;
    private int debugMode;
    /**
     * Views received but not yet shown; load() takes from the head, and new batches are appended
     * at the tail.
     */
    private Queue<NativeExpressADView> adQueue = new LinkedList<>();
    private NativeExpressADView currentView;
    /**
     * Set by the first non-empty batch and never cleared.
     */
    private boolean hasAdData = false;

    public GDTSDK_ReadAdView(@NonNull Activity context) {
        super(context);
        activity = context;
    }

    @Override
    public void bindAdData(@NonNull AdPlan adPlan) {
        this.adPlan = adPlan;
        // Cleared so the load() call below is allowed to replace the ad shown for the previous
        // plan.
        adShowing = false;
        if (this.adPlan == null || this.adView == null) return;
        // An empty queue triggers a request; otherwise the next queued ad is shown. requestAd()
        // returns at once while a successful request is pending; requested is cleared when its
        // batch arrives.
        if (adQueue.isEmpty()) requestAd();
        else load();
    }

    @Override
    public void load() {
        // Returns when inputs are missing, the host is not showing, or an ad is already shown for
        // this binding.
        if (this.adPlan == null || this.adView == null || !adView.isShowing() || adShowing) {
            return;
        }
        // The previous view is destroyed and every child removed before the next one is added.
        if (currentView != null) {
            currentView.destroy();
            removeAllViews();
        }
        currentView = null;
        currentView = adQueue.poll();
        // With an empty queue nothing is shown and adShowing stays false, so the next batch
        // through enqueueAds calls load() again.
        if (currentView == null) return;
        // Rendered before it is attached to this layout.
        currentView.render();
        addView(currentView);
        adShowing = true;
        // onAdShow fires once per dequeued view, when it is attached.
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdShow(adPlan);
        }
    }

    @Override
    public boolean isLoaded() {
        // Reports that a queued ad is on screen, not that a request finished.
        return adShowing;
    }

    @Override
    public synchronized void destroy() {
        if (currentView != null) currentView.destroy();
        currentView = null;
        if (listeners != null) listeners.clear();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        // Together with the null activity, this stops requestAd and the delayed callbacks after
        // destroy.
        destroyed = true;
        adView = null;
        activity = null;
    }

    @Override
    public synchronized void addListener(@NonNull AdListener listener) {
        if (listeners == null) listeners = new ArrayList<>();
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
        return adPlan;
    }

    @Override
    public View getRealView() {
        return this;
    }

    /**
     * Same shape as onADLoaded: debug mode 3 delays the error by two minutes, and a null error
     * object notifies nobody.
     */
    @Override
    public void onNoAD(final AdError adError) {
        // debug mode 3: deliver the callback after a delay
        if (getAdType() == 3) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
                        return;
                    }

                    if (adError != null) {
                        for (int i = 0; listeners != null && i < listeners.size(); i++) {
                            AdListener adListener = listeners.get(i);
                            adListener.onAdError(adPlan, adError.getErrorCode(), adError.getErrorMsg());
                        }
                    }
                }
            }, 120000L);
        } else {
            if (destroyed) {
                AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
                return;
            }

            if (adError != null) {
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    AdListener adListener = listeners.get(i);
                    adListener.onAdError(adPlan, adError.getErrorCode(), adError.getErrorMsg());
                }
            }
        }
    }

    @Override
    public boolean isVisible() {
        // Unlike a bare plan check, this needs at least one batch to have arrived.
        return this.adPlan != null && this.adView != null && hasAdData;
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
    public void onADLoaded(final List<NativeExpressADView> ads) {
        // debug mode 3: deliver the callback after a delay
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

                    // The destroyed check just above skips queueing if the view was destroyed
                    // during the delay.
                    enqueueAds(ads);
                }
            }, 120000L);
        } else {
            if (destroyed) {
                AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
                return;
            }

            enqueueAds(ads);
        }

    }

    private void enqueueAds(List<NativeExpressADView> ads) {
        // Cleared first, so even an empty batch lets the next bindAdData issue a new request.
        requested = false;
        // A null or empty batch is reported as an error with code 0 and nothing is queued.
        if (ads == null || ads.isEmpty()) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adPlan, 0, " no ad data");
            }
        } else {
            // A batch of one arriving while one ad is still queued leaves two queued; the older
            // one is shown first.
            adQueue.addAll(ads);
            hasAdData = true;
            // 数据填充
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoaded(adPlan);
            }
            // load ads
            if (!adShowing) load();
        }
    }

    @Override
    public void onADExposure(NativeExpressADView nativeExpressADView) {
        if (adView != null) {
            // Logs the shown ad's title only when an AdView is set.
            AppLog.logInfo("GDT :: " + adView.getAdPosition() + " :: 展示 :: " + nativeExpressADView.getBoundData().getTitle());
        }

        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            AdListener adListener = listeners.get(i);
            // Exposure is reported to listeners through onAdClose.
            adListener.onAdClose(adPlan);
        }
    }

    @Override
    public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onRenderFail(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADClicked(NativeExpressADView nativeExpressADView) {
        if (adView != null) {
            AppLog.logInfo("GDT :: " + adView.getAdPosition() + " :: 点击 :: " + nativeExpressADView.getBoundData().getTitle());
        }

        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            AdListener adListener = listeners.get(i);
            // Clicks reach listeners as onAdPlay.
            adListener.onAdPlay(adPlan);
        }
    }

    @Override
    public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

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

    /**
     * Issues at most one batch request at a time and tells listeners it is loading; the batch
     * comes back through onADLoaded.
     */
    private void requestAd() {
        // A pending request, or the debug-mode-2 flag, makes further calls return here.
        if (requested) return;
        if (adPlan == null || activity == null)
            return;
        // debug mode 2: report loading without requesting an ad
        if (getAdType() == 2) {
            if (listeners != null) {
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdLoading(adPlan);
                }
            }
            // Setting requested makes later bindAdData calls with an empty queue return at the
            // first check.
            requested = true;
            return;
        }
        if (nativeAd == null) {
            // Full-width, auto-height size with the plan's adMediaId, fixed when the object is
            // first built.
            nativeAd = new NativeExpressAD(activity, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), "0", adPlan.adMediaId, this);
        }
        try {
            // Each request asks the SDK for one ad.
            nativeAd.loadAD(1);
            // Set only after loadAD returns; if it throws, requested stays false, so a later bind
            // can retry.
            requested = true;
            if (listeners != null) {
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdLoading(adPlan);
                }
            }
            // debug mode 1: simulate an error after the request
            if (getAdType() == 1) {
                if (listeners != null) {
                    for (int i = 0; listeners != null && i < listeners.size(); i++) {
                        listeners.get(i).onAdError(adPlan, 0, "debug error");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listeners != null) {
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adPlan, 0, "ad error");
                }
            }
        }
    }

    /**
     * volatile because it is read and written both in the SDK callbacks and in the binding calls.
     */
    private volatile boolean requested = false;

    @Override
    public synchronized void onResume() {
    }

    @Override
    public void onPause() {

    }

    @Override
    public void show() {

    }

}
