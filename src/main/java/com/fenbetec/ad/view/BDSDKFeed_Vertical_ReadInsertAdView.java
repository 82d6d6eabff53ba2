/*
 * A vertical in-read feed ad view that keeps a queue of items of type e, requests more through a
 * lazily built a_2 loader, and renders one item at a time. bindAdData either shows the next queued
 * item through load or starts requestAd. The a(List) and a(d) callbacks, which in debug mode 3 run
 * only after a delay, go to handleAds or reportError; both clear the requesting flag, and
 * handleAds fills the queue and calls load if nothing is shown. The adShown, requesting, hasAds
 * and destroyed flags are shared across these paths. setAdView must be called before bindAdData,
 * or nothing loads.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.a.a.a_2;
import com.baidu.a.a.d;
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
import com.pelsatra.reader.util.DensityUtil;
import com.pelsatra.reader.util.DisplayUtils;
import com.pelsatra.reader.util.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BDSDKFeed_Vertical_ReadInsertAdView extends ConstraintLayout implements a_2.b_2, FeedAdView {

    private AdView adView;
    private AdPlan adData;
    private List<AdListener> listeners;
    private Activity activity;
    private a_2 nativeAdLoader;

    private e currentNativeAd;

    private FrameLayout picContainer;
    private ImageView imageView;
    private XNativeView videoView;
    private ImageView logoView;
    private TextView descView;
    private TextView buttonView;

    private ConstraintLayout recommendLayout;
    private TextView        recommendTitle;
    private TextView        recommendButton;

    /**
     * Set once an item is rendered, and load returns early while it is true; bindAdData resets it
     * so a rebind can show the next queued item.
     */
    private boolean adShown;
    /**
     * Returned by getAdType: 1 reports an error after a real request, 2 skips the request, and 3
     * delays each loader callback by 120000 ms.
     */
    private int debugMode;
    /**
     * FIFO that only handleAds fills and load drains one item per display; it is not cleared on
     * rebind, so a new plan uses leftover items before any new request.
     */
    private Queue<e> pendingAds = new LinkedList<>();
    /**
     * True from requestAd until handleAds or reportError runs; while it is set, requestAd returns
     * without asking again.
     */
    private volatile boolean requesting = false;
    /**
     * Set when a batch leaves the queue non-empty and never reset, so isVisible stays true even
     * after the queue is drained.
     */
    private boolean                     hasAds               = false;
    /**
     * Set by destroy; the callbacks check it and drop results that arrive later.
     */
    private boolean                     destroyed            = false;
    /**
     * Created on the main looper only for mode-3 delays; destroy removes its pending runnables.
     */
    private Handler                     handler;

    private TextView titleView;
    private TextView subtitleView;

    @Override
    public void setAdView(AdView adView) {
        this.adView = adView;
    }

    @Override
    public View getRealView() {
        return this;
    }

    public BDSDKFeed_Vertical_ReadInsertAdView(@NonNull Activity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(R.layout.layout_new_read_insert_ad_vertical, this);
        descView = findViewById(R.id.tv_native_ad_desc);
        imageView = findViewById(R.id.iv_native_image);
        videoView = findViewById(R.id.xn_videoview);
        picContainer = findViewById(R.id.ad_main_container);
        buttonView = findViewById(R.id.iv_native_ad_Btn);
        logoView = findViewById(R.id.iv_ad_logo);
        recommendLayout = findViewById(R.id.tv_recommend_layout);
        recommendTitle = findViewById(R.id.tv_recommend_title);
        recommendButton = findViewById(R.id.tv_recommend_btn);

        // Reads adData when clicked, so it always follows the most recently bound plan.
        recommendLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adData != null && adData.recommend != null) {
                    Recommend.onClick(activity.getApplicationContext(), adData.recommend);
                }
                AppLog.logInfo("recommendLayout  广告推荐位点击123");
            }
        });
        // A click anywhere on the view goes to b(v) on the current item, then listeners get
        // onAdPlay; with no current item the click does nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentNativeAd != null) {
                    currentNativeAd.b(v);
                    for (int i = 0; listeners != null && i < listeners.size(); ++i) {
                        listeners.get(i).onAdPlay(adData);
                    }
                }
            }
        });
    }

    /**
     * Shows the row with the plan's recommend title, or hides it when the plan has none.
     */
    public void bindRecommend(@NonNull AdPlan adData) {
        if (adData == null) {
            return;
        }
        if (adData.recommend == null) {
            recommendLayout.setVisibility(GONE);
        } else {
            recommendLayout.setVisibility(VISIBLE);
            recommendTitle.setText(adData.recommend.title);
        }
    }


    /**
     * With an empty queue it requests first, and handleAds calls load when items arrive; otherwise
     * a queued item is shown at once.
     */
    @Override
    public void bindAdData(@NonNull AdPlan adData) {
        this.adData = adData;
        adShown = false;
        if (this.adData == null || adView == null) { return; }
        if (pendingAds.isEmpty()) {
            requestAd();
        } else {
            load();
        }
    }


    /**
     * Proceeds only when the plan and host are set, the host is showing and nothing is shown yet.
     * It takes one item from the queue and branches on r(): NORMAL shows the image from d() and
     * the logo from i(), while VIDEO hands the item to XNativeView and renders it. An empty queue
     * starts a request instead.
     */
    @Override
    public void load() {
        if (adData == null || adView == null || !adView.isShowing() || adShown) { return; }

        currentNativeAd = pendingAds.poll();
        if (currentNativeAd != null) {
            if (currentNativeAd.r() == e.a_2.HTML) {
                AdLogger.logError("出错了，格式匹配错误");
                setVisibility(GONE);
                for (int i = 0; listeners != null && i < listeners.size(); ++i) {
                    listeners.get(i).onAdError(adData, 0, "资源类型不一致");
                }
            } else if (currentNativeAd.r() == e.a_2.NORMAL) {
                setVisibility(VISIBLE);
                descView.setText(currentNativeAd.a());
                imageView.setVisibility(VISIBLE);
                videoView.setVisibility(GONE);
                ImageLoader.loadImageWithPlaceholder(getContext(), currentNativeAd.d(), R.drawable.default_banner, imageView);
                ImageLoader.loadImage(getContext(), currentNativeAd.i(), logoView);
                currentNativeAd.a(this);
                for (int i = 0; listeners != null && i < listeners.size(); ++i) {
                    listeners.get(i).onAdClose(adData);
                }

                for (int i = 0; listeners != null && i < listeners.size(); ++i) {
                    listeners.get(i).onAdShow(adData);
                }
                adShown = true;
                setAdPicSize(0);
            } else if (currentNativeAd.r() == e.a_2.VIDEO) {
                setVisibility(VISIBLE);
                descView.setText(currentNativeAd.a());
                imageView.setVisibility(GONE);
                videoView.setVisibility(VISIBLE);
                videoView.setNativeItem(currentNativeAd);

                videoView.setNativeViewClickListener(new XNativeView.INativeViewClickListener() {
                    @Override
                    public void onNativeViewClick(XNativeView xNativeView) {
                    }
                });
                currentNativeAd.a(this);
                videoView.render();
                adShown = true;
                for (int i = 0; listeners != null && i < listeners.size(); ++i) {
                    listeners.get(i).onAdClose(adData);
                }
                for (int i = 0; listeners != null && i < listeners.size(); ++i) {
                    listeners.get(i).onAdShow(adData);
                }
                setAdPicSize(0);
            }
        } else {
            requestAd();
        }

        // Runs even when the queue was empty, so the recommendation row matches the plan before
        // any item arrives.
        bindRecommend(adData);
    }

    @Override
    public boolean isLoaded() {
        return adShown;
    }

    @Override
    public AdPlan getADData() {
        return adData;
    }


    @Override
    public boolean isVisible() {
        // Depends on hasAds, so it is false until at least one non-empty batch has been received.
        return adData != null && adView != null && hasAds;
    }

    @Override
    public synchronized void destroy() {
        if (nativeAdLoader != null) {
            nativeAdLoader.a();
        }
        nativeAdLoader = null;

        if (adView != null) {
            removeView(adView);
        }
        adView = null;
        if (listeners != null) { listeners.clear(); }
        if (adView != null) {
            removeView(adView);
        }
        adView = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        destroyed = true;
        activity = null;
    }

    @Override
    public void show() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public synchronized void onResume() {
        if (listeners == null) { listeners = new ArrayList<>(); }
    }

    // Listeners
    @Override
    public synchronized void addListener(@NonNull AdListener listener) {
        if (listeners == null) { listeners = new ArrayList<>(); }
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
    public int getAdType() {
        return debugMode;
    }

    @Override
    public void setDebugMode(int debugMode) {
        this.debugMode = debugMode;
    }

    // 请求广告的
    private void requestAd() {
        if (requesting || activity == null) { return; }
        if (getAdType() == 2) {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); ++i) {
                    listeners.get(i).onAdLoading(adData);
                }
            }
            requesting = true;
            return;
        }

        // scaledDensity is the display density times the user's font scale, so the requested sizes
        // grow with larger font settings.
        float density = GlobalApp.getInstance().getResources().getDisplayMetrics().scaledDensity;
        f request = new f.a_2().
            a((int) (640.0F * density)).
            b((int) (density * 360.0F)).
            c(1).
            a();
        getNativeAdLoader().a(request);

        requesting = true;
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); ++i) {
                listeners.get(i).onAdLoading(adData);
            }
        }
        // In mode 1 the real request is still sent, and listeners get onAdError right after
        // onAdLoading.
        if (getAdType() == 1) {
            d error = d.LOAD_AD_FAILED;
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); ++i) {
                    listeners.get(i).onAdError(adData, 0, "debug error");
                }
            }
        }
    }

    // 加载图片或者是视频的
    private void preloadImages(@NonNull e data) {
        ImageLoader.preloadImage(getContext(), data.d(), R.drawable.default_banner);
        ImageLoader.preloadImage(getContext(), data.h(), R.drawable.default_banner);
        ImageLoader.preloadImage(getContext(), data.i(), R.drawable.default_banner);
        ImageLoader.preloadImage(getContext(), data.c(), R.drawable.default_banner);
    }


    /**
     * Only requestAd calls this, after checking activity, so the application context lookup has an
     * activity to use.
     */
    private a_2 getNativeAdLoader() {
        if (nativeAdLoader == null) {
            // Built on the first request with this plan's adMediaId. A later plan with a different
            // id keeps using this loader until destroy clears it.
            nativeAdLoader = new a_2(activity.getApplicationContext(), adData.adMediaId, this);
        }
        return nativeAdLoader;
    }

    private void setAdPicSize(int posInTenList) {
        //height = width * 4 / 3
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) picContainer.getLayoutParams();
        // For example, on a 1080 px wide screen where 30 dp is 90 px: (1080 - 90) * 4 / 3 = 1320
        // px, using integer division.
        params.height = (DisplayUtils.getScreenWidth() - DensityUtil.dpToPx(30.0F)) * 4 / 3;
        picContainer.setLayoutParams(params);
    }

    // 调试模式 3 时延迟 120 秒再处理回调
    @Override
    public void a(final List<e> nativeAds) {
        if (getAdType() == 3) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The view may have been destroyed during the delay. The check stops stale ads
                    // from being bound.
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
                        return;
                    }
                    handleAds(nativeAds);
                }
            }, 120000L);
        } else {
            if (destroyed) {
                AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
                return;
            }
            handleAds(nativeAds);
        }
    }

    /**
     * Clears requesting so a later requestAd can run, and appends only NORMAL and VIDEO items. If
     * the queue is then non-empty, even from an earlier batch, it sets hasAds, preloads every
     * queued item, reports onAdLoaded, and shows one if none is shown. A null or empty list with
     * an empty queue reports LOAD_AD_FAILED by its ordinal.
     */
    private void handleAds(List<e> nativeAds) {
        requesting = false;
        if (nativeAds != null && !nativeAds.isEmpty()) {
            for (e data : nativeAds) {
                if (data.r() == e.a_2.NORMAL ||
                    data.r() == e.a_2.VIDEO) {
                    pendingAds.add(data);
                }
            }
        }
        if (!pendingAds.isEmpty()) {
            hasAds = true;
            for (e data : pendingAds) {
                preloadImages(data);
            }
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); ++i) {
                    listeners.get(i).onAdLoaded(adData);
                }
            }
            if (!adShown) { load(); }
        } else {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); ++i) {
                    listeners.get(i).onAdError(adData, d.LOAD_AD_FAILED.ordinal(), "加载广告失败");
                }
            }
        }
    }

    @Override
    public void a(final d error) {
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
                    reportError(error);
                }

            }, 120000L);
        } else {
            if (destroyed) {
                AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
                return;
            }
            reportError(error);
        }
    }

    /**
     * Clears requesting so that the next load with an empty queue can request again. Listeners get
     * the ordinal and name of the d value, and the host's ad position is logged when a host is
     * set.
     */
    private void reportError(final d error) {
        requesting = false;
        if (adView != null) {
            AppLog.logInfo(adView.getAdPosition() + " :: onError :: " + error.name());
        }
        for (int i = 0; listeners != null && i < listeners.size(); ++i) {
            listeners.get(i).onAdError(adData, error.ordinal(), error.name());
        }
    }
}
