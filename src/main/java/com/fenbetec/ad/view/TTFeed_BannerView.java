/*
 * Shows one feed ad from the TTAdNative SDK in a title, description, image and button layout,
 * queueing loaded ads and reporting each stage to AdListeners. bindAdData stores the plan and
 * either shows a queued ad through load or requests more through loadAd. SDK results come to
 * onFeedAdLoad or onError; onFeedAdLoad refills the queue and calls load if nothing is shown, and
 * onError reports the error. A shown ad is registered, so exposure and clicks come back through
 * the interaction callbacks. Mode 1 adds a "debug error" after a real request, mode 2 skips the
 * request, and mode 3 holds results and errors for two minutes.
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
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TTFeed_BannerView extends ConstraintLayout implements
        TTAdNative.FeedAdListener,
        TTNativeAd.AdInteractionListener, TTAppDownloadListener, FeedAdView {

    /**
     * Views from layout_tt_feed_banner, filled by load and bindAd.
     */
    private TextView titleView;
    private TextView descView, buttonView;
    private ImageView imageView;

    /**
     * Used to create the TTAdNative; destroy nulls it, which makes loadAd return early.
     */
    private Activity activity;

    /**
     * Created on the first request and reused.
     */
    private TTAdNative adNative;

    /**
     * The ad shown last; poll replaces it without any call on the ad it replaces.
     */
    private TTFeedAd currentAd;
    private final int requestCode = 1001;
    //广告队列，如果队列中有缓存，则不需要请求广告
    private Queue<TTFeedAd> adQueue = new LinkedList<>();
    /**
     * Built on the first request from that moment's adData.adMediaId; later binds keep it.
     */
    private AdSlot adSlot;
    private AdPlan adData;
    /**
     * Set once any non-empty result arrives; isVisible reads it.
     */
    private boolean hasAds = false;
    //是否已销毁
    private boolean destroyed = false;
    /**
     * Set when a request goes out or when mode 2 is hit. It is cleared when a request's result
     * is delivered; after mode 2 it stays set, so that instance requests no more.
     */
    private volatile boolean loading = false;
    /**
     * True once load has shown an ad since the last bindAdData; it blocks further loads until the
     * next bind and is what isLoaded returns.
     */
    private boolean requested;
    private List<AdListener> listeners;
    private AdView adView;
    /**
     * Main-looper handler made on demand for the mode 3 delays; destroy removes its pending tasks.
     */
    private Handler handler;

    /**
     * Returned by getAdType; the default 0 is the normal flow, while 1, 2 and 3 select the extra
     * paths.
     */
    private int debugMode;

    public TTFeed_BannerView(@NonNull Activity context) {
        super(context);
        activity = context;
        // Inflating with this as root adds the layout's views directly; the layout must hold the
        // four ids looked up below.
        LayoutInflater.from(context).inflate(R.layout.layout_tt_feed_banner, this);
        //标题
        titleView = findViewById(R.id.tv_native_ad_title);

        //描述
        descView = findViewById(R.id.tv_native_ad_desc);

        //图片
        imageView = findViewById(R.id.iv_native_image);

        //按钮
        buttonView = findViewById(R.id.iv_native_ad_Btn);
    }

    @Override
    public void bindAdData(@NonNull AdPlan data) {
        // Clears requested so the new plan can show an ad; nothing else happens until setAdView
        // has supplied an AdView.
        this.adData = data;
        requested = false;
        AdView adView = this.adView;
        if (adData == null || adView == null) {
            return;
        }
        if (adQueue.isEmpty()) {
            loadAd();
        } else {
            load();
        }
    }

    @Override
    public void load() {
        // Returns unless a plan is bound, the AdView is showing and nothing was shown since the
        // last bind.
        if (adData == null || adView == null || !adView.isShowing()
                || requested) {
            return;
        }

        // An empty queue leads to loadAd below.
        currentAd = adQueue.poll();
        if (currentAd != null) {
            setVisibility(VISIBLE);
            titleView.setText(currentAd.getTitle());
            descView.setText(currentAd.getDescription());

            // With no button text from the ad, the button keeps the text it had before.
            if (!TextUtils.isEmpty(currentAd.getButtonText())) {
                buttonView.setText(currentAd.getButtonText());
            }
            // Image and ratio are set and the view is registered for clicks before listeners hear
            // onAdShow.
            bindAd(currentAd);
            registerAd(currentAd);
            requested = true;

            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdShow(adData);
            }
        } else {
            loadAd();
        }
    }

    @Override
    public boolean isLoaded() {
        return requested;
    }

    @Override
    public void destroy() {
        currentAd = null;
        adView = null;
        if (listeners != null) {
            listeners.clear();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;

        destroyed = true;
        currentAd = null;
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
    public void show() {

    }

    @Override
    public void onPause() {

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
    public void setAdView(AdView adView) {
        this.adView = adView;
    }

    @Override
    public AdPlan getADData() {
        return adData;
    }

    /**
     * Preloads only the first image of an ad, and only if the SDK marks it valid, with
     * default_banner as the fallback resource.
     */
    private void preloadImage(@NonNull TTFeedAd currentAd) {
        List<TTImage> images = currentAd.getImageList();
        if (images == null || images.isEmpty()) {
            return;
        }
        TTImage image = images.get(0);
        if (image != null && image.isValid()) {
            AppLog.logError("MiserAD", "预加载：" + currentAd.getTitle() + " url:" + image.getImageUrl());
            ImageLoader.preloadImage(getContext(), image.getImageUrl(), R.drawable.default_banner);
        }
    }

    @Override
    public boolean isVisible() {
        // Needs a plan, an AdView and some earlier non-empty result; it does not check that an ad
        // is on screen.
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
    public View getRealView() {
        return this;
    }

    @Override
    public void onFeedAdLoad(final List<TTFeedAd> list) {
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
                    onAdsLoaded(list);
                }
            }, 2 * 60 * 1000);
            return;
        }
        if (destroyed) {
            AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
            return;
        }
        onAdsLoaded(list);
    }

    private void onAdsLoaded(List<TTFeedAd> list) {
        // loading is cleared first, so a later loadAd may request again even when the list is
        // empty.
        loading = false;
        if (list == null || list.isEmpty()) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "no ad data");
            }
            return;
        }
        adQueue.addAll(list);
        hasAds = true;
        // Walks the whole queue, so ads still queued from earlier loads are preloaded again.
        for (TTFeedAd item : adQueue) {
            preloadImage(item);
        }
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoaded(adData);
        }
        // Shows the first queued ad if nothing was shown since the last bind.
        if (!requested) {
            load();
        }
    }

    @Override
    public void onError(final int code, final String message) {
        if (getAdType() == 3) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Delivery is skipped if destroy ran during the delay.
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
                        return;
                    }
                    notifyError(code, message);
                }
            }, 2 * 60 * 1000);
            return;
        }
        if (destroyed) {
            AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
            return;
        }
        notifyError(code, message);
    }

    private void notifyError(int code, String message) {
        // Clears loading so the next loadAd may request again, then passes the SDK code and
        // message on unchanged.
        loading = false;
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdError(adData, code, message);
        }
    }

    @Override
    public void onAdShow(TTNativeAd ad) {
        if (adView != null) {
            AppLog.logInfo(adView.getAdPosition() + " " + ad.getTitle());
        }

        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdClose(adData);
        }
    }

    @Override
    public void onAdClicked(View view, TTNativeAd ad) {
        if (adView != null) {
            AppLog.logInfo(adView.getAdPosition() + " :: 点击 :: " + ad.getTitle());
        }
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdPlay(adData);
        }
    }

    @Override
    public void onAdCreativeClick(View view, TTNativeAd ad) {
        if (adView != null) {
            AppLog.logInfo(adView.getAdPosition() + " :: 点击 :: " + ad.getTitle());
        }
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdPlay(adData);
        }
    }

    @Override
    public void onDownloadActive(long l, long l1, String s, String s1) {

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

    private void loadAd() {
        // Returns while a request is pending, or when there is no plan or no Activity, as after
        // destroy.
        if (loading) {
            return;
        }
        if (adData == null || activity == null) {
            return;
        }
        // Mode 2 reports loading and sets loading without asking the SDK, so no result follows and
        // no later request is made.
        if (getAdType() == 2) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }
            loading = true;
            return;
        }
        // The result comes back to this view through onFeedAdLoad or onError.
        getTTAdNative().loadFeedAd(getAdSlot(), this);
        loading = true;
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoading(adData);
        }
        // Mode 1 reports "debug error" right after a real request, whose own result can still
        // arrive later.
        if (getAdType() == 1) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "debug error");
            }
        }
    }

    private void bindAd(@NonNull TTFeedAd ad) {
        //需要根据不同尺寸的内容文件设置不同的大小
        int imgMode = ad.getImageMode();

        // Image modes 2 and 4 get a 152:100 ratio and every other mode gets 178:100.
        if (imgMode != 2 && imgMode != 4) {
            //宽高比178：100
            setAdPicSize(178);
        } else {
            //宽高比152：100
            setAdPicSize(152);
        }
        List<TTImage> imageList = ad.getImageList();
        // The first image is loaded if it is valid; otherwise default_banner is shown.
        if (imageList != null && !imageList.isEmpty()) {
            TTImage image = imageList.get(0);
            if (image != null && image.isValid()) {
                ImageLoader.loadImageWithPlaceholder(getContext(), image.getImageUrl(), R.drawable.default_banner, imageView);
            } else {
                ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
            }
        } else {
            ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
        }
    }

    private void setAdPicSize(int picSize) {
        // The cast requires the image's parent to be a ConstraintLayout.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
        // E.g. 178 gives "178:100", width to height; with a constrained width of 356 px the height
        // becomes 200 px.
        lp.dimensionRatio = picSize + ":100";
        imageView.setLayoutParams(lp);
    }

    private void registerAd(@NonNull TTNativeAd ad) {
        // Registers this layout as both the container and the clickable view, with this object as
        // the interaction listener.
        ad.registerViewForInteraction(this, this, this);
    }

    private TTAdNative getTTAdNative() {
        if (adNative == null) {
            // Made from AdSdkInitializer's manager with the Activity.
            adNative = AdSdkInitializer.getAdManager().createAdNative(activity);
        }
        return adNative;
    }

    private AdSlot getAdSlot() {
        if (adSlot == null) {
            int gdtFeedBannerWidth;
            int gdtFeedBannerHeight;

            // Asks for one ad per request, with an accepted image size of 640 x 320 and deep links
            // allowed.
            gdtFeedBannerWidth = 640;
            gdtFeedBannerHeight = 320;

            adSlot = new AdSlot.Builder()
                    .setCodeId(adData.adMediaId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(gdtFeedBannerWidth, gdtFeedBannerHeight)
                    .setAdCount(1)
                    .build();
        }
        return adSlot;
    }
}
