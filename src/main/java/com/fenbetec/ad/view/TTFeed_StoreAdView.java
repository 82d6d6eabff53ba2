/*
 * Shows one feed ad from the ad SDK as a title, description and image inside an inflated layout.
 * The view is both the FeedAdView the host drives and the SDK's load and interaction listener.
 * bindAdData stores the plan and then either requests ads through loadAd or draws a queued one
 * through load. Loaded ads wait in adQueue, and handleFeedAds draws the next one at once if none
 * is shown for the current bind. The mode from setDebugMode changes loading: 1 reports an error
 * after requesting, 2 skips the request, and 3 delays SDK results by two minutes.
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
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 书城广告展示
 */
public class TTFeed_StoreAdView extends ConstraintLayout implements TTAdNative.FeedAdListener, TTAppDownloadListener, TTNativeAd.AdInteractionListener, FeedAdView {

    /**
     * Host container; load draws only while it reports isShowing, and destroy clears it.
     */
    private AdView adView;
    /**
     * Plan passed to every listener callback; its adMediaId becomes the slot code id.
     */
    private AdPlan adData;

    private Activity activity;
    private TextView titleView;
    private TextView descView;
    private ImageView imageView;
    /**
     * Ad last taken from adQueue by load; destroy clears it.
     */
    private TTFeedAd feedAd;
    private TTAdNative adNative;
    private AdSlot adSlot;
    /**
     * Created lazily by addListener, which skips duplicates; onResume and destroy empty it.
     */
    private List<AdListener> listeners;
    /**
     * Mode returned by getAdType; 1, 2 and 3 change loadAd and the SDK callbacks, and any other
     * value takes the plain request path.
     */
    private int debugMode;

    /**
     * Main-thread handler created only for mode 3 delays; destroy removes its pending runnables.
     */
    private Handler handler;

    // 已加载、待展示的广告
    private Queue<TTFeedAd> adQueue = new LinkedList<>();
    /**
     * adLoaded turns true on the first non-empty batch and nothing here resets it; adShown is
     * reset by each bind and set once load draws an ad.
     */
    private boolean adLoaded = false, adShown;
    /**
     * Set by destroy so that SDK results arriving afterwards are logged and dropped.
     */
    private boolean destroyed = false;

    /**
     * 广告是否正在加载中
     */
    private volatile boolean loading = false;

    /**
     * Keeps the activity for createAdNative, and looks up the three views that load fills.
     */
    public TTFeed_StoreAdView(@NonNull Activity context) {
        super(context);
        this.activity = context;
        LayoutInflater.from(context).inflate(R.layout.layout_tt_book_store_ad, this);
        titleView = findViewById(R.id.tv_native_ad_title);
        descView = findViewById(R.id.tv_native_ad_desc);
        imageView = findViewById(R.id.iv_native_image);
    }

    @Override
    public void bindAdData(@NonNull AdPlan adData) {
        this.adData = adData;
        this.adShown = false;
        // Without a host AdView nothing is requested or drawn, so setAdView must run before
        // bindAdData.
        if (this.adData == null || this.adView == null) return;
        // With an empty queue it requests ads, and their arrival calls load; otherwise the queued
        // head is drawn now.
        if (adQueue.isEmpty()) {
            loadAd();
        } else {
            load();
        }
    }

    @Override
    public void load() {
        // Draws at most one ad per bind, and only while the host is showing; a second call after a
        // draw returns here.
        if (adData == null || adView == null || !adView.isShowing() || adShown) return;
        feedAd = adQueue.poll();
        if (feedAd != null) {
            // The view is made visible only when an ad is drawn; nothing here hides it again.
            setVisibility(VISIBLE);
            titleView.setText(feedAd.getTitle());
            descView.setText(feedAd.getDescription());
            loadImage(feedAd);
            registerInteraction(feedAd);
            adShown = true;
            // 回调原始广告已经显示
            for (int i = 0; listeners != null && i < listeners.size(); i++)
                listeners.get(i).onAdShow(adData);
        } else {
            // An empty queue starts a request instead; loadAd ignores this while a request is
            // still pending.
            loadAd();
        }
    }

    /**
     * True once load has drawn an ad for the current bind, not merely when ads are queued.
     */
    @Override
    public boolean isLoaded() {
        return adShown;
    }

    @Override
    public void show() {
        if (adData == null) return;
    }

