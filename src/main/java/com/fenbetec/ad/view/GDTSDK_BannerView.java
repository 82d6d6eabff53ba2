/*
 * Wraps an SDK banner as a FeedAdView. bindAdData stores the plan, and if the host AdView is
 * showing, load() builds a fresh BannerView inside this FrameLayout, starts its request and marks
 * the bind as loaded. The SDK then reports back through the BannerADListener methods, which pass
 * results to the registered AdListeners. debugMode, exposed as getAdType, can skip the request,
 * inject an error or delay the callbacks. setAdView must come before load does anything, and
 * destroy clears the host, activity, listeners and queued handler tasks, so later loads and
 * callbacks stop.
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
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;
import com.pelsatra.reader.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class GDTSDK_BannerView extends FrameLayout implements FeedAdView, BannerADListener
{
    /**
     * The plan currently bound. It is passed to every listener callback and supplies adMediaId for
     * the banner request.
     */
    private AdPlan adData;
    private BannerView bannerView;
    /**
     * Created lazily by addListener and null until then, which is why every loop over it checks
     * for null first.
     */
    private List<AdListener> listeners;
    /**
     * True once a banner request has been started for the current plan; each bindAdData resets it.
     */
    private boolean loaded = false;

    private AdView adView;
    /**
     * Set only by destroy. SDK callbacks and delayed tasks read it to drop results that arrive
     * afterwards.
     */
    private boolean destroyed = false;
    /**
     * Main-looper handler, created on first use in debug mode 3 to post delayed callbacks.
     */
    private Handler handler;

    private Activity activity;

    public GDTSDK_BannerView(@NonNull Activity activity)
    {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void bindAdData(@NonNull AdPlan adData)
    {
        this.adData = adData;
        // Resetting loaded lets the next load() request again, even when the same plan is bound
        // twice. Without a host no request is made here; a later load() while showing does it.
        loaded = false;
        if (this.adView == null || this.adData == null) {
            return;
        }
        if (adView.isShowing()) {
            load();
        }
    }

    @Override
    public boolean isVisible()
    {
        // Reports only that a plan and a host are set, not whether a banner has arrived.
        return adData != null && adView != null;
    }

    @Override
    public int getAdType()
    {
        // The branches below key off this value: 1 injects an error after the request, 2 skips the
        // request, 3 delays SDK callbacks.
        return debugMode;
    }

    @Override
    public void show()
    {
    }

    /**
     * Zero by default, which takes the plain path in every branch.
     */
    private int debugMode;

    @Override
    public void setDebugMode(int debugMode)
    {
        this.debugMode = debugMode;
    }

    @Override
    public AdPlan getADData()
    {
        return this.adData;
    }

    @Override
    public void load()
    {
        // Requests at most once per bind, because loaded stays true until bindAdData clears it.
        // After destroy, adView and activity are null, so this always returns.
        if (this.adData == null || this.adView == null || !adView.isShowing() || this.loaded || activity == null) {
            return;
        }
        int adType = getAdType();
        // Mode 2 notifies onAdLoading but creates no banner and leaves loaded false, so each later
        // load() repeats only the notification.
        if (adType == 2) {
            for (int i = 0; this.listeners != null && i < this.listeners.size(); i++) {
                this.listeners.get(i).onAdLoading(adData);
            }
            return;
        }

        // The previous banner is removed and destroyed before a new one takes its place, so at
        // most one child banner exists at a time.
        if (bannerView != null) {
            removeView(bannerView);
            bannerView.destroy();
        }
        bannerView = new BannerView(activity, ADSize.BANNER, "0", adData.adMediaId);
        bannerView.setRefresh(0);
        bannerView.setShowClose(false);

        // The listener is attached before addView and loadAD so that the SDK's results reach this
        // object.
        bannerView.setADListener(this);
        addView(bannerView);
        bannerView.loadAD();
        // loaded is set when the request starts, not when it succeeds, so a failed request still
        // blocks reloading until the next bind.
        this.loaded = true;
        for (int i = 0; this.listeners != null && i < this.listeners.size(); i++) {
            this.listeners.get(i).onAdLoading(adData);
        }
        // Mode 1 reports a synthetic error with code 0 right after the real request starts; the
        // real SDK callbacks can still follow.
        if (getAdType() == 1) {
            for (int i = 0; this.listeners != null && i < this.listeners.size(); i++) {
                this.listeners.get(i).onAdError(adData, 0, "debug error");
            }
        }
    }

    @Override
    public boolean isLoaded()
    {
        return this.loaded;
    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void destroy()
    {
        if (bannerView != null) {
            removeView(bannerView);
            bannerView.destroy();
        }

        if (listeners != null) {
            listeners.clear();
        }

        // Removing all messages cancels pending mode-3 callbacks; the destroyed flag then covers
        // results the SDK delivers later.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        destroyed = true;
        adView = null;
        activity = null;
    }

    @Override
    public synchronized void onResume()
    {
        // Resuming drops all listeners, as destroy does, so owners have to add listeners again to
        // keep receiving callbacks.
        if (listeners != null) {
            listeners.clear();
        }
    }

    @Override
    public synchronized void addListener(@NonNull AdListener listener)
    {
        if (this.listeners == null) {
            this.listeners = new ArrayList<>();
        }
        // Duplicates are skipped, so a listener added twice is notified once per event.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public synchronized void removeListener(@NonNull AdListener listener)
    {
        if (this.listeners != null && this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    @Override
    public View getRealView()
    {
        return this;
    }

    @Override
    public void setAdView(AdView adView)
    {
        this.adView = adView;
    }

    @Override
    public void onNoAD(final AdError error)
    {
        // debug mode 3 delays the callback by two minutes
        if (getAdType() == 3) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            // The delay is 1000 * 60 * 2 = 120000 ms. The task checks destroyed when it runs,
            // since the view may be destroyed during the wait.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
                        return;
                    }
                    for (int i = 0; listeners != null && i < listeners.size(); i++) {
                        listeners.get(i).onAdError(adData, error.getErrorCode(), error.getErrorMsg());
                    }
                }
            }, 1000 * 60 * 2);
            return;
        }
        // Late callbacks after destroy are only logged; listeners have been cleared by then
        // anyway.
        if (destroyed) {
            AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
            return;
        }
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdError(adData, error.getErrorCode(), error.getErrorMsg());
        }
    }

    @Override
    public void onADReceiv()
    {
        if (getAdType() == 3) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
                        return;
                    }
                    for (int i = 0; listeners != null && i < listeners.size(); i++) {
                        listeners.get(i).onAdLoaded(adData);
                    }
                    for (int i = 0; listeners != null && i < listeners.size(); i++) {
                        listeners.get(i).onAdShow(adData);
                    }
                }
            }, 1000 * 60 * 2);
            return;
        }
        if (destroyed) {
            AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
            return;
        }
        // A received banner is reported as loaded and then as shown, in that order, across all
        // listeners.
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoaded(adData);
        }
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdShow(adData);
        }
    }

    @Override
    public void onADExposure()
    {
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdClose(adData);
        }
    }

    @Override
    public void onADClicked()
    {
        // Logged only while a host is set, because the position comes from adView.
        if (adView != null) {
            AppLog.logInfo("GDT :: " + adView.getAdPosition() + " :: onADClicked :: " + adData);
        }
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdPlay(adData);
        }
    }

    @Override
    public void onADCloseOverlay()
    {
    }

    @Override
    public void onADLeftApplication()
    {
    }

    @Override
    public void onADOpenOverlay()
    {
    }

    @Override
    public void onADClosed()
    {
    }


}
