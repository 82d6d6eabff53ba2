/*
 * Shows one SDK-supplied feed ad as a shelf tile with a title, a cover image and an icon on a
 * white background. bindAdData stores the AdPlan and either asks the SDK for items through loadAd
 * or renders a queued one through load. The SDK success callback a(List) queues the items whose
 * r() is NORMAL, preloads their images, notifies listeners and calls load. a(d) forwards errors.
 * Rendering waits until setAdView has supplied an AdView that reports isShowing, and destroy cuts
 * callbacks off from listeners and views.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.a.a.a_2;
import com.baidu.a.a.d;
import com.baidu.a.a.e;
import com.baidu.a.a.f;
import com.byteam.reader.R;
import com.fenbetec.ad.AdLogger;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.FeedAdView;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Description：百度信息流广告
 */
public class BDSDK_Feed_ShelfAdView extends ConstraintLayout implements a_2.b_2, FeedAdView {
    /**
     * Holds items whose r() equals NORMAL; each render takes the head, and the remaining items
     * serve later bindings.
     */
    private Queue<e> pendingAds = new LinkedList<>();
    /**
     * Set once loadAd has run and never cleared in this class, so each instance sends at most one
     * SDK request.
     */
    private volatile boolean requested = false;
    /**
     * Set when a callback has queued at least one usable item; isVisible depends on it.
     */
    private boolean hasData = false;
    private Activity activity;
    private AdView adView;
    private AdPlan adData;
    private List<AdListener> listeners;
    /**
     * Values used: 1 reports a failure right after requesting, 2 skips the request, 3 delays SDK
     * callbacks by 120000 ms.
     */
    private int debugMode;
    private a_2 ttAdNative;
    private TextView titleView;
    private ImageView imageView;
    private ImageView iconView;
    private e currentAd;
    /**
     * Set by destroy so SDK callbacks arriving later only log.
     */
    private boolean destroyed = false;
    /**
     * Set when load has filled the views for the current plan and cleared by bindAdData, which
     * lets the next queued item render.
     */
    private boolean rendered;
    private Handler handler;

