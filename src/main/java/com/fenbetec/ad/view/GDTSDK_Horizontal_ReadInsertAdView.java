/*
 * Shows native express ads from the SDK inside an inflated horizontal layout, plus an optional
 * recommendation row taken from the plan. loadAD issues one SDK request at a time, guarded by
 * loading. onADLoaded passes the results to handleAds, which queues the ad views and calls load(),
 * and load() takes the next queued view, renders it into the container and notifies listeners.
 * bindAdData chooses between the two paths by whether the queue is empty, so ads fetched earlier
 * are reused across binds. debugMode can skip, fail or delay requests, and destroy stops further
 * loading and callbacks.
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
import android.widget.TextView;

import com.byteam.reader.R;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.FeedAdView;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.util.AppLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class GDTSDK_Horizontal_ReadInsertAdView extends ConstraintLayout
        implements FeedAdView, NativeExpressAD.NativeExpressADListener {

    /**
     * Views fetched but not yet shown, in arrival order. Each successful load() takes one, and a
     * new request is made only when the queue is empty.
     */
    private Queue<NativeExpressADView> adViewQueue = new LinkedList<>();
    private AdPlan adData;
    private List<AdListener> listeners;
    /**
     * The view now in the container; it is destroyed and the container emptied before the next one
     * is shown.
     */
    private NativeExpressADView currentView;
    /**
     * Built once on the first loadAD with the adMediaId of the plan bound then, and reused for
     * later requests even after another plan is bound.
     */
    private NativeExpressAD nativeAd;

    private boolean loaded;
    /**
     * Set on the first non-empty result and never cleared, so isVisible keeps it true afterwards.
     */
    private boolean hasAds = false;
    private boolean destroyed = false;
    /**
     * Set once a request starts and cleared when the SDK reports its result. So loadAD() keeps at
     * most one SDK request in flight per instance.
     */
    private volatile boolean loading = false;
    private Activity activity;

    public GDTSDK_Horizontal_ReadInsertAdView(@NonNull Activity activity) {
        super(activity);
        this.activity = activity;
        // Inflating with this as the root attaches the layout's children directly. The icon, logo
        // and button are hidden and the text kept invisible, so the express view in the container
        // supplies the content while the layout keeps its space.
        LayoutInflater.from(activity).inflate(R.layout.layout_new_read_insert_ad_horizontal, this);
        container = findViewById(R.id.gdt_native_layout);
        findViewById(R.id.iv_native_icon).setVisibility(GONE);
        findViewById(R.id.iv_ad_logo).setVisibility(GONE);
        adTitle = findViewById(R.id.tv_native_ad_title);
        adDesc = findViewById(R.id.tv_native_ad_desc);
        adButton = findViewById(R.id.iv_native_ad_Btn);

        adButton.setVisibility(GONE);
        adTitle.setVisibility(INVISIBLE);
        adDesc.setVisibility(INVISIBLE);

        recommendLayout = findViewById(R.id.tv_recommend_layout);
        recommendTitle = findViewById(R.id.tv_recommend_title);
        recommendButton = findViewById(R.id.tv_recommend_btn);
        // The click reads adData at click time, so it opens the recommendation of whichever plan
        // is bound then.
        recommendLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.logInfo("recommendLayout  广告推荐位点击123");
                Recommend item = adData.recommend;
                if (item != null) {
                    Recommend.onClick(activity.getApplicationContext(), item);
                }
            }
        });
    }

    private FrameLayout container;
    private TextView adTitle;
    private TextView adDesc;
    private TextView adButton;
    private TextView unusedText;

    private ConstraintLayout recommendLayout;
    private TextView recommendTitle;
    private TextView recommendButton;


    /**
     * The row is hidden when the plan has no recommendation or its adPosId is "8"; otherwise the
     * recommendation title is shown. adPosId must be non-null once a recommendation exists, or
     * equals throws.
     */
    public void showRecommend(@NonNull AdPlan adData) {
        if (adData == null) {
            return;
        }


        if (adData.recommend == null || adData.adPosId.equals("8")) {
            recommendLayout.setVisibility(GONE);
        } else {
            recommendLayout.setVisibility(VISIBLE);
            recommendTitle.setText(adData.recommend.title);
        }


    }

    private AdView adView;

    @Override
    public void bindAdData(@NonNull AdPlan adData) {
        this.adData = adData;
        loaded = false;
        if (this.adView == null || this.adData == null) {
            return;
        }
        // Example: with one view queued, the first bind shows it and empties the queue, and the
        // next bind starts a request. loadAD does not check whether the host is showing; when the
        // result arrives, handleAds calls load(), which does.
        if (adViewQueue.isEmpty()) {
            loadAD();
        } else {
            load();
        }
    }

    @Override
    public boolean isVisible() {
        // Unlike the banner view, this also requires that at least one ad has arrived.
        return adData != null && adView != null && hasAds;
    }

    @Override
    public int getAdType() {
        return debugMode;
    }

    @Override
    public void show() {
    }

    private int debugMode;

    @Override
    public void setDebugMode(int debugMode) {
        this.debugMode = debugMode;
    }


    @Override
    public void load() {
        // There is no activity check here. After destroy, adView is null, so this returns early.
        if (this.adData == null || this.adView == null || !adView.isShowing() || this.loaded) {
            return;
        }

        if (currentView != null) {
            currentView.destroy();
            container.removeAllViews();
        }
        currentView = null;

        // poll returns null on an empty queue, which falls through to a new request. The
        // recommendation row is refreshed in both cases.
        currentView = adViewQueue.poll();
        if (currentView != null) {
            currentView.render();
            container.addView(currentView);
            // loaded is set only when a view is actually placed in the container.
            loaded = true;
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdShow(adData);
            }
        } else {
            loadAD();
        }

        showRecommend(adData);
    }

    @Override
    public boolean isLoaded() {
        return this.loaded;
    }

    @Override
    public void onPause() {

    }

    @Override
    public synchronized void destroy() {
        if (currentView != null) {
            currentView.destroy();
        }

        if (listeners != null) {
            listeners.clear();
        }
        // Cancelling queued tasks stops pending mode-3 results. Nulling adView and activity makes
        // both load() and loadAD() return early from now on.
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
    public synchronized void addListener(@NonNull AdListener listener) {
        if (this.listeners == null) {
            this.listeners = new ArrayList<>();
        }
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public synchronized void removeListener(@NonNull AdListener listener) {
        if (this.listeners != null && this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }


    @Override
    public View getRealView() {
        return this;
    }

    @Override
    public void setAdView(AdView adView) {
        this.adView = adView;
    }

    @Override
    public AdPlan getADData() {
        return this.adData;
    }

    private Handler handler;

    @Override
    public void onNoAD(final AdError error) {
        // Clearing loading first lets a new request start even while a mode-3 error report is
        // still waiting.
        loading = false;
        // debug mode 3 delays the callback by two minutes
        if (getAdType() == 3) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            // 1000 * 60 * 2 = 120000 ms. The task checks destroyed before notifying, because a
            // destroy may fall inside the wait.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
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
        if (destroyed) {
            AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
            return;
        }
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdError(adData, error.getErrorCode(), error.getErrorMsg());
        }
    }

    @Override
    public void onADLoaded(final List<NativeExpressADView> adViews) {
        // As in onNoAD, loading is cleared right away and only the handling of the views is
        // delayed in mode 3.
        loading = false;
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
                    handleAds(adViews);
                }
            }, 1000 * 60 * 2);
            return;
        }
        if (destroyed) {
            AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
            return;
        }
        handleAds(adViews);

    }

    /**
     * A null or empty list is reported as an error with code 0. Otherwise the views are queued,
     * listeners get onAdLoaded, and if nothing is shown for this bind yet, load() shows the head
     * of the queue. If the host is not showing, load() returns early and the views stay queued for
     * a later bind.
     */
    private void handleAds(List<NativeExpressADView> adViews) {
        if (adViews == null || adViews.isEmpty()) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, " no ad data");
            }
            return;
        }
        adViewQueue.addAll(adViews);
        hasAds = true;

        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoaded(adData);
        }
        if (!loaded) {
            // 手工调用第一次展示
            load();
        }
    }

    @Override
    public void onADExposure(NativeExpressADView adView) {
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdClose(adData);
        }
    }

    @Override
    public void onADClicked(NativeExpressADView adView) {
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdPlay(adData);
        }
    }

    @Override
    public void onRenderFail(NativeExpressADView adView) {
    }

    @Override
    public void onRenderSuccess(NativeExpressADView adView) {
    }

    @Override
    public void onADOpenOverlay(NativeExpressADView adView) {
    }

    @Override
    public void onADLeftApplication(NativeExpressADView adView) {
    }

    @Override
    public void onADCloseOverlay(NativeExpressADView adView) {
    }

    @Override
    public void onADClosed(NativeExpressADView adView) {
    }

    private void loadAD() {
        // Returns while a request is in flight, and after destroy because activity is then null.
        if (loading) {
            return;
        }
        if (this.adData == null || this.activity == null) {
            return;
        }
        int adType = getAdType();
        // Mode 2 sets loading without a request, and no SDK callback will ever clear it, so every
        // later loadAD returns at the first check for the rest of this instance's life.
        if (adType == 2) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }
            this.loading = true;
            return;
        }

        if (nativeAd == null) {
            nativeAd = new NativeExpressAD(this.activity, new ADSize(ADSize.FULL_WIDTH,
                    ADSize.AUTO_HEIGHT), "0", adData.adMediaId, this);
        }
        try {
            // Asks for one ad per request. loading is set only after loadAD returns without
            // throwing, so an exception leaves it false and the next call can retry.
            nativeAd.loadAD(1);
            this.loading = true;
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }
            // Mode 1 reports a synthetic error with code 0 right after the real request starts;
            // the SDK's own result still arrives later.
            if (getAdType() == 1) {
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adData, 0, "debug error");
                }
            }
        } catch (Exception e) {
            // A throwing request is reported to every listener as an error with code 0.
            e.printStackTrace();
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "ad error");
            }
        }
    }


}
