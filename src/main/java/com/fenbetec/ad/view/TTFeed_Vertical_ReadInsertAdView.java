/*
 * Shows a portrait feed ad from the ad SDK with description, button text and image, plus an
 * optional recommendation strip taken from the bound plan. The view is both the FeedAdView the
 * host drives and the SDK's load and interaction listener. bindAdData draws at once when the host
 * AdView is showing, and otherwise requests ads only if the queue is empty. Each arriving batch is
 * queued and its first images preloaded before listeners hear of it, and load draws one ad per
 * bind and then refreshes the strip. setDebugMode picks mode 1 (error after requesting), 2 (no
 * request) or 3 (results delayed two minutes).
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

import com.byteam.reader.R;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.fenbetec.ad.AdLogger;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdSdkInitializer;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.FeedAdView;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.DensityUtil;
import com.pelsatra.reader.util.DisplayUtils;
import com.pelsatra.reader.util.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 新阅读器插页广告逻辑
 */
public class TTFeed_Vertical_ReadInsertAdView extends ConstraintLayout
        implements TTAdNative.FeedAdListener, TTAppDownloadListener, TTNativeAd.AdInteractionListener, FeedAdView {

    /**
     * Host container; load draws only while it reports isShowing, and its getAdPosition prefixes
     * the show and click logs.
     */
    private AdView adView;

    /**
     * Plan passed to listener callbacks; its recommend drives the strip, and its adMediaId and
     * adPosId feed the slot and the load log.
     */
    private AdPlan adData;

    private Activity activity;

    private TTFeedAd feedAd;

    private ImageView imageView;

    /**
     * Frame around the ad image whose height setAdPicSize fixes.
     */
    private FrameLayout adContainer;

    private TTAdNative adNative;

    /**
     * Cached by getAdSlot and cleared by destroy.
     */
    private AdSlot adSlot;

    private List<AdListener> listeners;

    /**
     * Mode returned by getAdType; 1, 2 and 3 change loadAd and the SDK callbacks.
     */
    private int debugMode;

    /**
     * Main-thread handler created only for mode 3 delays; destroy removes its pending runnables.
     */
    private Handler handler;

    // 已加载、待展示的广告
    private Queue<TTFeedAd> adQueue = new LinkedList<>();

    /**
     * adLoaded turns true on the first non-empty batch and is never reset here; adShown is reset
     * by each bind and set once load draws an ad.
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
     * Recommendation strip that showRecommend shows or hides; its click opens the bound plan's
     * Recommend.
     */
    private ConstraintLayout recommendLayout;
    private TextView recommendTitle;
    private TextView recommendButton;
    private TextView descView;
    private TextView buttonView;
    private TextView titleView;

    /**
     * Sets the small ad logo and wires the strip click. The click reads adData when it fires, so
     * it follows the latest bind.
     */
    public TTFeed_Vertical_ReadInsertAdView(@NonNull final Activity context) {
        super(context);
        this.activity = context;
        LayoutInflater.from(context).inflate(R.layout.layout_new_read_insert_ad_vertical, this);
        imageView = findViewById(R.id.iv_native_image);
        adContainer = findViewById(R.id.ad_main_container);
        ImageView adImage = findViewById(R.id.iv_ad_logo);
        adImage.setImageResource(R.drawable.tt_ad_logo_small);

        descView = findViewById(R.id.tv_native_ad_desc);
        buttonView = findViewById(R.id.iv_native_ad_Btn);

        recommendLayout = findViewById(R.id.tv_recommend_layout);
        recommendTitle = findViewById(R.id.tv_recommend_title);
        recommendButton = findViewById(R.id.tv_recommend_btn);

        recommendLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.logInfo("recommendLayout  \u5e7f\u544a\u63a8\u8350\u4f4d\u70b9\u51fb123");
                Recommend mRecommend = adData.recommend;
                if (mRecommend != null) {
                    Recommend.onClick(context.getApplicationContext(), mRecommend);
                }
            }
        });
    }

    /**
     * Hides the strip when the plan has no recommend; otherwise shows it with the recommend title.
     * load calls it whether or not an ad was drawn.
     */
    public void showRecommend(@NonNull AdPlan adPlan) {
        if (adPlan == null) return;

        if (adPlan.recommend == null) {
            recommendLayout.setVisibility(View.GONE);
        } else {
            recommendLayout.setVisibility(View.VISIBLE);
            recommendTitle.setText(adPlan.recommend.title);
        }
    }

    @Override
    public void bindAdData(@NonNull AdPlan adData) {
        this.adData = adData;
        // A null plan is stored before this return, so later load and loadAd calls do nothing
        // until a new bind.
        if (this.adData == null) return;
        this.adShown = false;
        // With a showing host it draws now, and load requests more if the queue is empty. With no
        // host or a hidden one, it requests only when nothing is queued, so a queued ad waits for
        // a later load call.
        boolean isShowing = this.adView != null && this.adView.isShowing();
        if (isShowing) {
            load();
        } else if (adQueue.isEmpty()) {
            loadAd();
        }
    }

    @Override
    public void load() {
        // Draws at most one ad per bind, and only while the host is showing.
        if (adData == null || adView == null || !adView.isShowing() || adShown) return;
        feedAd = adQueue.poll();
        if (feedAd != null) {
            setVisibility(VISIBLE);
            loadImage(feedAd);
            registerInteraction(feedAd);

            descView.setText(feedAd.getDescription());

            // Button text is replaced only when the ad supplies some; an empty value keeps
            // whatever text the button already has.
            if (!TextUtils.isEmpty(feedAd.getButtonText()))
                buttonView.setText(feedAd.getButtonText());

            adShown = true;
            // 回调原始广告已经显示
            for (int i = 0; listeners != null && i < listeners.size(); i++)
                listeners.get(i).onAdShow(adData);
        } else {
            // An empty queue starts a request instead; loadAd ignores this while one is pending.
            loadAd();
        }
        // Runs on both branches, so the strip reflects the plan even while a new ad is still being
        // requested.
        showRecommend(adData);
    }

    @Override
    public boolean isLoaded() {
        // True once load has drawn an ad for the current bind, not merely when ads are queued.
        return adShown;
    }

    @Override
    public void show() {
        if (adData == null) return;
    }

    /**
     * Clears the host, ad and slot references and sets destroyed, which every SDK callback path
     * and delayed runnable checks before handling a result.
     */
    @Override
    public void destroy() {
        adView = null;
        feedAd = null;
        adSlot = null;
        if (listeners != null) listeners.clear();
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = null;
        destroyed = true;
        activity = null;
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
    public boolean isVisible() {
        // Relies on adLoaded, so it stays true after the shown ad has left the queue.
        return adLoaded && adData != null && adView != null;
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
    public int getAdType() {
        return debugMode;
    }

    @Override
    public void setDebugMode(int mode) {
        this.debugMode = mode;
    }

    @Override
    public void onFeedAdLoad(List<TTFeedAd> ads) {
        // Type 3 holds the result for 120000 ms on the main thread. destroyed is checked again
        // when the runnable fires, since destroy may run in between.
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

    /**
     * Clears loading first so a later loadAd can request again; a null or empty batch is reported
     * as an error with code 0.
     */
    private void handleFeedAds(List<TTFeedAd> ads) {
        loading = false;
        if (ads != null && !ads.isEmpty()) {
            adLoaded = true;

            adQueue.addAll(ads);

            // 预加载图片
            for (TTFeedAd ad : adQueue) preloadImage(ad);

            // 回调原始广告已完成加载，准备展示
            for (int i = 0; listeners != null && i < listeners.size(); i++)
                listeners.get(i).onAdLoaded(adData);

            AdLogger.log("adPosId:" + adData.adPosId + " onFeedAdLoad success");
            // 尚未展示时立即进行广告展示
            if (!adShown) load();
        } else {
            // 回调原始广告未获取到广告
            for (int i = 0; listeners != null && i < listeners.size(); i++)
                listeners.get(i).onAdError(adData, 0, "no ad data");
        }
    }

    @Override
    public void onAdShow(TTNativeAd ttNativeAd) {
        // Logging needs adView, which destroy clears; the listener loop runs either way.
        if (adView != null) {
            String resolveLog = adView.getAdPosition() + " :: \u5c55\u793a :: " + ttNativeAd.getTitle();
            AppLog.logInfo(resolveLog);
        }
        for (int i = 0; listeners != null && i < listeners.size(); i++)
            listeners.get(i).onAdClose(adData);
    }

    @Override
    public void onAdClicked(View view, TTNativeAd ttNativeAd) {
        // Logs the host position and ad title when a host is still set, then calls each listener's
        // onAdPlay.
        if (adView != null) {
            String resolveLog = adView.getAdPosition() + " :: \u70b9\u51fb :: " + ttNativeAd.getTitle();
            AppLog.logInfo(resolveLog);
        }
        for (int i = 0; listeners != null && i < listeners.size(); i++)
            listeners.get(i).onAdPlay(adData);
    }

    @Override
    public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {
        // Same handling as onAdClicked: log when a host is set, then onAdPlay to each listener.
        if (adView != null) {
            String resolveLog = adView.getAdPosition() + " :: \u70b9\u51fb :: " + ttNativeAd.getTitle();
            AppLog.logInfo(resolveLog);
        }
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
     * Warms the image cache for an ad's first image when it is valid; ads without one are skipped.
     */
    private void preloadImage(@NonNull TTFeedAd ad) {
        List<TTImage> images = ad.getImageList();
        if (images != null && !images.isEmpty()) {
            TTImage image = images.get(0);
            if (image != null && image.isValid()) {
                AppLog.logError("MiserAD", "\u9884\u52a0\u8f7d\uff1a" + ad.getTitle() + " url:" + image.getImageUrl());
                ImageLoader.preloadImage(getContext(), image.getImageUrl(), R.drawable.default_banner);
            }
        }
    }

    /**
     * Container height is set first, then the first valid image is loaded with the default banner
     * as placeholder; a missing or invalid image shows the banner alone.
     */
    private void loadImage(@NonNull TTFeedAd ad) {
        int mode = ad.getImageMode();
        // Both branches pass a width, but setAdPicSize ignores it, so every image mode gets the
        // same height.
        if (mode == 2 || mode == 4) {
            setAdPicSize(152);
        } else {
            setAdPicSize(178);
        }

        List<TTImage> images = ad.getImageList();
        if (images != null && !images.isEmpty()) {
            TTImage image = images.get(0);
            if (image != null && image.isValid()) {
                AppLog.logInfo("loadAdImage ++++++====== " + image.getImageUrl());
                ImageLoader.loadImageWithPlaceholder(getContext(), image.getImageUrl(), R.drawable.default_banner, imageView);
            } else {
                ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
            }
        } else {
            ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
        }
    }

    // size 未使用：容器高度固定为（屏幕宽度 - 30dp）的 4/3
    private void setAdPicSize(int size) {
        ConstraintLayout.LayoutParams lp = (LayoutParams) adContainer.getLayoutParams();
        // For example, a 1080 px wide screen where 30 dp is 90 px gives (1080 - 90) * 4 / 3 = 1320
        // px; integer division drops any fraction.
        lp.height = (DisplayUtils.getScreenWidth() - DensityUtil.dpToPx(30.0F)) * 4 / 3;
        adContainer.setLayoutParams(lp);
    }

    /**
     * Registers this view as the clickable area and as the interaction listener for the ad.
     */
    private void registerInteraction(@NonNull TTFeedAd ad) {
        ad.registerViewForInteraction(TTFeed_Vertical_ReadInsertAdView.this, TTFeed_Vertical_ReadInsertAdView.this, TTFeed_Vertical_ReadInsertAdView.this);
    }

    @Override
    public void onDownloadActive(long i, long i1, String s, String s1) {

    }

    @Override
    public void onDownloadPaused(long i, long i1, String s, String s1) {

    }

    @Override
    public void onDownloadFailed(long i, long i1, String s, String s1) {

    }

    @Override
    public void onDownloadFinished(long i, String s, String s1) {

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

    private AdSlot getAdSlot() {
        // Cached until destroy clears it. It asks for one portrait image of 388 x 690.
        if (adSlot == null) {
            // Built from the plan bound at the first request, so a rebind to another plan keeps
            // that first code id until destroy clears the slot.
            adSlot = new AdSlot.Builder()
                    .setCodeId(adData.adMediaId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(388, 690)
                    .setAdCount(1)
                    .build();
        }
        return adSlot;
    }
}
