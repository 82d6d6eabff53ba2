/*
 * Displays one native ad from the com.qq.e unified native ad SDK inside a white constraint layout,
 * with an optional recommendation row taken from the AdPlan. The host calls setAdView and
 * addListener, then bindAdData; bindAdData and load either serve an already queued ad or call
 * requestAd. requestAd issues loadData(1) on a NativeUnifiedAD that reports back to onADLoaded or
 * onNoAD on this same object. onADLoaded queues usable ads, preloads their images, notifies
 * listeners and calls load, which polls one ad and renders it through showAdData and bindAdView.
 * The flags requesting, adShown and destroyed gate these steps, and debugMode changes how requests
 * and callbacks behave.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.byteam.reader.R;
import com.fenbetec.ad.AdLogger;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.FeedAdView;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.DensityUtil;
import com.pelsatra.reader.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * 广点通
 */
public class GDTFeed_PageEnd_BannerView extends ConstraintLayout implements FeedAdView, NativeADUnifiedListener {
    /**
     * Created lazily on the main looper, only in debug mode 3, to post the two-minute deferred
     * callbacks; destroy clears its pending runnables and sets it to null.
     */
    private Handler handler;

    /**
     * The activity passed to the SDK; destroy sets it to null, and requestAd then returns without
     * requesting.
     */
    private Activity activity;
    private NativeUnifiedAD nativeAD;

    /**
     * The plan being served; every listener callback receives it, and a null plan makes
     * bindAdData, load and requestAd return early.
     */
    private AdPlan adData;
    /**
     * The host slot; load requires it to be non-null and showing before anything is displayed.
     */
    private AdView adView;
    private List<AdListener> listeners;
    /**
     * Returned by getAdType: 1 reports a debug error after a real request, 2 only announces
     * loading, 3 defers SDK callbacks by two minutes.
     */
    private int debugMode;

    private TextView titleView;
    private TextView descView;
    private ImageView imageView;
    private TextView actionView;
    private Button adButton;
    /**
     * The queue is filled by onADLoaded with pattern types 1 to 4 only. load takes one item per
     * display, and loadAd serves from the queue before requesting again.
     */
    private Queue<NativeUnifiedADData> pendingData = new LinkedList<>();
    /**
     * The ad most recently polled by load; show resumes it, while onPause and destroy pause its
     * video when its pattern type is 2.
     */
    private NativeUnifiedADData currentData;
    private TextView iconView;

    private int videoPlayPolicy = 0;
    private int videoMuteFlag = 0;

    // 视频播放策略，是否跳过VideoOption，不设置对应策略
    private boolean skipVideoOption = false;
    private MediaView mediaView;

    /**
     * 广告请求中 防止多次重复请求
     */
    private volatile boolean requesting = false;
    private NativeAdContainer adContainer;
    /**
     * Set once any ad has been queued and never reset here; isVisible depends on it, not on
     * adShown.
     */
    private boolean adLoaded = false;

    private boolean destroyed = false;
    /**
     * This is set only by showAdData for a supported pattern type and reset by bindAdData. While it is
     * true, load does nothing.
     */
    private boolean adShown;
    private ConstraintLayout recommendLayout;
    private TextView recommendTitle;
    private TextView recommendButton;