    /**
     * Pending handler callbacks are removed before destroyed is set; the flag also stops SDK
     * results that arrive later.
     */
    @Override
    public synchronized void destroy() {
        if (listeners != null) listeners.clear();
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = null;
        destroyed = true;
        activity = null;
        feedAd = null;
        adView = null;
    }

    @Override
    public synchronized void addListener(@NonNull AdListener listener) {
        if (listeners == null) listeners = new ArrayList<>();
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public synchronized void removeListener(@NonNull AdListener listener) {
        if (listeners == null || !listeners.contains(listener)) return;
        listeners.remove(listener);
    }

    /**
     * Hosts must add their listeners again after each resume, since all of them are dropped here.
     */
    @Override
    public synchronized void onResume() {
        // 移除生命周期监听器
        if (listeners != null) listeners.clear();
    }

    @Override
    public void onPause() {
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
    public View getRealView() {
        return this;
    }

    @Override
    public boolean isVisible() {
        // Relies on adLoaded, so it stays true after the shown ad has left the queue.
        return adData != null && adView != null && adLoaded;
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
    public void onFeedAdLoad(List<TTFeedAd> ads) {
        // Type 3 holds the result for 120000 ms (2 minutes) on the main thread. destroyed is
        // checked again when the runnable fires, since destroy may run in between.
        if (getAdType() == 3) {
            if (handler == null) handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reached when a result arrived after destroy and a fresh handler was made for
                    // it; clearing it leaves no handler behind.
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("\u5e7f\u544a\u66dd\u5149", "\u5e7f\u544a\u63a7\u4ef6\u5df2\u9500\u6bc1\uff0c\u5e7f\u544a\u6570\u636e\u8bf7\u6c42\u6210\u529f\u56de\u8c03\u88ab\u8c03\u7528");
                        return;
                    }
                    handleFeedAds(ads);
                }
            }, 120000); // 2 分钟
        } else {
            // Modes other than 3 handle the result at once, unless destroy has already run.
            if (destroyed) {
                AppLog.logInfo("\u5e7f\u544a\u66dd\u5149", "\u5e7f\u544a\u63a7\u4ef6\u5df2\u9500\u6bc1\uff0c\u5e7f\u544a\u6570\u636e\u8bf7\u6c42\u6210\u529f\u56de\u8c03\u88ab\u8c03\u7528");
                return;
            }
            handleFeedAds(ads);
        }
    }

    /**
     * Clears loading first so a later loadAd can request again. A non-empty batch is queued,
     * reported as loaded and drawn at once if nothing is shown for this bind; a null or empty
     * batch is reported as an error with code 0.
     */
    private void handleFeedAds(List<TTFeedAd> ads) {
        loading = false;
        if (ads != null && !ads.isEmpty()) {
            adQueue.addAll(ads);
            adLoaded = true;
            // 回调原始广告已完成加载，准备展示
            for (int i = 0; listeners != null && i < listeners.size(); i++)
                listeners.get(i).onAdLoaded(adData);
            // 尚未展示时立即进行广告展示
            if (!adShown) load();
        } else {
            // 回调原始广告未获取到广告
            for (int i = 0; listeners != null && i < listeners.size(); i++)
                listeners.get(i).onAdError(adData, 0, "no ad data");
        }
    }

    /**
     * Uses the same mode 3 delay and destroyed checks as onFeedAdLoad, ending in notifyError.
     */
    @Override
    public void onError(final int code, final String message) {
        if (getAdType() == 3) {
            if (handler == null) handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("\u5e7f\u544a\u66dd\u5149", "\u5e7f\u544a\u63a7\u4ef6\u5df2\u9500\u6bc1\uff0c\u5e7f\u544a\u51fa\u9519\u56de\u8c03\u88ab\u8c03\u7528");
                        return;
                    }
                    notifyError(code, message);
                }
            }, 120000); // 2 分钟
        } else {
            if (destroyed) {
                AppLog.logInfo("\u5e7f\u544a\u66dd\u5149", "\u5e7f\u544a\u63a7\u4ef6\u5df2\u9500\u6bc1\uff0c\u5e7f\u544a\u51fa\u9519\u56de\u8c03\u88ab\u8c03\u7528");
                return;
            }
            notifyError(code, message);
        }
    }

    /**
     * Clears loading so the next loadAd can retry, then passes the SDK code and message on to each
     * listener.
     */
    private void notifyError(int code, String message) {
        loading = false;
        for (int i = 0; listeners != null && i < listeners.size(); i++)
            listeners.get(i).onAdError(adData, code, message);
    }

    @Override
    public void onAdShow(TTNativeAd ttNativeAd) {
        for (int i = 0; listeners != null && i < listeners.size(); i++)
            listeners.get(i).onAdClose(adData);
    }

    @Override
    public void onAdClicked(View view, TTNativeAd ttNativeAd) {
        for (int i = 0; listeners != null && i < listeners.size(); i++)
            listeners.get(i).onAdPlay(adData);
    }

    @Override
    public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {
        for (int i = 0; listeners != null && i < listeners.size(); i++)
            listeners.get(i).onAdPlay(adData);
    }

    private void loadAd() {
        // A pending request, an unbound plan or a destroyed view (activity null) makes this a
        // no-op.
        if (loading || adData == null || activity == null) return;
        // Mode 2 reports loading and marks a request pending without calling the SDK. Other modes
        // send one request and then report loading; mode 1 also reports error code 0 right away
        // while the real request is still outstanding.
        if (getAdType() == 2) {
            for (int i = 0; listeners != null && i < listeners.size(); i++)
                // 回调原始广告正在加载中
                listeners.get(i).onAdLoading(adData);
            // 本地错误不会回调onError，需保持状态共享相同
            loading = true;
            return;
        } else {
            getTTAdNative().loadFeedAd(getAdSlot(), this);
            loading = true;
        }
        for (int i = 0; listeners != null && i < listeners.size(); i++)
            // 回调原始广告正在加载中
            listeners.get(i).onAdLoading(adData);

        if (getAdType() == 1) {
            // 回调原始广告请求错误，无需加载展示
            for (int i = 0; listeners != null && i < listeners.size(); i++)
                listeners.get(i).onAdError(adData, 0, "debug error");
        }
    }

    /**
     * Image modes 2 and 4 get a 152:100 frame and the rest 178:100. The first image is loaded with
     * the default banner as placeholder; a missing or invalid image shows the banner alone.
     */
    private void loadImage(@NonNull TTFeedAd ad) {
        int mode = ad.getImageMode();
        if (mode == 2 || mode == 4) {
            setAdPicSize(152);
        } else {
            setAdPicSize(178);
        }

        List<TTImage> images = ad.getImageList();
        if (images != null && !images.isEmpty()) {
            TTImage image = images.get(0);
            if (image != null && image.isValid()) {
                ImageLoader.loadImageWithPlaceholder(getContext(), image.getImageUrl(), R.drawable.default_banner, imageView);
            } else {
                ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
            }
        } else {
            ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
        }
    }

    // size：宽高比中的宽度，高度固定为 100
    private void setAdPicSize(int size) {
        ConstraintLayout.LayoutParams lp = (LayoutParams) imageView.getLayoutParams();
        // For example, size 152 yields the ratio string "152:100".
        lp.dimensionRatio = size + ":" + 100;
        imageView.setLayoutParams(lp);
    }

    /**
     * Registers this view as the clickable area and as the interaction listener for the ad.
     */
    private void registerInteraction(@NonNull TTFeedAd ad) {
        ad.registerViewForInteraction(TTFeed_StoreAdView.this, TTFeed_StoreAdView.this, TTFeed_StoreAdView.this);
    }

    @Override
    public void onDownloadActive(long l, long l1, String s, String s1) {

    }

    @Override
    public void onDownloadPaused(long l, long l1, String s, String s1) {

    }

    @Override
    public void onDownloadFailed(long l, long l1, String s, String s1) {

    }

    @Override
    public void onDownloadFinished(long l, String s, String s1) {

    }

    @Override
    public void onInstalled(String s, String s1) {

    }

    @Override
    public void onIdle() {

    }

    /**
     * Created once from the kept activity; loadAd has already checked that activity is non-null.
     */
    private TTAdNative getTTAdNative() {
        if (adNative == null)
            adNative = AdSdkInitializer.getAdManager().createAdNative(activity);
        return adNative;
    }

    /**
     * Built once from the plan bound at the first request and reused after any rebind; it asks for
     * one ad with a 640 x 320 image.
     */
    private AdSlot getAdSlot() {
        if (adSlot == null) {
            adSlot = new AdSlot.Builder()
                    .setCodeId(adData.adMediaId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(640, 320)
                    .setAdCount(1)
                    .build();
        }
        return adSlot;
    }
}
