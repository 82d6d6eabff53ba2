/*
 * Shows one feed ad from the ByteDance open ad SDK inside the reading page, with a title, a
 * description and an image. bindAdData stores the plan and then either shows a queued ad through
 * load or asks the SDK for more through requestAd. The SDK answers through onFeedAdLoad or
 * onError, which run handleAdList or notifyError, and handleAdList calls load to bind the first
 * queued ad. The state shared across these calls is adQueue, adShown and requested; setAdView must
 * come before bindAdData, and debugMode values 1, 2 and 3 change request and reply behaviour.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.byteam.reader.R;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdSdkInitializer;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.FeedAdView;
import com.pelsatra.reader.util.ImageLoader;
import com.pelsatra.reader.util.AppLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 阅读页广告
 */
public class TTFeed_ReadAdView extends android.support.constraint.ConstraintLayout implements
        TTAdNative.FeedAdListener,
        TTAppDownloadListener,
        TTNativeAd.AdInteractionListener,
        FeedAdView {
    /**
     * Activity that creates the SDK loader; requestAd refuses to run once destroy has cleared it.
     */
    private Activity activity;
    private TTAdNative ttAdNative;

    private AdSlot adSlot;
    private AdView adView;

    private AdPlan adData;
    /**
     * FIFO of SDK ads still to be shown; load takes the head.
     */
    private Queue<TTFeedAd> adQueue = new LinkedList<>();

    private List<AdListener> listeners;
    /**
     * Blocks load after one ad is bound until bindAdData clears it.
     */
    private boolean adShown;
    private TTFeedAd feedAd;

    /**
     * Set by the first non-empty reply and never cleared; read by isVisible.
     */
    private boolean hasAds = false; // 是否加载到了广告
    private boolean destroyed = false; // 是否已销毁
    private volatile boolean requested = false; // 是否已经请求广告了
    /**
     * Read through getAdType: 1 adds a debug error after the real request, 2 skips the SDK, and 3
     * delays replies by two minutes.
     */
    private int debugMode;
    /**
     * Lazily created main-looper handler, used only for the mode 3 delays.
     */
    private Handler handler;

    private TextView titleView, descView;
    private ImageView imageView;

    public TTFeed_ReadAdView(@NonNull Activity context) {
        super(context);
        setBackgroundColor(0xFFFFFFFF);
        activity = context;
        LayoutInflater.from(context).inflate(R.layout.layout_tt_read_ad, this);
        titleView = findViewById(R.id.tv_native_ad_title);
        descView = findViewById(R.id.tv_native_ad_desc);
        imageView = findViewById(R.id.iv_native_image);
    }

    @Override
    public void bindAdData(@NonNull AdPlan adData) {
        this.adData = adData;
        adShown = false;
        // With no host AdView yet, binding only records the plan and loads nothing.
        if (!(this.adData == null || adView == null)) {
            // A non-empty queue is served locally, and a request goes out only when the queue is
            // empty.
            if (adQueue.isEmpty()) {
                requestAd();
            } else {
                load();
            }
        }
    }

    @Override
    public void load() {
        // All four must pass: a plan, a host, a showing host and no ad bound yet; otherwise queued
        // ads wait.
        if (adData == null || adView == null || !adView.isShowing() || adShown) {
            return;
        }
        // Removing the head means a given ad is bound once at most.
        feedAd = adQueue.poll();
        if (feedAd != null) {
            setVisibility(VISIBLE);
            titleView.setText(feedAd.getTitle());
            descView.setText(feedAd.getDescription());

            bindAdImage(feedAd);
            registerInteraction(feedAd);

            // Set before the listeners run, so a listener that calls load sees an ad already bound
            // and returns.
            adShown = true;
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdShow(adData);
            }
        } else {
            // No queued ad: request more, and the reply comes back through handleAdList to load.
            requestAd();
        }
    }

    @Override
    public boolean isLoaded() {
        return adShown;
    }

    @Override
    public View getRealView() {
        return this;
    }

    @Override
    public void show() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void destroy() {
        adView = null;
        feedAd = null;
        // Clearing the cached slot means a slot would be rebuilt from the plan at that time if a
        // request ever ran again.
        adSlot = null;
        if (listeners != null) {
            listeners.clear();
        }
        if (handler != null) {
            // Removes pending mode 3 replies, so a destroyed view gets no delayed handleAdList or
            // notifyError from before destroy.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        // SDK callbacks that arrive after this only log.
        destroyed = true;


        activity = null;
        feedAd = null;
        adView = null;
    }

    @Override
    public synchronized void onResume() {
        if (listeners != null) {
            listeners.clear();
        }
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
        if (listeners == null || !listeners.contains(listener)) return;
        listeners.remove(listener);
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
    public boolean isVisible() {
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
    public void onFeedAdLoad(final List<TTFeedAd> list) {
        // Mode 3 handles the reply 120000 ms later on the main looper instead of now.
        if (getAdType() == 3) {
            // 延迟回调,120秒后回调
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked when the task runs: a callback that comes after destroy creates a
                    // new handler, which destroy never cleared.
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
                    } else {
                        handleAdList(list);
                    }
                }
            }, 120000L);
            return;
        }

        if (destroyed) {
            AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
            return;
        }
        handleAdList(list);
    }

    private void handleAdList(List<TTFeedAd> list) {
        if (list == null || list.isEmpty()) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "no ad data");
            }
            return;
        }
        // Appended behind any ads still queued, so older ads are shown first.
        adQueue.addAll(list);
        // Only the ads of this reply are preloaded, not the ones already in the queue.
        for (TTFeedAd ad : list) {
            preloadImage(ad);
        }
        hasAds = true;
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoaded(adData);
        }
        // Binds at once only if no ad is on screen since the last bindAdData.
        if (!adShown) {
            load();
        }
    }

    @Override
    public void onError(final int code, final String msg) {
        if (getAdType() == 3) {
            // 延迟回调，120秒后回调
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
                    } else {
                        notifyError(code, msg);
                    }
                }
            }, 120000L);
            return;
        }

        if (destroyed) {
            AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
            return;
        }
        notifyError(code, msg);
    }

    private void notifyError(int code, String msg) {
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdError(adData, code, msg);
        }
    }

    @Override
    public void onAdShow(TTNativeAd ttNativeAd) {
        if (adView != null) {
            AppLog.logInfo(adView.getAdPosition() + " :: 展示 :: " + ttNativeAd.getTitle());
        }

        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdClose(adData);
        }
    }

    @Override
    public void onAdClicked(View view, TTNativeAd ttNativeAd) {
        if (adView != null) {
            AppLog.logInfo(adView.getAdPosition() + " :: 点击 :: " + ttNativeAd.getTitle());
        }

        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdPlay(adData);
        }
    }

    @Override
    public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {
        if (adView != null) {
            AppLog.logInfo(adView.getAdPosition() + " :: 点击 :: " + ttNativeAd.getTitle());
        }

        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdPlay(adData);
        }
    }

    private void requestAd() {
        // A request already marked as sent, a missing plan or a destroyed view all stop here.
        if (requested || adData == null || activity == null) {
            return;
        }
        // Mode 2 signals loading and sets the gate without any SDK call.
        if (getAdType() == 2) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }
            requested = true;
            return;
        }
        // The gate is set only after loadFeedAd returns; it is volatile because the reply may come
        // on another thread.
        getTTAdNative().loadFeedAd(getAdSlot(), this);
        requested = true;

        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoading(adData);
        }
        // Mode 1 follows the real request with an immediate "debug error" to every listener.
        if (getAdType() == 1) {
            // 调试模式，单独回调
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "debug error");
            }
        }
    }

    /**
     * 预加载图片
     *
     * @param ad TTFeedAd
     */
    private void preloadImage(@NonNull TTFeedAd ad) {
        List<TTImage> ttImages = ad.getImageList();
        if (ttImages == null || ttImages.isEmpty()) {
            return;
        }
        // Only the first image is preloaded; an invalid or null one is skipped without a
        // placeholder.
        TTImage image = ttImages.get(0);
        if (image == null || !image.isValid()) return;
        ImageLoader.preloadImage(getContext(), image.getImageUrl(), R.drawable.default_banner);
    }

    private void bindAdImage(@NonNull TTFeedAd ad) {
        int imageMode = ad.getImageMode();
        // Modes 2 and 4 map to 152:100 and any other mode to 178:100; for example, mode 5 gets
        // 178:100.
        if (imageMode == 2 ||
                imageMode == 4) {
            setAdPicSize(152);
        } else {
            setAdPicSize(178);
        }
        // With no usable first image, the default banner drawable is shown instead, so an old ad's
        // picture does not stay.
        List<TTImage> ttImages = ad.getImageList();
        if (ttImages != null && !ttImages.isEmpty()) {
            TTImage image = ttImages.get(0);
            if (image != null && image.isValid()) {
                ImageLoader.loadImageWithPlaceholder(getContext(), image.getImageUrl(),
                        R.drawable.default_banner, imageView);
            } else {
                ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
            }
        } else {
            ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
        }
    }

    private void setAdPicSize(int picWidth) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
        // Width:height ratio string for ConstraintLayout, for example "152:100" for modes 2 and 4.
        params.dimensionRatio = picWidth + ":100";
        imageView.setLayoutParams(params);
    }

    /**
     * 注册广告点击事件
     *
     * @param ttFeedAd TTFeedAd
     */
    private void registerInteraction(@NonNull TTFeedAd ttFeedAd) {
        // The view is registered as both container and click target, and this class also receives
        // the show and click events.
        ttFeedAd.registerViewForInteraction(this,
                this, this);
    }


    private TTAdNative getTTAdNative() {
        if (ttAdNative == null) {
            // One loader per view, created from the activity on first use.
            ttAdNative = AdSdkInitializer.getAdManager().createAdNative(activity);
        }
        return ttAdNative;
    }

    private AdSlot getAdSlot() {
        if (adSlot == null) {
            // Built once from the current plan's adMediaId and cached until destroy. It asks for
            // one ad with a 640x320 accepted image size.
            adSlot = new AdSlot.Builder()
                    .setCodeId(adData.adMediaId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(640, 320)
                    .setAdCount(1)
                    .build();
        }
        return adSlot;
    }

    @Override
    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

    }

    @Override
    public void onDownloadFailed(long l, long l1, String s, String s1) {

    }

    @Override
    public void onDownloadFinished(long l, String s, String s1) {

    }

    @Override
    public void onDownloadPaused(long l, long l1, String s, String s1) {

    }

    @Override
    public void onIdle() {

    }

    @Override
    public void onInstalled(String s, String s1) {

    }
}
