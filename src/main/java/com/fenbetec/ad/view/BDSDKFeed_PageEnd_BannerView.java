/*
 * Shows one native ad at a time in this layout, with an optional recommendation row, and
 * implements the callback interface handed to the loader built in getTTAdNative. bindAdData stores
 * the plan and either starts a request or renders the next queued item through load. The success
 * callback a(List) fills adQueue through showAds, which then calls load if nothing is rendered
 * yet. load only renders while an AdView is set and showing, so setAdView must come before
 * bindAdData. The value from getAdType changes this path: 2 skips the request, 1 forces a failure,
 * and 3 delays both callbacks.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.a.a.e;
import com.baidu.a.a.f;
import com.baidu.mobads.component.XNativeView;
import com.byteam.reader.R;
import com.fenbetec.ad.AdLogger;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.FeedAdView;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BDSDKFeed_PageEnd_BannerView extends ConstraintLayout implements com.baidu.a.a.a_2.b_2, FeedAdView {
    /**
     * Only showAds adds to this queue, and only items whose r() is NORMAL or VIDEO; each load call
     * takes one item.
     */
    private Queue<e> adQueue = new LinkedList<>();
    private List<AdListener> listeners;
    private com.baidu.a.a.a_2 adNative;
    private AdPlan adData;
    private Activity activity;
    private AdView adView;

    private TextView titleView;
    private TextView descView;
    private ImageView imageView;
    private FrameLayout mainContainer;
    private TextView iconView;
    private TextView adButtonView;
    private ImageView logoView;
    private XNativeView videoView;
    private ConstraintLayout recommendLayout;
    private TextView recommendTitleView;
    private TextView recommendButtonView;

    /**
     * Set once load has filled the views; bindAdData clears it so a new plan gets a new item, and
     * while it is true load and showAds do not render again.
     */
    private boolean adRendered;

    /**
     * Set by requestAd and never cleared in this class, so each instance sends at most one
     * request; later empty queues end at requestAd's early return.
     */
    private volatile boolean requested = false;
    private int debugMode;
    /**
     * Set in showAds when at least one usable item arrived; isVisible reports it.
     */
    private boolean hasLoaded = false;
    private e currentAd;
    /**
     * Main-looper handler, created lazily and only in debug mode 3, that holds the delayed
     * callbacks.
     */
    private Handler timeoutHandler;
    /**
     * Set by destroy so that callbacks arriving later return before they touch views or listeners.
     */
    private boolean destroyed = false;

    public BDSDKFeed_PageEnd_BannerView(@NonNull Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(0xFFFFFFFF);
        LayoutInflater.from(activity).inflate(R.layout.layout_new_read_pageend_ad_banner, this);
        titleView = findViewById(R.id.tv_native_ad_title);
        descView = findViewById(R.id.tv_native_ad_desc);
        imageView = findViewById(R.id.iv_native_image);
        videoView = findViewById(R.id.xn_videoview);
        mainContainer = findViewById(R.id.ad_main_container);
        iconView = findViewById(R.id.iv_native_icon);
        adButtonView = findViewById(R.id.iv_native_ad_Btn);
        logoView = findViewById(R.id.iv_ad_logo);

        recommendLayout = findViewById(R.id.tv_recommend_layout);
        recommendTitleView = findViewById(R.id.tv_recommend_title);
        recommendButtonView = findViewById(R.id.tv_recommend_btn);

        // Reads adData at click time, so the row always follows the plan from the latest
        // bindAdData.
        recommendLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Recommend recommend = adData.recommend;
                if (recommend != null) {
                    Recommend.onClick(activity.getApplicationContext(), recommend);
                }
            }
        });

        // A tap elsewhere on the view acts only once load has polled an item: it passes the tapped
        // view to currentAd.b, then notifies onAdPlay.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentAd != null) {
                    currentAd.b(v);
                    if (listeners != null) {
                        for (int i = 0; i < listeners.size(); i++) {
                            listeners.get(i).onAdPlay(adData);
                        }
                    }
                }
            }
        });
    }

    /**
     * Called at the end of every load: shows the recommend title when the plan has one and hides
     * the row otherwise.
     */
    public void updateRecommend(@NonNull AdPlan adData) {
        if (adData == null) {
            return;
        }
        Recommend recommend = adData.recommend;
        if (recommend == null) {
            recommendLayout.setVisibility(View.GONE);
        } else {
            recommendLayout.setVisibility(VISIBLE);
            recommendTitleView.setText(recommend.title);
        }
    }

    /**
     * Clearing adRendered first lets load render again for the new plan; without an AdView the
     * plan is stored but nothing is requested or drawn.
     */
    @Override
    public void bindAdData(@NonNull AdPlan adData) {
        this.adData = adData;
        adRendered = false;
        if (this.adData == null || this.adView == null) {
            return;
        }
        if (adQueue.isEmpty()) {
            requestAd();
        } else {
            load();
        }
    }

    /**
     * Renders only when a plan is bound, an AdView is showing and nothing is rendered yet; an
     * empty queue falls through to requestAd instead.
     */
    @Override
    public void load() {
        if (adData == null || adView == null || !adView.isShowing() || adRendered) {
            return;
        }
        currentAd = adQueue.poll();
        if (currentAd != null) {
            if (currentAd.r() == e.a_2.HTML) { //格式匹配错误
                AdLogger.log("出错了，格式匹配错误");
                // The view is hidden and error code 0 is reported, while adRendered stays false so
                // a later load can try the next queued item.
                setVisibility(View.GONE);

                if (listeners != null) {
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onAdError(adData, 0, "资源类型不一致");
                    }
                }
            } else if (currentAd.r() == e.a_2.NORMAL) {
                setVisibility(View.VISIBLE);
                titleView.setText(currentAd.a());
                descView.setText(currentAd.b());

                // Hides the description row when the text is empty, so no blank line is left under
                // the title.
                if (TextUtils.isEmpty(currentAd.b())) {
                    descView.setVisibility(GONE);
                } else {
                    descView.setVisibility(VISIBLE);
                }

                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                ImageLoader.loadImageWithPlaceholder(getContext(), currentAd.d(), R.drawable.default_banner, imageView);
                ImageLoader.loadImage(getContext(), currentAd.i(), logoView);
                logoView.setVisibility(View.VISIBLE);

                currentAd.a(this);
                if (listeners != null) {
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onAdClose(adData);
                    }
                }

                if (listeners != null) {
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onAdShow(adData);
                    }
                }
                // Set after the listener calls here, but before them in the VIDEO branch, so
                // isLoaded() seen from onAdClose differs by ad type.
                adRendered = true;
            } else if (currentAd.r() == e.a_2.VIDEO) {
                // Same text handling as the NORMAL branch, but the image view is swapped for the
                // video view, which takes the item and renders it.
                setVisibility(View.VISIBLE);
                titleView.setText(currentAd.a());
                descView.setText(currentAd.b());

                logoView.setVisibility(View.GONE);

                // Holds the same value as the description text and is only used to decide whether
                // the description row is shown.
                String url = currentAd.b();
                ImageLoader.loadImage(getContext(), currentAd.i(), logoView);
                logoView.setVisibility(View.VISIBLE);

                if (TextUtils.isEmpty(url)) {
                    descView.setVisibility(GONE);
                } else {
                    descView.setVisibility(VISIBLE);
                }
                imageView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                videoView.setNativeItem(currentAd);
                videoView.setNativeViewClickListener(new XNativeView.INativeViewClickListener() {
                    @Override
                    public void onNativeViewClick(XNativeView view) {
                    }
                });
                currentAd.a(this);
                videoView.render();

                adRendered = true;
                if (listeners != null) {
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onAdClose(adData);
                    }
                }

                if (listeners != null) {
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onAdShow(adData);
                    }
                }
            }
        } else {
            requestAd();
        }
        // Runs even when the queue was empty and a request was just started, so the recommend row
        // can appear before any ad.
        updateRecommend(adData);
    }

    @Override
    public boolean isVisible() {
        // True only after showAds has queued usable items for a bound plan with an AdView set.
        return adData != null && adView != null && hasLoaded;
    }

    @Override
    public boolean isLoaded() {
        return adRendered;
    }

    @Override
    public void show() {
    }

    @Override
    public synchronized void destroy() {
        if (adNative != null) {
            adNative.a();
        }
        adNative = null;
        if (listeners != null) {
            listeners.clear();
        }
        if (adView != null) {
            removeView(adView);
        }
        adView = null;
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        timeoutHandler = null;
        destroyed = true;
        activity = null;
    }

    @Override
    public void onPause() {
    }

    @Override
    public synchronized void onResume() {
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
    public AdPlan getADData() {
        return adData;
    }

    @Override
    public View getRealView() {
        return this;
    }

    @Override
    public void setAdView(AdView adView) {
        this.adView = adView;
    }

    /**
     * Returns early after a request has been sent or once destroy has cleared the activity.
     */
    private void requestAd() {
        if (requested || activity == null) {
            return;
        }
        // Debug mode 2 reports loading and marks the request as sent without sending one, so no
        // result ever arrives.
        if (getAdType() == 2) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }
            requested = true;
            return;
        }
        // 计算adslot
        float density = GlobalApp.getInstance().getResources().getDisplayMetrics().scaledDensity;
        // The slot is 640 by 360 scaled by scaledDensity, with fractions cut off by the cast: at
        // 2.0 that gives 1280 by 720, and at 1.5 it gives 960 by 540.
        int width = (int) (density * 640);
        int height = (int) (density * 360);
        f adSlot = new f.a_2().a(width).b(height).c(1).a();
        // 加载广告
        getTTAdNative().a(adSlot);
        requested = true;
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoading(adData);
        }
        // Debug mode 1 sends the real request but at once reports LOAD_AD_FAILED through the error
        // callback.
        if (getAdType() == 1) {
            a(com.baidu.a.a.d.LOAD_AD_FAILED);
        }
    }

    /**
     * Warms the image cache for four URLs of each item, with default_banner as the placeholder, so
     * load can draw without waiting.
     */
    private void preloadImages(@NonNull e adItem) {
        ImageLoader.preloadImage(getContext(), adItem.d(), R.drawable.default_banner);
        ImageLoader.preloadImage(getContext(), adItem.h(), R.drawable.default_banner);
        ImageLoader.preloadImage(getContext(), adItem.i(), R.drawable.default_banner); // logo图
        ImageLoader.preloadImage(getContext(), adItem.c(), R.drawable.default_banner);
    }

    /**
     * Built once with the application context and the plan's adMediaId, then reused; callers reach
     * it only after adData has been checked for null.
     */
    private com.baidu.a.a.a_2 getTTAdNative() {
        if (adNative == null) {
            adNative = new com.baidu.a.a.a_2(activity.getApplicationContext(), adData.adMediaId, this);
        }
        return adNative;
    }

    private void setAdPicSize(int ratio) {
        ConstraintLayout.LayoutParams mainContainerParams = (LayoutParams) mainContainer.getLayoutParams();
        mainContainerParams.dimensionRatio = ratio + ":" + 100;
        mainContainer.setLayoutParams(mainContainerParams);
    }

    @Override
    public int getAdType() {
        return debugMode;
    }

    @Override
    public void setDebugMode(int type) {
        debugMode = type;
    }

    @Override
    public void a(final List<e> adList) {
        // in debug mode 3 the result is delivered two minutes late
        if (getAdType() == 3) {
            if (timeoutHandler == null) {
                timeoutHandler = new Handler(Looper.getMainLooper());
            }
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        timeoutHandler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
                        return;
                    }
                    showAds(adList);
                }
            }, 1000 * 60 * 2);
        } else {
            if (destroyed) {
                AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
                return;
            }
            showAds(adList);
        }
    }

    @Override
    public void a(final com.baidu.a.a.d i) {
        // in debug mode 3 the error is delivered two minutes late
        if (getAdType() == 3) {
            if (timeoutHandler == null) {
                timeoutHandler = new Handler(Looper.getMainLooper());
            }
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        timeoutHandler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
                        return;
                    }
                    notifyAdError(i);
                }
            }, 1000 * 60 * 2);
        } else {
            if (destroyed) {
                AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
                return;
            }
            notifyAdError(i);
        }
    }

    /**
     * A null error is ignored; otherwise the enum ordinal becomes the error code and its name the
     * message.
     */
    private void notifyAdError(com.baidu.a.a.d error) {
        if (error != null) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, error.ordinal(), error.name());
            }
        }
    }

    /**
     * New items are appended after any already queued. If the queue is still empty after
     * filtering, LOAD_AD_FAILED is reported instead of onAdLoaded.
     */
    private void showAds(List<e> adList) {
        if (adList != null && !adList.isEmpty()) {
            for (e adItem : adList) {
                if (adItem.r() == e.a_2.NORMAL || adItem.r() == e.a_2.VIDEO) { //格式匹配
                    adQueue.add(adItem);
                }
            }
        }
        if (!adQueue.isEmpty()) {
            hasLoaded = true;
            for (e adItem : adQueue) {
                preloadImages(adItem);
            }
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoaded(adData);
            }
            // Checked so that a second batch only refills the queue and does not replace an ad
            // already shown.
            if (!adRendered) {
                load();
            }
        } else {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, com.baidu.a.a.d.LOAD_AD_FAILED.ordinal(), "加载广告失败");
            }
        }
    }
}
