/*
 * Shows one horizontal feed ad at a time on the reader page, as a title, a description and either
 * an image or an XNativeView video. When the queue of items is empty, bindAdData or load call
 * loadAd. loadAd builds an a_2 through getTTAdNative, passing this view as its b_2 callback, and
 * calls a(f) on it. Lists handed to the a(List) override go to enqueueItems, which queues them and
 * calls back into load; errors handed to a(d) go to notifyError. setAdView and bindAdData must
 * both have run, and the AdView must be showing, before anything renders. debugMode changes loadAd
 * and callback timing, and every step is reported to the registered AdListeners.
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

import com.baidu.a.a.a_2;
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

/**
 * 百度信息流 阅读页横版插页广告
 */
public class BDSDKFeed_Horizontal_ReadInsertAdView extends ConstraintLayout implements a_2.b_2, FeedAdView {
    private AdPlan adData;
    private AdView adView;
    private List<AdListener> listeners;
    /**
     * True once an item has been shown. load() returns early while it is set, and only bindAdData
     * clears it, so each bind shows at most one item.
     */
    private boolean rendered;
    /**
     * Returned by getAdType. Values 1, 2 and 3 change how loadAd requests and when results are
     * delivered.
     */
    private int debugMode;
    private boolean requested = false;
    /**
     * Set by the first batch that leaves the queue non-empty and never cleared; isVisible reads
     * it.
     */
    private boolean hasAds = false;

    private Activity activity;

    // UI 元素
    private TextView titleView;
    private TextView descView;
    private ImageView imageView;
    private XNativeView videoView;
    private TextView ctaButton;
    private ImageView logoView;
    private ConstraintLayout recommendLayout;
    private TextView recommendTitle;
    private TextView recommendButton;
    /**
     * Main-looper handler, created lazily in mode 3 to delay results; destroy removes all its
     * pending runnables.
     */
    private Handler timeoutHandler;
    private boolean destroyed = false;
    // 当前可展示的 widget 集合
    private Queue<e> pendingItems = new LinkedList<>();
    private FrameLayout mediaContainer;

    // 当前展示的 item
    private e currentItem = null;
    /**
     * Created once by getTTAdNative; destroy releases it and sets it to null.
     */
    private a_2 adNative;