    /**
     * Inflates the layout into this view and caches its children; the icon view is hidden from the
     * start.
     */
    public GDTFeed_PageEnd_BannerView(@NonNull Activity context) {
        super(context);
        activity = context;
        setBackgroundColor(Color.WHITE);
        LayoutInflater.from(context).inflate(R.layout.layout_new_read_pageend_ad_banner_gdt, this);

        titleView = (TextView) findViewById(R.id.tv_native_ad_title);
        descView = (TextView) findViewById(R.id.tv_native_ad_desc);
        imageView = (ImageView) findViewById(R.id.iv_native_image);
        iconView = (TextView) findViewById(R.id.iv_native_icon);
        iconView.setVisibility(View.GONE);
        actionView = (TextView) findViewById(R.id.iv_native_ad_Btn);
        mediaView = findViewById(R.id.gdt_media_view);
        adContainer = findViewById(R.id.gdt_native_ad_container);
        recommendLayout = findViewById(R.id.tv_recommend_layout);
        recommendTitle = findViewById(R.id.tv_recommend_title);
        recommendButton = findViewById(R.id.tv_recommend_btn);
        // A tap on the recommendation row reads adData at click time, so it opens whichever plan
        // was bound last.
        recommendLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.logInfo("recommendLayout  广告推荐位点击123");
                Recommend recommend = adData.recommend;
                if (recommend != null) {
                    Recommend.onClick(context.getApplicationContext(), recommend);
                }
            }
        });
    }

    /**
     * Shows the recommendation row with its title when the plan has one and hides it otherwise; a
     * null plan leaves the row untouched.
     */
    public void updateRecommend(@NonNull AdPlan ad) {
        if (ad == null) return;
        if (ad.recommend == null) {
            recommendLayout.setVisibility(View.GONE);
        } else {
            recommendLayout.setVisibility(View.VISIBLE);
            recommendTitle.setText(ad.recommend.title);
        }
    }

    @Override
    public void bindAdData(@NonNull AdPlan ad) {
        // Clearing adShown lets load render again for the new plan even if an ad was already on
        // screen.
        adData = ad;
        adShown = false;
        AdView adView = this.adView;
        if (adData == null || adView == null) return;
        // A non-empty queue means an earlier response left ads unused, so one is shown without a
        // new request.
        if (pendingData.isEmpty()) {
            requestAd();
        } else {
            load();
        }
    }


    @Override
    public void load() {
        // Returns while the slot is hidden or an ad is already shown; the queued ads then wait for
        // a later call.
        if (adData == null || adView == null || !adView.isShowing() || adShown) {
            return;
        }
        // poll removes the ad from the queue, so each queued ad is displayed at most once.
        currentData = pendingData.poll();
        if (currentData != null) {
            showAdData(currentData);
        } else {
            requestAd();
        }
        // Runs even when only a request was started, so the recommendation row follows the current
        // plan before any ad arrives.
        updateRecommend(adData);
    }

    @Override
    public boolean isLoaded() {
        // True only after an ad has been rendered, not merely loaded.
        return adShown;
    }

    @Override
    public void show() {
        if (this.currentData != null) {
            this.currentData.resume();
        }
    }

    @Override
    public void onPause() {
        // Pattern type 2 is the branch that binds the media view, so only that case has video to
        // pause.
        if (this.currentData != null && currentData.getAdPatternType() == 2) {
            currentData.pauseVideo();
        }
    }

    @Override
    public synchronized void destroy() {
        if (this.currentData != null) {
            if (currentData.getAdPatternType() == 2) {
                currentData.pauseVideo();
            }
            currentData.destroy();
        }
        nativeAD = null;
        if (listeners != null) {
            listeners.clear();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        destroyed = true;
        activity = null;
        adView = null;
    }

    @Override
    public synchronized void addListener(@NonNull AdListener adListener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(adListener)) {
            listeners.add(adListener);
        }
    }

    @Override
    public synchronized void removeListener(@NonNull AdListener adListener) {
        // Does nothing if the list was never created or the listener is absent.
        if (listeners == null || !listeners.contains(adListener)) return;
        listeners.remove(adListener);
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
    public synchronized void onResume() {
    }

    private void requestAd() {
        // A request in flight is not repeated; requesting is cleared only by onADLoaded or onNoAD.
        if (requesting) return;
        if (adData == null || activity == null) return;

        // 调试模式2：只通知请求中，不真正请求广告
        if (getAdType() == 2) {
            if (listeners != null)
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onAdLoading(adData);
                }
            requesting = true;
            return;
        }

        // nativeAD is created once with this view as its listener and reused for later loads.
        // destroy sets it back to null.
        if (nativeAD == null) {
            // The SDK reports results to this view through the NativeADUnifiedListener callbacks
            // onADLoaded and onNoAD.
            nativeAD = new NativeUnifiedAD(activity, "0", adData.adMediaId, this);
            // The video duration limit is 30, in the unit the SDK uses for setMaxVideoDuration.
            nativeAD.setMaxVideoDuration(30);

            Map<String, String> tags = new HashMap<>();
            tags.put("tag_1", "value_1");
            tags.put("tag_2", "value_2");
            // A failure to set tags is only printed, so the request still goes ahead.
            try {
                nativeAD.setTag(tags);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // One ad is asked for per request.
            nativeAD.loadData(1);//调用loadData为广告填充数据，广告填充的时机可能会略有延迟，填充结果将通过回调方法onADLoaded返回
            if (listeners != null)
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onAdLoading(adData);
                }
            // Set only after loadData returns; if loadData throws, requesting stays false and
            // listeners get "ad error" instead.
            requesting = true;
            // Mode 1 still sends the real request but reports an error right away, so listeners
            // see both loading and error.
            if (getAdType() == 1) {
                if (listeners != null)
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onAdError(adData, 0, "debug error");
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listeners != null)
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adData, 0, "ad error");
                }
        }
    }

    /**
     * Ignores null data and otherwise renders by pattern type; the three branches for types 1 to 4
     * do the same steps.
     */
    private void showAdData(NativeUnifiedADData nativeAdData) {
        if (nativeAdData == null) return;
        int patternType = nativeAdData.getAdPatternType();

        if (patternType == 1 || patternType == 2) {//视频或大图
            setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            titleView.setText(nativeAdData.getTitle());
            descView.setText(nativeAdData.getDesc());
            loadAdImage(nativeAdData);
            updateActionButton(actionView, nativeAdData);
            bindAdView(nativeAdData);
            // Set only after the ad is bound to the container, and listeners learn of the show
            // only after this.
            adShown = true;
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onAdShow(adData);
                }
            }

        } else if (patternType == 3) {
            setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            titleView.setText(nativeAdData.getTitle());
            descView.setText(nativeAdData.getDesc());
            loadAdImage(nativeAdData);
            updateActionButton(actionView, nativeAdData);
            bindAdView(nativeAdData);
            adShown = true;
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onAdShow(adData);
                }

            }
        } else if (patternType == 4) {
            setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            titleView.setText(nativeAdData.getTitle());
            descView.setText(nativeAdData.getDesc());
            loadAdImage(nativeAdData);
            updateActionButton(actionView, nativeAdData);
            bindAdView(nativeAdData);
            adShown = true;
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onAdShow(adData);
                }
            }
        } else {
            // Any other pattern type leaves adShown false and reports a format error; onADLoaded
            // only queues types 1 to 4.
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adData, 0, "ad format error");
                }
            }
        }
    }

    @Override
    public boolean isVisible() {
        // Reports true once any ad has loaded for a bound plan and slot, even before load has
        // shown it.
        return adData != null && adView != null && adLoaded;
    }

    @Override
    public int getAdType() {
        return debugMode;
    }

    @Override
    public void setDebugMode(int mode) {
        debugMode = mode;
    }

    /**
     * Debug mode 3 defers this whole callback by 120 * 1000 = 120000 ms (two minutes) on the main
     * looper. The destroyed check therefore runs inside the runnable, because destroy may happen
     * during the wait.
     */
    @Override
    public void onADLoaded(final List<NativeUnifiedADData> nativeADDataList) {
        // Cleared before the mode 3 branch, so a new request can start during the two-minute wait.
        requesting = false;
        if (getAdType() == 3) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("广告曝光","广告控件已销毁，广告数据请求成功回调被调用");
                        return;
                    }
                    if (nativeADDataList != null && !nativeADDataList.isEmpty()) {
                        for (NativeUnifiedADData ad : nativeADDataList) {
                            int patternType = ad.getAdPatternType();
                            if (patternType == 1 || patternType == 2 || patternType == 3 ||
                                    patternType == 4) {
                                pendingData.add(ad);
                            }
                        }
                    }
                    if (pendingData.isEmpty()) {
                        if (listeners != null) {
                            for (int i = 0; i < listeners.size(); i++) {
                                listeners.get(i).onAdError(adData, 0, "ad format error");
                            }
                        }
                    } else {
                        adLoaded = true;
                        for (NativeUnifiedADData nativeUnifiedADData : pendingData) {
                            preloadImage(nativeUnifiedADData);
                        }
                        if (listeners != null) {
                            for (int i = 0; i < listeners.size(); i++) {
                                listeners.get(i).onAdLoaded(adData);
                            }
                        }
                        AdLogger.log("adPosId:" + adData.adPosId + " onFeedAdLoad success");
                        if (!adShown)
                            load();
                    }
                }
            }, 120 * 1000);
            return;
        }
        // Outside mode 3 the destroyed check runs at once, and the queue and listeners are left
        // untouched.
        if (destroyed) {
            AppLog.logInfo("广告曝光","广告控件已销毁，广告数据请求成功回调被调用");
            return;
        }
        // Ads of other pattern types are dropped here, so the queue holds only renderable ads.
        if (nativeADDataList != null && !nativeADDataList.isEmpty()) {
            for (NativeUnifiedADData ad : nativeADDataList) {
                int patternType = ad.getAdPatternType();
                if (patternType == 1 || patternType == 2 || patternType == 3 ||
                        patternType == 4) {
                    pendingData.add(ad);
                }
            }
        }
        // An empty queue here means no usable ad was received and none was left from earlier
        // responses.
        if (pendingData.isEmpty()) {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adData, 0, "ad format error");
                }
            }
        } else {
            adLoaded = true;
            // Preloads the whole queue, including ads left from earlier responses, so later
            // displays can use the loaded images.
            for (NativeUnifiedADData nativeUnifiedADData : pendingData) {
                preloadImage(nativeUnifiedADData);
            }
            if (listeners != null)
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onAdLoaded(adData);
                }
            // The ad is displayed right away only if nothing is shown yet. Otherwise it waits in
            // the queue for the next bindAdData or load.
            if (!adShown)
                load();
        }
    }

    /**
     * Picks the same image source that loadAdImage uses later: the main image for types 1, 2 and
     * 4, and the first image-list entry for type 3; null URLs are skipped.
     */
    private void preloadImage(@NonNull NativeUnifiedADData currentData) {
        int patternType = currentData.getAdPatternType();
        if ((patternType == 1 || patternType == 2)) {
            String url = currentData.getImgUrl();
            if (url != null) ImageLoader.preloadImage(getContext(), url, R.drawable.default_banner);
        } else if (patternType == 3) {
            List<String> accessories = currentData.getImgList();
            if (accessories == null || accessories.isEmpty()) return;
            String url = accessories.get(0);
            if (url != null) ImageLoader.preloadImage(getContext(), url, R.drawable.default_banner);
        } else if (patternType == 4) {
            String url = currentData.getImgUrl();
            if (url != null) ImageLoader.preloadImage(getContext(), url, R.drawable.default_banner);
        }
    }

    /**
     * Registers the title, description, image and action views as the areas the SDK treats as ad
     * clicks.
     */
    private void bindAdView(NativeUnifiedADData nativeUnifiedADData) {
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(titleView);
        clickableViews.add(descView);
        clickableViews.add(imageView);
        clickableViews.add(actionView);

        // Layout params of wrap-content size, aligned bottom-left with 10 dp margins, handed to
        // bindAdToView along with the container.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params.leftMargin = DensityUtil.dpToPx(10.0F);
        params.bottomMargin = DensityUtil.dpToPx(10.0F);

        nativeUnifiedADData.bindAdToView(activity, adContainer, params, clickableViews);
        // The event listener forwards exposure and click to every registered listener, routes
        // errors through handleAdError and refreshes the button text when the ad's status changes.
        nativeUnifiedADData.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
                if (adView != null)
                    AppLog.logInfo(adView.getAdPosition() + " :: 展示 :: " + nativeUnifiedADData.getTitle());

                if (listeners != null)
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onAdExposure(adData);
                    }
            }

            @Override
            public void onADClicked() {
                if (adView != null)
                    AppLog.logInfo(adView.getAdPosition() + " :: 点击 :: " + nativeUnifiedADData.getTitle());

                if (listeners != null)
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onAdClick(adData);
                    }
            }

            @Override
            public void onADError(AdError adError) {
                handleAdError(adError);
            }

            @Override
            public void onADStatusChanged() {//广告的状态发生变化时回调
                updateActionButton(actionView, nativeUnifiedADData);
            }
        });
        // For type 2 the image view is hidden and the media view is bound so the SDK plays video
        // in it; other types show the image and hide the media view.
        if (nativeUnifiedADData.getAdPatternType() == 2) {
            imageView.setVisibility(View.GONE);
            mediaView.setVisibility(View.VISIBLE);

            // When skipVideoOption is true this is null and bindMediaView receives no VideoOption.
            VideoOption videoOption = buildVideoOption(skipVideoOption, videoPlayPolicy, videoMuteFlag);

            if (mediaView != null) {
                // Only onVideoError is handled; it reaches listeners as an ad error through
                // handleAdError.
                nativeUnifiedADData.bindMediaView(mediaView, videoOption, new NativeADMediaListener() {
                    @Override
                    public void onVideoInit() {

                    }

                    @Override
                    public void onVideoLoading() {

                    }

                    @Override
                    public void onVideoReady() {

                    }

                    @Override
                    public void onVideoLoaded(int i) {

                    }

                    @Override
                    public void onVideoStart() {

                    }

                    @Override
                    public void onVideoPause() {

                    }

                    @Override
                    public void onVideoResume() {

                    }

                    @Override
                    public void onVideoCompleted() {

                    }

                    @Override
                    public void onVideoClicked() {

                    }

                    @Override
                    public void onVideoError(AdError adError) {
                        handleAdError(adError);
                    }

                    @Override
                    public void onVideoStop() {

                    }
                });
            }
        } else {
            imageView.setVisibility(View.VISIBLE);
            mediaView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNoAD(AdError adError) {
        requesting = false;
        handleAdError(adError);
    }

    private void handleAdError(final AdError error) {
        // In mode 3 the error is held for two minutes before listeners see it.
        if (getAdType() == 3) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }

            // This is the same two-minute deferral as onADLoaded. Since destroyed is read when the
            // runnable runs, an error that arrives after destroy is only logged.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("广告曝光","广告控件已销毁，广告出错回调被调用");
                        return;
                    }
                    if (error != null) {
                        if (listeners != null)
                            for (int i = 0; i < listeners.size(); i++) {
                                listeners.get(i).onAdError(adData, error.getErrorCode(), error.getErrorMsg());
                            }
                    }
                }
            }, 120 * 1000);
            return;
        }
        if (destroyed) {
            AppLog.logInfo("广告曝光","广告控件已销毁，广告出错回调被调用");
            return;
        }
        // A null error only returns; listeners get the SDK's code and message unchanged.
        if (error != null) {
            if (listeners != null)
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adData, error.getErrorCode(), error.getErrorMsg());
                }
        }
    }

    @Nullable
    public static VideoOption buildVideoOption(boolean skipAndNull, int autoPlayPolicy, int autoPlayMuted) {
        VideoOption videoOption;
        if (skipAndNull) {
            videoOption = null;
        } else {
            AppLog.logInfo("广点通VideoOption");
            VideoOption.Builder builder = new VideoOption.Builder();
            builder.setAutoPlayPolicy(1);
            builder.setAutoPlayMuted(true);
            videoOption = builder.build();
        }
        return videoOption;
    }

    /**
     * Sets the button label from the ad's app state; a non-app ad or an unknown status shows
     * "点击查看".
     */
    public static void updateActionButton(TextView textView, NativeUnifiedADData nativeUnifiedADData) {
        if (!nativeUnifiedADData.isAppAd()) {
            textView.setText("点击查看");
        } else {
            switch (nativeUnifiedADData.getAppStatus()) {
                case 0://应用未下载
                    textView.setText("下载");
                    break;
                case 1:
                    textView.setText("启动");
                    break;
                case 2:
                    textView.setText("更新");
                    break;
                // While downloading, the label is the SDK's progress value plus a percent sign,
                // for example a progress of 37 gives "37%".
                case 4://应用下载中
                    textView.setText(nativeUnifiedADData.getProgress() + "%");
                    break;
                case 8:
                    textView.setText("安装");
                    break;
                case 16://下载失败，重新下载
                    textView.setText("下载失败，重新下载");
                    break;
                default:
                    textView.setText("点击查看");
                    break;
            }
        }
    }

    /**
     * Loads the image chosen as in preloadImage into imageView with default_banner as placeholder,
     * and shows default_banner alone when the URL or image list is missing.
     */
    private void loadAdImage(@NonNull NativeUnifiedADData currentData) {
        int patternType = currentData.getAdPatternType();
        if ((patternType == 1 || patternType == 2)) {
            String url = currentData.getImgUrl();
            if (url == null) {
                ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
            } else {
                ImageLoader.loadImageWithPlaceholder(getContext(), url, R.drawable.default_banner, imageView);
            }
        } else if (patternType == 3) {
            List<String> accessories = currentData.getImgList();
            if (accessories == null || accessories.isEmpty()) {
                ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
            } else {
                String url = accessories.get(0);
                if (url == null) {
                    ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
                } else {
                    ImageLoader.loadImageWithPlaceholder(getContext(), url, R.drawable.default_banner, imageView);
                }
            }
        } else if (patternType == 4) {
            String url = currentData.getImgUrl();
            if (url == null) {
                ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
            } else {
                ImageLoader.loadImageWithPlaceholder(getContext(), url, R.drawable.default_banner, imageView);
            }
        }
    }

    /**
     * Sets the image's ConstraintLayout dimension ratio to rate:100; for example rate 56 gives
     * "56:100".
     */
    private void setAdPicSize(int rate) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
        params.dimensionRatio = rate + ":" + 100;
        imageView.setLayoutParams(params);
    }

    @Override
    public View getRealView() {
        return this;
    }
}
