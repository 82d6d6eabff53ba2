/*
 * Shows one SDK-supplied feed ad as a white banner card with a title, a description, a main image
 * and a logo. bindAdData stores the AdPlan and then either starts a request through loadAd or
 * renders a queued item through load. The SDK answers through a(List) or a(d). Those callbacks
 * queue the items whose r() is NORMAL, preload their images, notify listeners and call load. The
 * fields pendingAds, requested and rendered are shared by these paths, and nothing is shown until
 * setAdView has supplied an AdView that reports isShowing.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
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
public class BDSDK_Feed_BannerView extends ConstraintLayout implements a_2.b_2, FeedAdView {
    /**
     * Holds items kept from SDK callbacks whose r() equals NORMAL; load takes one from the head
     * per render, and the rest wait for the next bindAdData.
     */
    private Queue<e> pendingAds = new LinkedList<>();
    /**
     * Set the first time loadAd gets past its guard and never cleared in this class, so each
     * instance issues at most one SDK request; later empty-queue load calls return without effect.
     */
    private volatile boolean requested = false;
    /**
     * Becomes true once a callback has queued at least one usable item; isVisible depends on it.
     */
    private boolean hasData = false;
    private Activity activity;
    private AdView adView;
    private AdPlan adData;
    private List<AdListener> listeners;
    /**
     * Returned by getAdType: 1 reports a failure right after requesting, 2 skips the request, 3
     * delays SDK callbacks by 120000 ms; any other value takes the plain path.
     */
    private int debugMode;
    private a_2 ttAdNative;
    private TextView titleView;
    private TextView descView;
    private ImageView imageView;
    private TextView buttonView;
    private ImageView logoView;
    private e currentAd;
    /**
     * Set by destroy; from then on SDK callbacks only log and no longer reach listeners or views.
     */
    private boolean destroyed = false;
    /**
     * True after load has filled the views for the current AdPlan; bindAdData clears it so that a
     * new binding can render the next queued item.
     */
    private boolean rendered;
    /**
     * Main-looper handler, created only for the delayed mode-3 callbacks; destroy removes its
     * pending posts.
     */
    private Handler handler;

    public BDSDK_Feed_BannerView(@NonNull Activity ctx) {
        super(ctx);
        activity = ctx;
        LayoutInflater.from(ctx).inflate(R.layout.layout_bd_feed_banner, this);
        titleView = findViewById(R.id.tv_native_ad_title);
        descView = findViewById(R.id.tv_native_ad_desc);
        imageView = findViewById(R.id.iv_native_image);
        buttonView = findViewById(R.id.iv_native_ad_Btn);
        logoView = findViewById(R.id.iv_ad_logo);
        // Clicks anywhere on the card go to the rendered item through b(view) and reach listeners
        // as onAdPlay; before the first render currentAd is null and a click does nothing.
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
     * Returns without action until setAdView has been called. With an empty queue it goes to
     * loadAd; otherwise it goes straight to load, which falls back to loadAd once the queue
     * drains.
     */
    @Override
    public synchronized void bindAdData(@NonNull AdPlan adData) {
        this.adData = adData;
        rendered = false;
        AdView adView = this.adView;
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
        // Callbacks that arrive while the AdView is not showing leave their items queued, and a
        // later bindAdData renders them.
        if (adData == null || adView == null || !adView.isShowing() || rendered) return;
        // poll removes the item whether or not it passes the check below, so a rejected item is
        // dropped.
        currentAd = pendingAds.poll();
        if (currentAd != null) {
            if (currentAd.r() != e.a_2.NORMAL) {
                setVisibility(GONE);
                AdLogger.debug("出错了，格式匹配错误");
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adData, 0, "资源类型不一致");
                }
            } else {
                setVisibility(VISIBLE);
                setBackgroundColor(Color.WHITE);
                titleView.setText(currentAd.a());
                descView.setText(currentAd.b());
                imageView.setVisibility(VISIBLE);
                // The description row is hidden when the text is null or empty, so the layout
                // closes the gap.
                if (TextUtils.isEmpty(currentAd.b())) {
                    descView.setVisibility(GONE);
                } else {
                    descView.setVisibility(VISIBLE);
                }
                ImageLoader.loadImageWithPlaceholder(getContext(), currentAd.d(), R.drawable.default_banner, imageView);
                ImageLoader.loadImage(getContext(), currentAd.i(), logoView);
                currentAd.a(this);
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdClose(adData);
                }
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdShow(adData);
                }
                // Marks this binding as done; isLoaded reports this flag and further load calls
                // return early.
                rendered = true;
            }
        } else {
            // The queue is empty, so more items are requested; this does nothing if a request was
            // already made.
            loadAd();
        }
    }

    @Override
    public boolean isLoaded() {
        return rendered;
    }

    /**
     * Releases the a_2 instance, the listeners, the delayed posts and the references. destroyed
     * turns later SDK callbacks into log lines, and the null activity also blocks loadAd.
     */
    @Override
    public synchronized void destroy() {
        if (ttAdNative != null) {
            ttAdNative.a();
        }
        ttAdNative = null;
        if (adView != null) removeView(adView);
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


    @Override
    public void show() {
    }

    private void loadAd() {
        if (requested || activity == null) return;
        int adp = getAdType();
        // Mode 2 reports loading and marks the request as done without calling the SDK, so no SDK
        // callback follows.
        if (adp == 2) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }
            requested = true;
            return;
        }

        DisplayMetrics dpm = GlobalApp.getInstance().getResources().getDisplayMetrics();
        // The slot size in pixels comes from a 640x360 base scaled by scaledDensity and truncated;
        // at a scaledDensity of 2.625 it is 1680x945.
        int w = (int) (640 * dpm.scaledDensity);
        int h = (int) (dpm.scaledDensity * 360);
        f adSlot = new f.a_2()
                .a(w)
                .b(h)
                .c(1).a();
        // getTTAdNative creates the a_2 instance on first use, with this view as the callback
        // target.
        getTTAdNative().a(adSlot);
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoading(adData);
        }
        requested = true;
        // Mode 1 still sends the request, then reports LOAD_AD_FAILED through the same a(d) path
        // that an SDK error takes.
        if (getAdType() == 1) {
            a(d.LOAD_AD_FAILED);
        }
    }

    /**
     * Preloads the d(), h(), i() and c() URLs of one item with default_banner as the placeholder;
     * handleAds runs it over the whole queue on each callback, so older items are preloaded again.
     */
    private void preloadImages(@NonNull e adData) {
        ImageLoader.preloadImage(getContext(), adData.d(), R.drawable.default_banner);
        ImageLoader.preloadImage(getContext(), adData.h(), R.drawable.default_banner);
        ImageLoader.preloadImage(getContext(), adData.i(), R.drawable.default_banner);
        ImageLoader.preloadImage(getContext(), adData.c(), R.drawable.default_banner);
    }

    private void loadImage(@NonNull e adData) {
        String url = adData.d();
        if (TextUtils.isEmpty(url)) {
            ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
        } else {
            ImageLoader.loadImageWithPlaceholder(getContext(), url, R.drawable.default_banner, imageView);
        }
    }

    /**
     * Created lazily and reused until destroy. Needs activity and adData non-null, which the
     * callers of loadAd check first.
     */
    private a_2 getTTAdNative() {
        if (ttAdNative == null) {
            ttAdNative = new a_2(activity.getApplicationContext(), adData.adMediaId, this);
        }
        return ttAdNative;
    }

    /**
     * True only after usable items have arrived and while both a plan and an AdView are set;
     * destroy nulls adView, so it is false from then on.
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
     * SDK success callback. In mode 3 the handling is posted to the main looper 120000 ms later;
     * otherwise it runs at once, and in both cases it is only logged once destroyed is set.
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
     * Example: three items with one non-NORMAL queue two; load renders one and the other waits for
     * the next binding. A null or empty list, or a batch with no usable item, leaves the queue as
     * it was.
     */
    private void handleAds(List<e> ads) {
        if (ads != null && !ads.isEmpty()) {
            for (e ad : ads) {
                if (ad.r() == e.a_2.NORMAL) {
                    pendingAds.add(ad);
                }
            }
        }
        // The error is reported only when the whole queue is empty, so a batch with no usable
        // items still counts as loaded if earlier items remain.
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
        // Renders at once only if this binding has not rendered yet; load still checks that the
        // AdView is showing.
        if (!rendered) {
            load();
        }
    }

    /**
     * SDK error callback, delayed in mode 3 in the same way as the success path and dropped after
     * destroy.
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
     * Reports the ordinal of the d constant as the code and its name as the message; a null error
     * notifies no one.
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
    public View getRealView() {
        return this;
    }

    @Override
    public void onPause() {

    }
}
