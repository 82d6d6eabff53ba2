/*
 * Shows one feed ad from the ByteDance open ad SDK at the end of a reading page, with an optional
 * recommendation row under it. bindAdData stores the plan and then either shows a queued ad
 * through load or asks the SDK for more through requestAd. The SDK replies through onFeedAdLoad or
 * onError, which go to handleAdList or notifyError; handleAdList queues the ads and calls load
 * again. The shared state is adQueue, the adShown flag and the requested gate. setAdView must come
 * before bindAdData for anything to load, and debugMode values 1, 2 and 3 change how requests and
 * replies behave.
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
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.util.ImageLoader;
import com.pelsatra.reader.util.AppLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 页尾广告
 */
public class TTFeed_PageEnd_BannerView extends android.support.constraint.ConstraintLayout implements
        TTAdNative.FeedAdListener,
        TTAppDownloadListener,
        TTNativeAd.AdInteractionListener,
        FeedAdView {
    /**
     * The host activity creates the SDK loader, and requestAd needs it to be non-null; destroy
     * clears it, so no request can start after destroy.
     */
    private Activity activity;
    private TTAdNative ttAdNative;
    private AdSlot adSlot;

    private AdView adView;
    private AdPlan adData;

    /**
     * Ads the SDK has returned but not yet shown, oldest first; load removes the head and shows
     * it.
     */
    private Queue<TTFeedAd> adQueue = new LinkedList<>();
    private List<AdListener> listeners;
    private TTFeedAd feedAd;
    /**
     * True once an ad is bound to the views; load does nothing while it is set, and only
     * bindAdData clears it.
     */
    private boolean adShown;

    /**
     * Set when a non-empty ad list arrives and never cleared, so isVisible stays true for this
     * view after the first successful reply.
     */
    private boolean hasAds = false;
    /**
     * Set by destroy; the SDK callbacks check it and only log once it is set.
     */
    private boolean destroyed = false;
    /**
     * Once true, requestAd returns at once. It is cleared when the SDK result or error is handled,
     * so at most one SDK request is pending at a time.
     */
    private volatile boolean requested = false;
    /**
     * Returned by getAdType: 1 sends the request and also reports a debug error, 2 skips the SDK
     * call, and 3 delays SDK replies by 120 seconds.
     */
    private int debugMode;
    /**
     * Main-looper handler, created lazily and only for the mode 3 delayed replies.
     */
    private Handler handler;

    private TextView titleView, descView, iconView;
    private ImageView imageView;
    private TextView buttonView;


    private ConstraintLayout recommendLayout;
    private TextView recommendTitle, recommendBtn;

    /**
     * 绑定推荐位元素
     *
     * @param adPlan 广告数据
     */
    public void updateRecommend(@NonNull AdPlan adPlan) {
        // Guard kept despite @NonNull, since the annotation is not enforced at run time.
        if (adPlan == null) return;
        // A plan without a recommend entry hides the whole row, so a row left over from an earlier
        // plan does not stay on screen.
        if (adPlan.recommend == null) {
            recommendLayout.setVisibility(View.GONE);
        } else {
            recommendLayout.setVisibility(View.VISIBLE);
            recommendTitle.setText(adPlan.recommend.title);
        }
    }

    public TTFeed_PageEnd_BannerView(@NonNull final Activity context) {
        super(context);
        activity = context;
        setBackgroundColor(0xFFFFFFFF);
        LayoutInflater.from(context).inflate(
                R.layout.layout_new_read_pageend_ad_banner, this);
        titleView = findViewById(R.id.tv_native_ad_title);
        descView = findViewById(R.id.tv_native_ad_desc);
        imageView = findViewById(R.id.iv_native_image);
        iconView = findViewById(R.id.iv_native_icon);

        ImageView imageLogo = findViewById(R.id.iv_ad_logo);
        imageLogo.setImageResource(R.drawable.tt_ad_logo_small);
        buttonView = findViewById(R.id.iv_native_ad_Btn);

        // 推荐位配置
        recommendLayout = findViewById(R.id.tv_recommend_layout);
        recommendTitle = findViewById(R.id.tv_recommend_title);
        recommendBtn = findViewById(R.id.tv_recommend_btn);

        // The click reads adData at click time, so it always follows the most recently bound plan
        // and does nothing when that plan has no recommend entry.
        recommendLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.logInfo("recommendLayout  广告推荐位点击123");
                Recommend recommend = adData.recommend;
                if (recommend != null) {
                    Recommend.onClick(context.getApplicationContext(), recommend);
                }
            }
        });
    }

    @Override
    public void bindAdData(@NonNull AdPlan adData) {
        this.adData = adData;
        adShown = false;
        // Both the plan and the host AdView are needed; if setAdView has not been called yet,
        // binding only stores the plan.
        if (!(this.adData == null || adView == null)) {
            // With ads already queued, the next one is shown without a network call; only an empty
            // queue starts a request.
            if (adQueue.isEmpty()) {
                requestAd();
            } else {
                load();
            }
        }
    }

    @Override
    public void load() {
        // If the host is not showing, nothing happens and queued ads stay in the queue for a later
        // bind.
        if (!(adData == null || adView == null || !adView.isShowing() || adShown)) {
            // poll removes the ad, so each returned ad is bound at most once by this view.
            feedAd = adQueue.poll();
            if (feedAd != null) {
                setVisibility(VISIBLE);
                titleView.setText(feedAd.getTitle());
                descView.setText(feedAd.getDescription());

                // Empty button text leaves whatever text the button already had.
                if (!TextUtils.isEmpty(feedAd.getButtonText())) {
                    buttonView.setText(feedAd.getButtonText());
                }

                // The image aspect ratio is set before the image loads, so the view keeps its size
                // while the picture is fetched.
                bindAdImage(feedAd);
                registerInteraction((TTNativeAd) feedAd);
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdShow(adData);
                }
                // Set after the listeners run, so a listener that calls load from onAdShow would
                // bind a second ad.
                adShown = true;
            } else {
                // Empty queue: requestAd asks the SDK, and a non-empty reply reaches load again
                // through handleAdList.
                requestAd();
            }

            // 绑定推荐位
            updateRecommend(adData);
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
        feedAd = null;
        adView = null;

        if (listeners != null) {
            listeners.clear();
        }
        if (handler != null) {
            // Drops any pending mode 3 delayed reply; a reply that arrives later is caught by the
            // destroyed check instead.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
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
        // True only after ads have been received and while the plan and host are both set.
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
        // Mode 3 holds the reply for 120000 ms (two minutes) before handling it, on the main
        // looper.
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
        // Cleared before the empty-list check, so an empty reply also lets the next requestAd go
        // out.
        requested = false;
        if (list == null || list.isEmpty()) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "no ad data");
            }
            return;
        }
        // Replies are appended, so ads left from earlier replies are shown first.
        adQueue.addAll(list);
        hasAds = true;
        // Preloads every queued ad, including ones already preloaded from earlier replies.
        for (TTFeedAd ad : adQueue) {
            preloadImage(ad);
        }
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoaded(adData);
        }
        // Shows an ad right away only if nothing has been bound since the last bindAdData;
        // otherwise the ads wait in the queue.
        if (!adShown) {
            load();
        }
    }

    @Override
    public void onError(final int code, final String msg) {
        if (getAdType() == 3) {
            // 120秒后回调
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
        // Clears the gate so a later bind or load can request again after a failure.
        requested = false;
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdError(adData, code, msg);
        }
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

    @Override
    public void onAdShow(TTNativeAd ttNativeAd) {
        if (adView != null) {
            AppLog.logInfo(adView.getAdPosition() + " " + ttNativeAd.getTitle());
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
        // One pending request at most: a second call before the reply arrives returns here, as
        // does a call after destroy.
        if (requested || adData == null || activity == null) {
            return;
        }
        // Mode 2 tells listeners loading has started and sets the gate without calling the SDK;
        // nothing clears the gate in this path, so later calls return at the first check.
        if (getAdType() == 2) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }
            requested = true;
            return;
        }
        // The request starts before the gate is set; the SDK reply may come back on its own
        // thread, and the gate is volatile for that reason.
        getTTAdNative().loadFeedAd(getAdSlot(), this);
        requested = true;

        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoading(adData);
        }

        // Mode 1 sends the real request and also reports a "debug error" right away, so listeners
        // may get both an error and a later load.
        if (getAdType() == 1) {
            // 调试模式,单独回调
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
        // Only the first image of the ad is used, both here and in bindAdImage.
        TTImage image = ttImages.get(0);
        if (image == null || !image.isValid()) return;
        AppLog.logError("MiserAD", "预加载：" + ad.getTitle() + " url:" + image.getImageUrl());
        ImageLoader.preloadImage(getContext(), image.getImageUrl(), R.drawable.default_banner);
    }

    private void bindAdImage(@NonNull TTFeedAd ad) {
        int imageMode = ad.getImageMode();
        // Modes 2 and 4 give a ratio of 152:100 and every other mode gives 178:100; for example,
        // mode 3 gets 178:100.
        if (imageMode == 2 ||
                imageMode == 4) {
            setAdPicSize(152);
        } else {
            setAdPicSize(178);
        }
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
        // Builds a ConstraintLayout ratio string such as "178:100", meaning width to height.
        params.dimensionRatio = picWidth + ":100";
        imageView.setLayoutParams(params);
    }

    /**
     * 注册广告点击事件
     *
     * @param ttFeedAd TTFeedAd
     */
    private void registerInteraction(@NonNull TTNativeAd ttFeedAd) {
        // The whole banner is registered as both the container and the clickable view, so a click
        // anywhere on it counts as an ad click.
        ttFeedAd.registerViewForInteraction(this,
                this, this);
    }


    private TTAdNative getTTAdNative() {
        if (ttAdNative == null) {
            // Created once from the activity and reused for every later request.
            ttAdNative = AdSdkInitializer.getAdManager().createAdNative(activity);
        }
        return ttAdNative;
    }

    private AdSlot getAdSlot() {
        if (adSlot == null) {
            // Built on the first request from that plan's adMediaId and never rebuilt, so later
            // plans with a different adMediaId still use the first one; it asks for one ad with a
            // 640x320 accepted image size.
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
