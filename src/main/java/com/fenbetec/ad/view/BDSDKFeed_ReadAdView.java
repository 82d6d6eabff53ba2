/*
 * Shows a native feed ad on a reader page as a ConstraintLayout that implements FeedAdView for the
 * host and also acts as the SDK loader's callback. bindAdData stores the plan and then either
 * sends a request or renders from the queue. The success callback a(List) keeps NORMAL and VIDEO
 * items in pendingItems, preloads their images and calls load, which takes one item and fills the
 * text, image or video views. Listeners hear loading, loaded, show, close, play and error events.
 * debugMode changes the flow: 2 skips the request, 1 forces a failure, and 3 delays both SDK
 * callbacks by two minutes.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.a.a.e;
import com.baidu.a.a.f;
import com.baidu.mobads.component.XNativeView;
import com.byteam.reader.R;
import com.fenbetec.ad.AdLogger;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.FeedAdView;
import com.fenbetec.ad.AdPlan;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BDSDKFeed_ReadAdView extends ConstraintLayout implements com.baidu.a.a.a_2.b_2, FeedAdView {

    private Activity activity;
    /**
     * True once load has filled the views for the current plan. bindAdData clears it, and load
     * returns early while it is set, so each bound plan shows one item.
     */
    private boolean rendered;
    private com.baidu.a.a.a_2 nativeAdLoader;
    private TextView titleView, titleLabel, descriptionView;
    private ImageView imageView, adLogoView, bdLogoView, icLogoView;
    private XNativeView videoView;
    private List<AdListener> listeners;
    /**
     * Holds items from success callbacks, filtered to NORMAL and VIDEO. load polls them one at a
     * time and asks for more when the queue is empty.
     */
    private Queue<e> pendingItems = new LinkedList<>();
    /**
     * Set by requestAd and never cleared in this class, so requestAd does its work at most once
     * per instance.
     */
    private volatile boolean requestSent = false;
    /**
     * hasAds becomes true once a success callback leaves the queue non-empty and stays true, and
     * isVisible depends on it. destroyed is set by destroy and checked by the SDK callbacks and
     * their delayed runnables.
     */
    private boolean hasAds = false, destroyed = false;
    //调试模式
    private int debugMode;
    private e currentItem;
    /**
     * Main-looper handler, created lazily only in debug mode 3 to post delayed callbacks. destroy
     * removes whatever it still has pending.
     */
    private Handler handler;
    private AdPlan adData;
    private AdView adView;

    public BDSDKFeed_ReadAdView(@NonNull Activity context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        activity = context;
        LayoutInflater.from(context).inflate(R.layout.layout_bd_read_ad, this);
        titleView = findViewById(R.id.tv_native_ad_title);
        titleLabel = findViewById(R.id.tv_native_ad_label);
        descriptionView = findViewById(R.id.tv_native_ad_desc);
        imageView = findViewById(R.id.iv_native_image);
        adLogoView = findViewById(R.id.iv_ad_logo);
        bdLogoView = findViewById(R.id.iv_bdlogo);
        icLogoView = findViewById(R.id.iv_ic_logo);
        videoView = findViewById(R.id.xn_videoview);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 广告点击后交给SDK处理，并通知监听者
                if (currentItem != null) {
                    // Acts only after load has taken an item. The clicked view goes to the item's
                    // b, then each listener gets onAdPlay with the current plan.
                    currentItem.b(v);
                    for (int i = 0; listeners != null && i < listeners.size(); i++) {
                        listeners.get(i).onAdPlay(adData);
                    }
                }
            }
        });
    }

    @Override
    public void show() {
    }

    @Override
    public void bindAdData(@NonNull AdPlan _adData) {
        // A new plan clears rendered so load may fill the views again. Until setAdView has
        // supplied an AdView, nothing further happens.
        adData = _adData;
        rendered = false;
        AdView _adView = adView;
        if (adData == null || adView == null) {
            return;
        }
        // Items left from an earlier response are shown before any new request is sent.
        if (pendingItems.isEmpty()) {
            requestAd();
        } else {
            load();
        }
    }

    @Override
    public void load() {
        // Does nothing until the plan and AdView both exist, the AdView reports showing, and
        // nothing is rendered yet.
        if (adData == null || adView == null || !adView.isShowing() || rendered) {
            return;
        }

        // poll removes the head, so each item is displayed at most once. An empty queue gives
        // null, which falls through to requestAd below.
        currentItem = pendingItems.poll();
        if (currentItem != null) {
            // handleAdList queues only NORMAL and VIDEO items, so in this branch the view is
            // hidden and each listener gets error code 0.
            if (currentItem.r() == e.a_2.HTML) {
                AdLogger.log("出错了，格式匹配错误");
                setVisibility(GONE);
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adData, 0, "资源类型不一致");
                }
            } else if (currentItem.r() == e.a_2.NORMAL) {
                setVisibility(VISIBLE);
                titleView.setText(currentItem.a());
                descriptionView.setText(currentItem.b());
                // The label is hidden when g returns null or empty text, rather than shown blank.
                if (TextUtils.isEmpty(currentItem.g())) {
                    titleLabel.setVisibility(GONE);
                } else {
                    titleLabel.setVisibility(VISIBLE);
                    titleLabel.setText(currentItem.g());
                }

                // The NORMAL branch shows the static image and hides the video view; the VIDEO
                // branch below does the reverse.
                imageView.setVisibility(VISIBLE);
                videoView.setVisibility(GONE);

                ImageLoader.loadImageWithPlaceholder(getContext(), currentItem.d(), R.drawable.default_banner, imageView);
                ImageLoader.loadImageWithPlaceholder(getContext(), currentItem.h(), R.drawable.default_banner, adLogoView);
                ImageLoader.loadImage(getContext(), currentItem.i(), bdLogoView);
                ImageLoader.loadImageWithPlaceholder(getContext(), currentItem.c(), R.drawable.default_banner, icLogoView);

                // 将广告与当前视图绑定
                currentItem.a(this);

                // Listeners receive onAdClose for the previous ad before onAdShow for this one.
                // rendered is set only after both loops.
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdClose(adData);
                }

                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdShow(adData);
                }
                rendered = true;
            } else if (currentItem.r() == e.a_2.VIDEO) {
                //video display
                setVisibility(VISIBLE);
                titleView.setText(currentItem.a());
                descriptionView.setText(currentItem.b());

                if (TextUtils.isEmpty(currentItem.g())) {
                    titleLabel.setVisibility(GONE);
                } else {
                    titleLabel.setVisibility(VISIBLE);
                    titleLabel.setText(currentItem.g());
                }

                imageView.setVisibility(GONE);
                videoView.setVisibility(VISIBLE);
                // The item is handed to the XNativeView, and the click listener registered here
                // has an empty body.
                videoView.setNativeItem(currentItem);
                videoView.setNativeViewClickListener(new XNativeView.INativeViewClickListener() {
                    @Override
                    public void onNativeViewClick(XNativeView view) {
                    }
                });

                ImageLoader.loadImageWithPlaceholder(getContext(), currentItem.h(), R.drawable.default_banner, adLogoView);
                ImageLoader.loadImage(getContext(), currentItem.i(), bdLogoView);
                ImageLoader.loadImageWithPlaceholder(getContext(), currentItem.c(), R.drawable.default_banner, icLogoView);

                // 将广告与当前视图绑定
                currentItem.a(this);

                // 开始播放
                videoView.render();
                // Unlike the NORMAL branch, rendered is set before the listeners are notified.
                rendered = true;
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdClose(adData);
                }

                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdShow(adData);
                }
            }

        } else {
            // An empty queue triggers a request, and requestAd returns at once if one was already
            // sent.
            requestAd();
        }
    }

    @Override
    public boolean isLoaded() {
        // Reports only whether an item was rendered, not whether items are waiting in the queue.
        return rendered;
    }

    @Override
    public synchronized void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public synchronized void destroy() {
        // Releases the loader through a, then drops listeners and pending handler runnables. It
        // sets destroyed so that late SDK callbacks are ignored. Clearing activity also makes
        // requestAd return early afterwards.
        AppLog.logInfo("TTFeed_ReadAdView onDestroy。。");
        if (nativeAdLoader != null)
            nativeAdLoader.a();
        nativeAdLoader = null;
        if (adView != null)
            removeView(adView);
        adView = null;

        if (listeners != null)
            listeners.clear();

        if (adView != null)
            removeView(adView);
        adView = null;

        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        handler = null;
        destroyed = true;
        activity = null;
    }

    @Override
    public View getRealView() {
        return this;
    }

    @Override
    public boolean isVisible() {
        // The plan and AdView are not enough on their own; a non-empty success response must also
        // have arrived.
        return adData != null && adView != null && hasAds;
    }

    @Override
    public int getAdType() {
        // Returns the debug mode value, which requestAd and both callbacks compare against 1, 2
        // and 3.
        return debugMode;
    }

    @Override
    public void setDebugMode(int adType) {
        debugMode = adType;
    }

    @Override
    public void setAdView(AdView _adView) {
        adView = _adView;
    }

    @Override
    public AdPlan getADData() {
        return adData;
    }

    @Override
    public synchronized void addListener(@NonNull AdListener listener) {
        // The list is created on first use, and a listener that is already present is not added
        // twice.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public synchronized void removeListener(@NonNull AdListener listener) {
        if (listeners == null || !listeners.contains(listener)) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * 加载信息流广告
     */
    private void requestAd() {
        // After one request, or after destroy has cleared activity, further calls are ignored.
        if (requestSent || activity == null) {
            return;
        }
        // Debug mode 2 notifies listeners and marks the request as sent without contacting the
        // loader, so no callback ever arrives.
        if (getAdType() == 2) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }
            requestSent = true;
            return;
        }

        /**
         * 构造获取原生广告的请求参数
         */
        float dp = GlobalApp.getInstance().getResources().getDisplayMetrics().scaledDensity;
        // The builder's a and b get the scaled density times 640 and 360, truncated by the int
        // cast. With a scaledDensity of 2.75 that gives 1760 and 990. c gets 1.
        f request = new f.a_2()
                .a((int) (dp * 640))
                .b((int) (dp * 360))
                .c(1).a();



        /**
         * 拉取原生信息流广告
         */
        getTTAdNative().a(request);
        // The flag is set right after the loader call and before listeners hear onAdLoading.
        requestSent = true;
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoading(adData);
        }

        // Debug mode 1 invokes this class's own failure callback immediately, so listeners get
        // LOAD_AD_FAILED unless the view is already destroyed.
        if (getAdType() == 1) {
            a(com.baidu.a.a.d.LOAD_AD_FAILED);
        }
    }

    /**
     * 预加载广告的图片资源
     */
    private void loadImages(@NonNull e adData) {

        // Warms the same four URLs that load later places into the image, ad logo, bdLogo and icon
        // views.
        ImageLoader.preloadImage(getContext(), adData.d(), R.drawable.default_banner);
        ImageLoader.preloadImage(getContext(), adData.h(), R.drawable.default_banner);
        ImageLoader.preloadImage(getContext(), adData.i(), R.drawable.default_banner);
        ImageLoader.preloadImage(getContext(), adData.c(), R.drawable.default_banner);
    }

    private com.baidu.a.a.a_2 getTTAdNative() {
        // Built once from the application context, the plan's adMediaId and this view as callback.
        // This requires activity and adData to be non-null, which requestAd's guard and load's
        // checks provide.
        if (nativeAdLoader == null)
            nativeAdLoader = new com.baidu.a.a.a_2(activity.getApplicationContext(), adData.adMediaId, this);
        return nativeAdLoader;
    }

    /**
     * 广告数据请求成功；调试模式3下延迟两分钟处理
     */
    @Override
    public void a(final List<e> ads) {
        // In mode 3 the response is held for 120000 ms, which is two minutes. The runnable checks
        // destroyed again, because destroy may run during that delay.
        if (getAdType() == 3) {
            if (handler == null)
                handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
                        return;
                    }
                    handleAdList(ads);
                }
            }, 120000L);
            return;
        }

        if (destroyed) {
            AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
            return;
        }
        handleAdList(ads);
    }

    private void handleAdList(List<e> ads) {
        // A null or empty response adds nothing, but items queued by earlier responses still count
        // in the check below.
        if (ads != null && !ads.isEmpty()) {
            for (e ad : ads) {
                /**
                 * 只保留普通广告和视频广告
                 */
                if (ad.r() == e.a_2.NORMAL || ad.r() == e.a_2.VIDEO) {
                    pendingItems.add(ad);
                }
            }
        }

        // Every queued item is preloaded, including ones left from earlier responses. load runs
        // only if nothing is rendered yet. An empty queue reports the LOAD_AD_FAILED ordinal as
        // the error code.
        if (!pendingItems.isEmpty()) {
            hasAds = true;
            for (e item : pendingItems) {
                loadImages(item);
            }
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoaded(adData);
            }
            if (!rendered)
                load();
        } else {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, com.baidu.a.a.d.LOAD_AD_FAILED.ordinal(), "加载广告失败");
            }
        }
    }

    /**
     * 广告请求出错；调试模式3下延迟两分钟处理
     */
    @Override
    public void a(final com.baidu.a.a.d error) {
        // Uses the same delay pattern as the success callback: mode 3 waits two minutes, and
        // callbacks arriving after destroy are only logged.
        if (getAdType() == 3) {
            if (handler == null)
                handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
                        return;
                    }
                    notifyAdFailed(error);
                }
            }, 120000L);
            return;
        }

        if (destroyed) {
            AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
            return;
        }
        notifyAdFailed(error);
    }

    private void notifyAdFailed(final com.baidu.a.a.d error) {
        // A null error calls no listener. Otherwise the code passed on is the enum ordinal and the
        // message is its name.
        if (error != null) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, error.ordinal(), error.name());
            }
        }
    }
}