    public BDSDK_Feed_ShelfAdView(@NonNull Activity ctx) {
        super(ctx);
        setBackgroundColor(Color.WHITE);
        activity = ctx;
        LayoutInflater.from(ctx).inflate(R.layout.layout_bd_feed_shelf_ad, this);
        titleView = findViewById(R.id.tv_native_ad_title);
        imageView = findViewById(R.id.iv_native_image);
        iconView = findViewById(R.id.iv_native_icon);
        // A click on the tile is passed to the rendered item through b(view) and reported as
        // onAdPlay; it does nothing before the first render.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentAd != null) {
                    currentAd.b(view);
                    for (int i = 0; listeners != null && i < listeners.size(); i++) {
                        listeners.get(i).onAdPlay(adData);
                    }

                }
            }
        });
    }

    /**
     * Does nothing before setAdView. An empty queue leads to loadAd; otherwise load renders the
     * head item, or falls back to loadAd itself if that item is missing.
     */
    @Override
    public void bindAdData(@NonNull AdPlan adData) {
        this.adData = adData;
        rendered = false;
        if (this.adData == null || this.adView == null) return;
        if (pendingAds.isEmpty()) {
            loadAd();
        } else {
            load();
        }
    }


    @Override
    public AdPlan getADData() {
        return adData;
    }


    @Override
    public void load() {
        // Items that arrive while the AdView is not showing stay queued for a later bindAdData.
        if (adData == null || adView == null || !adView.isShowing() || rendered) return;
        // The item leaves the queue even when it fails the check below.
        currentAd = pendingAds.poll();
        if (currentAd != null) {
            if (currentAd.r() != e.a_2.NORMAL) {
                AdLogger.debug("出错了，格式匹配错误");
                setVisibility(GONE);
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adData, 0, "资源类型不一致");
                }
            } else {
                setVisibility(VISIBLE);
                titleView.setText(currentAd.a());
                imageView.setVisibility(VISIBLE);
                // The cover uses default_cover as the placeholder while the URL from d() loads;
                // the icon comes from i().
                ImageLoader.loadImageWithPlaceholder(getContext(), currentAd.d(), R.drawable.default_cover, imageView);
                ImageLoader.loadImage(getContext(), currentAd.i(), iconView);
                currentAd.a(this);
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdShow(adData);
                }
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdClose(adData);
                }
                // Marks this binding as rendered; isLoaded returns this flag.
                rendered = true;
            }
        } else {
            // An empty queue triggers loadAd, which returns at once if a request was already sent.
            loadAd();
        }
    }

    @Override
    public boolean isLoaded() {
        return rendered;
    }

    /**
     * Releases the a_2 instance and clears the listeners and pending posts; destroyed makes later
     * SDK callbacks only log, and the null activity blocks any new request.
     */
    @Override
    public synchronized void destroy() {
        if (ttAdNative != null) {
            ttAdNative.a();
        }
        ttAdNative = null;

        if (adView != null) removeView(adView);
        adView = null;
        if (listeners != null) listeners.clear();
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = null;
        destroyed = true;
        activity = null;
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
    public void setAdView(AdView adPosView) {
        this.adView = adPosView;
    }



    private void loadAd() {
        if (requested || activity == null) return;
        int adp = getAdType();
        // Mode 2 announces loading and marks the request as sent without contacting the SDK, so no
        // callback follows.
        if (adp == 2) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }
            requested = true;
            return;
        }
        DisplayMetrics dpm = GlobalApp.getInstance().getResources().getDisplayMetrics();
        // The slot is a 640x960 base scaled by scaledDensity and truncated to pixels; at 2.625 it
        // is 1680x2520.
        int w = (int) (640 * dpm.scaledDensity);
        int h = (int) (dpm.scaledDensity * 960);
        f adSlot = new f.a_2()
                .a(w)
                .b(h)
                .c(1).a();
        // getTTAdNative builds the a_2 instance on first use, passing this view as the callback
        // target.
        getTTAdNative().a(adSlot);
        requested = true;
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoading(adData);
        }
        // Mode 1 sends the request, then reports LOAD_AD_FAILED through a(d), the path an SDK
        // error takes.
        if (getAdType() == 1) {
            a(d.LOAD_AD_FAILED);
        }
    }

    /**
     * Preloads the cover URL with default_cover and the icon URL with default_banner; handleAds
     * calls it for every queued item on each callback.
     */
    private void preloadImages(@NonNull e adData) {
        ImageLoader.preloadImage(getContext(), adData.d(), R.drawable.default_cover);
        ImageLoader.preloadImage(getContext(), adData.i(), R.drawable.default_banner);
    }

    /**
     * Built once and kept until destroy; relies on activity and adData being non-null, which
     * loadAd's callers ensure.
     */
    private a_2 getTTAdNative() {

        if (ttAdNative == null) {
            ttAdNative = new a_2(activity.getApplicationContext(), adData.adMediaId, this);
        }
        return ttAdNative;
    }

    /**
     * False until usable items have arrived, and false after destroy because adView is then null.
     */
    @Override
    public boolean isVisible() {
        return adData != null && adView != null && hasData;
    }

    @Override
    public int getAdType() {
        return debugMode;
    }

    @Override
    public void setDebugMode(int mode) {
        this.debugMode = mode;
    }

    /**
     * SDK success callback. In mode 3 handling runs on the main looper 120000 ms later; otherwise
     * it runs at once, and it is only logged after destroy.
     */
    @Override
    public void a(final List<e> ads) {
        // debug mode 3 delays the callback by two minutes
        if (getAdType() == 3) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (!destroyed) {
                        handleAds(ads);
                        return;
                    }
                    handler = null;
                    AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
                }

            }, 120000);
        } else {
            if (!destroyed) {
                handleAds(ads);
            } else {
                AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
            }
        }
    }

    /**
     * Keeps only NORMAL items. An error is reported only if the queue as a whole is empty, so a
     * bad batch passes when older items remain. Otherwise listeners get onAdLoaded and, if this
     * binding has not rendered yet, load shows the head item.
     */
    private void handleAds(List<e> ads) {
        if (ads != null && !ads.isEmpty()) {
            for (e ad : ads) {
                if (ad.r() == e.a_2.NORMAL) {
                    pendingAds.add(ad);
                }
            }
        }
        if (pendingAds.isEmpty()) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "广告格式不正确");
            }
            return;
        }
        hasData = true;
        for (e ad : pendingAds) {
            preloadImages(ad);
        }
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoaded(adData);
        }
        if (!rendered) {
            load();
        }
    }

    /**
     * SDK error callback with the same mode-3 delay and the same destroyed check as the success
     * path.
     */
    @Override
    public void a(final d error) {
        if (getAdType() == 3) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (!destroyed) {
                        notifyError(error);
                        return;
                    }
                    handler = null;
                    AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
                }
            }, 120000);
        } else {
            if (!destroyed) {
                notifyError(error);
            } else {
                AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
            }
        }
    }

    /**
     * Listeners receive the ordinal of the d constant as the code and its name as the message; a
     * null error is not reported.
     */
    private void notifyError(d error) {
        if (error != null) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, error.ordinal(), error.name());
            }
        }
    }

    @Override
    public synchronized void onResume() {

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