    public BDSDKFeed_Horizontal_ReadInsertAdView(@NonNull Activity activity) {
        super(activity);
        this.activity = activity;
        // Inflating with this view as root puts the layout's children inside it, so the
        // findViewById calls below can resolve them.
        LayoutInflater.from(activity).inflate(R.layout.layout_new_read_insert_ad_horizontal, this);
        titleView = findViewById(R.id.tv_native_ad_title);
        descView = findViewById(R.id.tv_native_ad_desc);
        imageView = findViewById(R.id.iv_native_image);
        videoView = findViewById(R.id.xn_videoview);
        mediaContainer = findViewById(R.id.ad_main_container);
        ctaButton = findViewById(R.id.iv_native_ad_Btn);
        logoView = findViewById(R.id.iv_ad_logo);
        recommendLayout = findViewById(R.id.tv_recommend_layout);
        recommendTitle = findViewById(R.id.tv_recommend_title);
        recommendButton = findViewById(R.id.tv_recommend_btn);

        recommendLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the bound plan's recommend only when one exists.
                Recommend recommend = adData.recommend;
                if (null != recommend)
                    Recommend.onClick(activity.getApplicationContext(), recommend);
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks count only while an item is on screen: the view goes to currentItem.b
                // first, then every listener gets onAdClick.
                if (currentItem != null) {
                    currentItem.b(v);
                    for (int i = 0; null != listeners && i < listeners.size(); ++i) {
                        listeners.get(i).onAdClick(adData);
                    }
                }
            }
        });
    }

    /**
     * Hides the recommend strip when the plan has none; load() calls this at the end of every pass
     * that gets past its guard.
     */
    public void updateRecommend(@NonNull AdPlan adData) {
        if (adData == null) {
            return;
        }
        if (adData.recommend == null) {
            recommendLayout.setVisibility(GONE);
            return;
        }
        recommendLayout.setVisibility(VISIBLE);
        recommendTitle.setText(adData.recommend.title);
    }

    @Override
    public void bindAdData(@NonNull AdPlan adData) {
        // Clearing rendered lets the next load() show a fresh item. Without an earlier setAdView
        // this returns early and does nothing. An empty queue triggers a request; otherwise load()
        // shows the next queued item at once.
        this.adData = adData;
        rendered = false;
        AdView adView = this.adView;
        if (this.adData == null || this.adView == null) {
            return;
        }
        if (pendingItems.isEmpty()) {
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
        // Nothing is drawn while the AdView is hidden or an item is already up; a later bindAdData
        // or batch arrival retries.
        if (adData == null || this.adView == null || !adView.isShowing() || rendered) {
            return;
        }
        int i = 0;
        // Each pass removes one item, so repeated binds walk through a batch in arrival order.
        currentItem = pendingItems.poll();
        if (null != currentItem) {
            if (currentItem.r() == e.a_2.HTML) {
                AdLogger.log("出错了，格式匹配错误");
                setVisibility(GONE);
                for (i = 0; null != listeners && i < listeners.size(); ++i) {
                    listeners.get(i).onAdError(adData, 0, "资源类型不一致");
                }
            } else if (currentItem.r() == e.a_2.NORMAL) {
                setVisibility(VISIBLE);
                titleView.setText(currentItem.a());
                descView.setText(currentItem.b());
                imageView.setVisibility(VISIBLE);
                videoView.setVisibility(GONE);
                ImageLoader.loadImageWithPlaceholder(getContext(), currentItem.d(), R.drawable.default_banner, imageView);
                ImageLoader.loadImage(getContext(), currentItem.i(), logoView);
                currentItem.a(this);
                // Listeners hear onAdClose and then onAdShow for every item shown.
                for (i = 0; null != listeners && i < listeners.size(); ++i) {
                    listeners.get(i).onAdClose(adData);
                }
                for (i = 0; null != listeners && i < listeners.size(); ++i) {
                    listeners.get(i).onAdShow(adData);
                }
                rendered = true;
            } else if (currentItem.r() == e.a_2.VIDEO) {
                setVisibility(VISIBLE);
                titleView.setText(currentItem.a());
                descView.setText(currentItem.b());
                imageView.setVisibility(GONE);
                videoView.setVisibility(VISIBLE);
                videoView.setNativeItem(currentItem);
                videoView.setNativeViewClickListener(new XNativeView.INativeViewClickListener() {

                    @Override
                    public void onNativeViewClick(XNativeView view) {
                        //自定义按钮样式时，需要在此方法中处理点击
                    }
                });
                ImageLoader.loadImage(getContext(), currentItem.i(), logoView);
                currentItem.a(this);
                videoView.render();
                rendered = true;

                for (i = 0; null != listeners && i < listeners.size(); ++i) {
                    listeners.get(i).onAdClose(adData);
                }

                for (i = 0; null != listeners && i < listeners.size(); ++i) {
                    listeners.get(i).onAdShow(adData);
                }
            }
        } else {
            // With the queue drained, loadAd is tried. It returns at once if a request has already
            // gone out, which leaves the view unchanged.
            loadAd();
        }
        updateRecommend(adData);
    }

    @Override
    public boolean isLoaded() {
        return rendered;
    }

    @Override
    public synchronized void destroy() {
        if (adNative != null) {
            adNative.a();
        }
        adNative = null;
        if (this.adView != null) {
            this.removeView(adView);
        }

        if (listeners != null) {
            listeners.clear();
        }
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        timeoutHandler = null;
        destroyed = true;
        activity = null;
        adView = null;
    }

    @Override
    public void onResume() {

    }

    @Override
    public synchronized void addListener(@NonNull AdListener listener) {
        if (listeners == null)
            listeners = new ArrayList<>();
        if (!listeners.contains(listener))
            listeners.add(listener);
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

    private void loadAd() {
        // requested is never reset, so this view sends only one request. activity is null after
        // destroy().
        if (requested || activity == null) {
            return;
        }
        int i = 0;

        int type = getAdType();
        // Mode 2 never builds a request: listeners only see onAdLoading, and requested blocks
        // every later attempt.
        if (type == 2) {
            for (i = 0; null != listeners && i < listeners.size(); ++i) {
                listeners.get(i).onAdLoading(adData);
            }
            requested = true;
        } else {
            // The size scales with scaledDensity; at 2.0 this gives 1280 by 720.
            float density = GlobalApp.getInstance().getResources().getDisplayMetrics().scaledDensity;
            int width = (int) (640 * density);
            int height = (int) (360 * density);
            f adParams = new f.a_2()
                    .a(width) // 图片广告宽度
                    .b(height) // 图片广告高度
                    .c(1)
                    .a();
            getTTAdNative().a(adParams);
            requested = true;

            for (i = 0; null != listeners && i < listeners.size(); ++i) {
                listeners.get(i).onAdLoading(adData);
            }

            // Mode 1 follows the real request with an immediate LOAD_AD_FAILED passed to a(d).
            if (getAdType() == 1) {
                a(com.baidu.a.a.d.LOAD_AD_FAILED);
            }
        }

    }

    /**
     * Passes four URLs from the item to ImageLoader.preloadImage, each with the default banner as
     * placeholder.
     */
    private void preloadImages(@NonNull e item) {
        ImageLoader.preloadImage(getContext(), item.d(), R.drawable.default_banner);
        ImageLoader.preloadImage(getContext(), item.h(), R.drawable.default_banner);
        ImageLoader.preloadImage(getContext(), item.i(), R.drawable.default_banner);
        ImageLoader.preloadImage(getContext(), item.c(), R.drawable.default_banner);
    }

    /**
     * An empty source sets the default banner resource directly instead of loading a URL.
     */
    private void loadCoverImage(@NonNull e item) {
        String src = item.d();
        if (TextUtils.isEmpty(src)) {
            ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
        } else {
            ImageLoader.loadImageWithPlaceholder(getContext(), src, R.drawable.default_banner, imageView);
        }
    }

    /**
     * Needs a non-null activity and adData. It builds the a_2 once, from the application context,
     * the plan's adMediaId and this view as callback, and reuses it until destroy.
     */
    private a_2 getTTAdNative() {
        if (adNative == null) {
            adNative = new a_2(activity.getApplicationContext(), adData.adMediaId, this);
        }
        return adNative;
    }

    /**
     * Sets the media container's ratio to scale:100, so 56 gives a ratio of 56:100 (width:height).
     */
    private void setAdPicSize(int scale) {
        ConstraintLayout.LayoutParams lp = (LayoutParams) mediaContainer.getLayoutParams();
        lp.dimensionRatio = "" + scale + ":100";
        mediaContainer.setLayoutParams(lp);
    }


    @Override
    public View getRealView() {
        return this;
    }

    @Override
    public boolean isVisible() {
        // Needs a plan, an AdView and at least one batch that left items in the queue.
        return this.adData != null && this.adView != null && hasAds;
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
    public void a(final List<e> itemList) {
        if (getAdType() == 3) {
            if (timeoutHandler == null) {
                timeoutHandler = new Handler(Looper.getMainLooper());
            }
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // destroy() may run during the delay. The result is dropped then, because the
                    // listeners and activity are already gone.
                    if (destroyed) {
                        timeoutHandler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
                        return;
                    }
                    enqueueItems(itemList);
                }
            }, 2 * 60 * 1000);
        } else {
            if (destroyed) {
                AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
                return;
            }
            enqueueItems(itemList);
        }
    }

    /**
     * Queues the usable items, preloads images for the whole queue, fires onAdLoaded, and shows
     * one item if none is up yet.
     */
    private void enqueueItems(List<e> itemList) {
        int i = 0;
        if (itemList != null && !itemList.isEmpty()) {
            for (e item : itemList) {
                // Only these two types are queued. Others are dropped here, so a batch of only
                // HTML items ends in onAdError.
                if (item.r() == e.a_2.NORMAL || item.r() == e.a_2.VIDEO) {
                    pendingItems.add(item);
                }
            }
        }

        // An empty new batch still counts as loaded when earlier items are waiting, and images for
        // those older items are preloaded again.
        if (!pendingItems.isEmpty()) {
            hasAds = true;
            for (e item : pendingItems) {
                preloadImages(item);
            }
            for (i = 0; null != listeners && i < listeners.size(); ++i) {
                listeners.get(i).onAdLoaded(adData);
            }

            if (!rendered) {
                load();
            }
        } else {
            // When nothing at all is queued, listeners get LOAD_AD_FAILED's ordinal as the error
            // code.
            for (i = 0; null != listeners && i < listeners.size(); ++i) {
                listeners.get(i).onAdError(adData, com.baidu.a.a.d.LOAD_AD_FAILED.ordinal(), "加载广告失败");
            }
        }
    }

    @Override
    public void a(final com.baidu.a.a.d error) {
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
                    notifyError(error);
                }
            }, 2 * 60 * 1000);
        } else {
            if (destroyed) {
                AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
                return;
            }
            notifyError(error);
        }
    }

    /**
     * A null error is ignored. Otherwise listeners get the enum's ordinal as the code and its name
     * as the message.
     */
    private void notifyError(com.baidu.a.a.d error) {
        int i=0;
        if (error != null) {
            for (i = 0; null != listeners && i < listeners.size(); ++i) {
                listeners.get(i).onAdError(adData, error.ordinal(), error.name());
            }
        }
    }

    @Override
    public synchronized void show() {
        if (listeners != null) {
            listeners.clear();
        }
    }

    @Override
    public void onPause() {

    }
}
