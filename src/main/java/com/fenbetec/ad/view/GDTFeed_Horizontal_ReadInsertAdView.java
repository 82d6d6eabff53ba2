/*
 * Shows one native feed ad from the ad SDK in a reading-page layout, with an optional
 * recommendation strip. bindAdData stores the plan and either starts a request through loadAd or
 * shows a queued ad through load. The SDK answers through onADLoaded or onNoAD, which fill adQueue
 * or report errors, and a filled queue calls load again to show its head. The flags loaded, shown,
 * dataReady and destroyed are shared by these paths and decide whether to request, whether another
 * ad may be shown, and whether late callbacks are dropped. debugMode can add a fake error, skip
 * requests or delay SDK callbacks by two minutes.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
 * Feed ad view that is its own NativeADUnifiedListener, so SDK load results come straight back
 * here. Loaded ads wait in adQueue, and at most one is shown per bindAdData call, because shown
 * blocks repeat shows until the next bindAdData.
 */
public class GDTFeed_Horizontal_ReadInsertAdView extends ConstraintLayout implements FeedAdView, NativeADUnifiedListener {

    /**
     * Ad last polled from the queue. show, onResume, onPause and destroy act on it.
     */
    private NativeUnifiedADData currentAd;
    private Activity activity;
    /**
     * Stays null until the first addListener, so every notification loop tests it for null.
     */
    private List<AdListener> listeners;
    private AdPlan adData;

    /**
     * Holds ads of pattern types 1 to 4 from every load result until load polls them, one per
     * show.
     */
    private Queue<NativeUnifiedADData> adQueue = new LinkedList<>();
    /**
     * Set by showAd for a supported type and cleared only by bindAdData. While it is true, load
     * returns at once, and isLoaded reports it.
     */
    private boolean shown;
    /**
     * Host view. load needs it non-null and showing, and destroy sets it to null.
     */
    private AdView adView;
    private NativeUnifiedAD nativeAD;

    /**
     * Passed to buildVideoOption when a type 2 ad binds its media view. With noVideoOption false,
     * an autoplay option is built.
     */
    private int videoOptionX = 0;
    private int videoOptionY = 0;
    private boolean noVideoOption = false;

    // 标记是否请求广告
    private volatile boolean loaded = false;
    // 标记是否请求成功
    private boolean dataReady = false;
    // 标记广告是否已销毁
    private boolean destroyed = false;

    /**
     * Created on the main looper only when debug mode 3 delays a callback. destroy removes
     * everything posted to it.
     */
    private Handler handler;

    // 1: 请求后报错，2: 不请求，3: 回调延迟 2 分钟
    private int debugMode;

    private TextView titleView;
    private TextView descView;
    private ImageView imageView;

    private TextView iconView;

    private TextView actionButton;
    private Button button;

    private FrameLayout clickView;
    private MediaView mediaView;
    private NativeAdContainer adContainer;
    /**
     * 推广位
     */
    private ConstraintLayout recommendLayout;
    private TextView recommendTitle;
    private TextView recommendButton;

    /**
     * Inflates the layout into this view and caches its children. The strip's click handler reads
     * adData at click time, so it follows the latest bindAdData.
     */
    public GDTFeed_Horizontal_ReadInsertAdView(@NonNull Activity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater.from(activity).inflate(R.layout.layout_new_read_insert_ad_horizontal_gdt_feed, this);

        titleView = findViewById(R.id.tv_native_ad_title);
        descView = findViewById(R.id.tv_native_ad_desc);
        imageView = findViewById(R.id.iv_native_image);
        iconView = findViewById(R.id.iv_native_icon);
        iconView.setVisibility(GONE);
        actionButton = findViewById(R.id.iv_native_ad_Btn);
        clickView = findViewById(R.id.gdt_native_clickView);
        mediaView = findViewById(R.id.gdt_media_view);
        adContainer = findViewById(R.id.gdt_native_ad_container);

        recommendLayout = findViewById(R.id.tv_recommend_layout);
        recommendTitle = findViewById(R.id.tv_recommend_title);
        recommendButton = findViewById(R.id.tv_recommend_btn);

        recommendLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.logInfo("recommendLayout  广告推荐位点击123");
                Recommend recommend = adData.recommend;
                if (recommend!=null){
                    Recommend.onClick(activity.getApplicationContext(),recommend);
                }
            }
        });
    }

    /**
     * Hides the strip when the plan has no recommend and otherwise shows its title. It runs after
     * every load that passes its guards.
     */
    public void updateRecommend(@NonNull AdPlan data){
        if (data==null){
            return;
        }
        if (data.recommend==null){
            recommendLayout.setVisibility(GONE);
        }else {
            recommendLayout.setVisibility(VISIBLE);
            recommendTitle.setText(data.recommend.title);
        }
    }

    @Override
    public void bindAdData(@NonNull AdPlan data) {
        // shown is reset before the guard, so even if adView is still null, a later load may show
        // a new ad for this plan.
        this.adData = data;
        shown = false;
        if (adView == null || adData == null) return;
        // An empty queue means nothing is left to show, so a request starts. Otherwise load takes
        // the queue head.
        if (adQueue.isEmpty()) {
            loadAd();
        } else {
            load();
        }
    }

    @Override
    public void load() {
        // Example: if the host is hidden, nothing happens and the queued ads wait for a later
        // bindAdData or load.
        if (adData == null || adView == null || !adView.isShowing() || shown) return;
        // currentAd takes the poll result. On an empty queue it becomes null, so later onResume,
        // onPause and destroy no longer reach the ad shown before.
        if ((currentAd = adQueue.poll()) != null) {
            showAd(currentAd);
        } else {
            loadAd();
        }
        // Runs both when an ad was shown and when a request was started instead.
        updateRecommend(adData);
    }

    @Override
    public boolean isLoaded() {
        // True only once an ad is on screen, not when data arrives. dataReady tracks arrival for
        // isVisible.
        return shown;
    }

    @Override
    public void show() {
        // Does nothing until load has polled an ad.
        if (currentAd != null) {
            currentAd.resume();
        }
    }

    @Override
    public void onPause() {
        // Only pattern type 2 is paused here, while show calls resume() for any type.
        if (currentAd != null) {
            // 2: 视频广告
            if (currentAd.getAdPatternType() == 2) {
                currentAd.pauseVideo();
            }
        }
    }

    @Override
    public void destroy() {
        // A type 2 ad has its video paused before the SDK object is destroyed.
        if (currentAd != null) {
            if (currentAd.getAdPatternType() == 2) {
                currentAd.pauseVideo();
            }
            currentAd.destroy();
        }
        if (nativeAD != null) {
            nativeAD = null;
        }
        if (listeners != null) {
            listeners.clear();
        }
        if (handler != null) {
            // A null token removes all pending runnables, so delayed mode 3 callbacks are dropped.
            // Nulling activity then makes any later loadAd return at its guard.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        destroyed = true;
        adView = null;
        activity = null;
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
    public synchronized void onResume() {
        // Same effect as show, but synchronized with the listener methods.
        if (currentAd != null) {
            currentAd.resume();
        }
    }

    private void loadAd() {
        // loaded is set when a request starts and cleared when its result arrives, so calls made
        // while a request is pending return here without requesting again.
        if (loaded) return;
        // Also stops requests after destroy, which sets activity to null.
        if (adData == null || activity == null) return;
        // Mode 2 reports loading and marks a request as pending without sending one. Later loadAd
        // calls then return at the first check.
        if (getAdType() == 2) {
            if (listeners != null) {
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdLoading(adData);
                }
            }
            loaded = true;
            return;
        }
        if (nativeAD == null) {
            // The SDK object is built once, with this view as its load listener, and reused for
            // every request. If setTag throws, the error is caught so loading still goes ahead.
            nativeAD = new NativeUnifiedAD(activity, "0", adData.adMediaId, this);
            nativeAD.setMaxVideoDuration(30); //视频最长 30 秒
            Map<String, String> map = new HashMap<>();
            map.put("tag_1", "value_1");
            map.put("tag_2", "value_2");
            try {
                nativeAD.setTag(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Asks for one ad. Listeners hear onAdLoading only after loadData returns. If it
            // throws, loaded stays false, so a later call can retry.
            nativeAD.loadData(1);
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }
            loaded = true;
            // Mode 1 sends a real request and also reports a fake error at once. The real result
            // still arrives later through onADLoaded or onNoAD.
            if (getAdType() == 1) {
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adData, 0, "debug error");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed request is reported as error code 0 with a fixed message.
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "ad error");
            }
        }
    }

    private void showAd(NativeUnifiedADData ad) {
        if (ad == null) return;
        // Types 1 to 4 run the same steps. Any other type reports "ad format error" and leaves
        // shown false, so a later load may try the next queued ad.
        switch (ad.getAdPatternType()) {
            case 1: {
                // Text, image and button are filled before bindNativeAd, which may then swap the
                // image for the media view.
                setVisibility(VISIBLE);
                imageView.setVisibility(VISIBLE);
                titleView.setText(ad.getTitle());
                descView.setText(ad.getDesc());
                loadImage(ad);
                setAppButtonText(actionButton, ad);
                bindNativeAd(ad);
                // Set before notifying, so onAdShow handlers already see isLoaded() as true.
                shown = true;
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdShow(adData);
                }
                break;
            }
            case 2: {
                setVisibility(VISIBLE);
                imageView.setVisibility(VISIBLE);
                titleView.setText(ad.getTitle());
                descView.setText(ad.getDesc());
                loadImage(ad);
                setAppButtonText(actionButton, ad);
                bindNativeAd(ad);
                shown = true;
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdShow(adData);
                }
                break;
            }
            case 3: {
                setVisibility(VISIBLE);
                imageView.setVisibility(VISIBLE);
                titleView.setText(ad.getTitle());
                descView.setText(ad.getDesc());
                loadImage(ad);
                setAppButtonText(actionButton, ad);
                bindNativeAd(ad);
                shown = true;
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdShow(adData);
                }
                break;
            }
            case 4: {
                setVisibility(VISIBLE);
                imageView.setVisibility(VISIBLE);
                titleView.setText(ad.getTitle());
                descView.setText(ad.getDesc());
                loadImage(ad);
                setAppButtonText(actionButton, ad);

                bindNativeAd(ad);
                shown = true;
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdShow(adData);
                }
                break;
            }
            default: {
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adData, 0, "ad format error");
                }
                break;
            }
        }
    }

    @Override
    public boolean isVisible() {
        // dataReady becomes true after the first non-empty load result and is not cleared
        // afterwards, so this stays true while the plan and host are set.
        return adData != null && adView != null && dataReady;
    }

    @Override
    public int getAdType() {
        // The ad type checks across this class are debug mode checks: 1 adds a fake error, 2 skips
        // requests, 3 delays callbacks.
        return debugMode;
    }

    @Override
    public void setDebugMode(int mode) {
        this.debugMode = mode;
    }

    @Override
    public void onADLoaded(final List<NativeUnifiedADData> list) {
        // In mode 3, the result is handled two minutes later on the main thread, and the handler
        // is created if needed.
        if (getAdType() == 3) {
            if (handler == null) handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A callback that arrives after destroy creates a new handler and still posts,
                    // so the runnable checks destroyed again before touching views.
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
                        return;
                    }
                    handleLoadedAds(list);
                }
            }, 2 * 60 * 1000);
        } else {
            if (destroyed) {
                AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
                return;
            }
            handleLoadedAds(list);
        }
    }

    private void handleLoadedAds(List<NativeUnifiedADData> list) {
        // Clears the pending mark even for an empty list, so the next loadAd can request again.
        loaded = false;
        if (list != null && !list.isEmpty()) {
            // Example: a result with types 2 and 5 adds only the type 2 ad. Unknown types are
            // dropped here.
            for (NativeUnifiedADData e : list) {
                switch (e.getAdPatternType()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        adQueue.add(e);
                        break;
                }
            }
        }
        // Leftover ads from earlier results count too, so an error is reported only when nothing
        // at all is queued.
        if (adQueue.isEmpty()) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "ad format error");
            }
        } else {
            dataReady = true;
            // Preloads every queued ad, including ones left from earlier results.
            for (NativeUnifiedADData e : adQueue) {
                preloadImage(e);
            }
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoaded(adData);
            }
            AdLogger.log("adPosId:" + adData.adPosId + " onFeedAdLoad success.");
            // load() still returns early if the host is not showing. In that case the ads stay
            // queued for the next bindAdData or load.
            if (!shown) {
                load();
            }
        }
    }

    private void preloadImage(@NonNull NativeUnifiedADData data) {
        // Uses the same URL choice as loadImage, so the cached image is the one shown later. Type
        // 3 uses the first entry of its image list.
        switch (data.getAdPatternType()) {
            case 1:
            case 2: {
                String url = data.getImgUrl();
                if (url != null) {
                    AppLog.logError("MiserAD", "预加载：" + data.getTitle() + " url:" + url);
                    ImageLoader.preloadImage(getContext(), url, R.drawable.default_banner);
                }
                break;
            }
            case 3: {
                List<String> urlList = data.getImgList();
                if (urlList != null && !urlList.isEmpty()) {
                    String url = urlList.get(0);
                    if (url != null) {
                        AppLog.logError("MiserAD", "预加载：" + data.getTitle() + " url:" + url);
                        ImageLoader.preloadImage(getContext(), url, R.drawable.default_banner);
                    }
                }
                break;
            }
            case 4: {
                String url = data.getImgUrl();
                if (url != null) {
                    AppLog.logError("MiserAD", "预加载：" + data.getTitle() + " url:" + url);
                    ImageLoader.preloadImage(getContext(), url, R.drawable.default_banner);
                }
                break;
            }
        }
    }

    private void bindNativeAd(NativeUnifiedADData mData) {
        // The title, description, image and action button become click targets for the SDK.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(titleView);
        clickableViews.add(descView);
        clickableViews.add(imageView);
        clickableViews.add(actionButton);
        // Bottom-right layout params with 15dp and 40dp margins, converted to pixels, go to
        // bindAdToView with the container and the clickable views.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutParams.rightMargin = DensityUtil.dpToPx(15.0F);
        layoutParams.bottomMargin = DensityUtil.dpToPx(40.0F);
        mData.bindAdToView(activity,
                adContainer,
                layoutParams,
                clickableViews);
        mData.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
                // An exposure is forwarded to listeners as onAdClose and a click as onAdPlay.
                if (adView != null) {
                    AppLog.logInfo(adView.getAdPosition() + " :: 展示 :: " + mData.getTitle());
                }
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdClose(adData);
                }
            }

            @Override
            public void onADClicked() {
                if (adView != null) {
                    AppLog.logInfo(adView.getAdPosition() + " :: 点击 :: " + mData.getTitle());
                }
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdPlay(adData);
                }
            }

            @Override
            public void onADError(AdError adError) {

                handleError(adError);

            }

            @Override
            public void onADStatusChanged() {
                // Relabels the button when the app status changes, for example to follow download
                // progress.
                setAppButtonText(actionButton, mData);
            }

        });

        // Only type 2 binds the media view. buildVideoOption returns null when noVideoOption is
        // true.
        if (mData.getAdPatternType() == 2) {
            imageView.setVisibility(GONE);
            mediaView.setVisibility(VISIBLE);
            VideoOption mVideoOption = buildVideoOption(noVideoOption, videoOptionX, videoOptionY);
            if (mediaView != null) {
                mData.bindMediaView(mediaView, mVideoOption, new NativeADMediaListener() {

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
                    public void onVideoLoaded(int videoDuration) {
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
                    public void onVideoError(AdError error) {
                        // Video errors follow the same delayed or immediate path as other ad
                        // errors.
                        handleError(error);
                    }

                    @Override
                    public void onVideoStop() {
                    }
                });
            }
        } else {
            imageView.setVisibility(VISIBLE);
            mediaView.setVisibility(GONE);
        }
    }

    @Override
    public void onNoAD(AdError adError) {
        // Clears the pending mark before reporting, so a later bindAdData or load may request
        // again.
        loaded = false;
        handleError(adError);
    }

    private void handleError(final AdError error) {

        // Mode 3 delays the error by two minutes, like onADLoaded. A null error is dropped in both
        // branches.
        if (getAdType() == 3) {
            if (handler == null) handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checks again because the handler can be created and posted after destroy.
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
                        return;
                    }
                    if (error != null) {
                        for (int i = 0; listeners != null && i < listeners.size(); i++) {
                            listeners.get(i).onAdError(adData, error.getErrorCode(), error.getErrorMsg());
                        }
                    }
                }
            }, 2 * 60 * 1000);
        } else {
            if (destroyed) {
                AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
                return;
            }
            if (error != null) {
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adData, error.getErrorCode(), error.getErrorMsg());
                }
            }
        }

    }

    @Nullable
    public static VideoOption buildVideoOption(boolean noVideoOption, int videoOptionX, int videoOptionY) {
        VideoOption mVideoOption = null;
        // Returns null when noVideoOption is true. The x and y arguments do not affect the built
        // option.
        if (!noVideoOption) {
            AppLog.logInfo("广点通VideoOption");
            VideoOption.Builder builder = new VideoOption.Builder();
            // 自动播放并静音
            builder.setAutoPlayPolicy(1);
            builder.setAutoPlayMuted(true);
            mVideoOption = builder.build();
        }
        return mVideoOption;
    }
    public static void setAppButtonText(TextView actionButton, NativeUnifiedADData data) {
        // Ads that are not app ads always read "点击查看". App ads are labelled by status, and unknown
        // codes fall back to the same text.
        if (!data.isAppAd()) {
            actionButton.setText("点击查看");
        } else {
            switch (data.getAppStatus()) {
                case 0:
                    actionButton.setText("下载");
                    break;
                case 1:
                    actionButton.setText("启动");
                    break;
                case 2:
                    actionButton.setText("更新");
                    break;
                case 4:
                    // Example: progress 37 shows "37%".
                    actionButton.setText(data.getProgress() + "%");
                    break;
                case 8:
                    actionButton.setText("安装");
                    break;
                case 16:
                    actionButton.setText("下载失败，重新下载");
                    break;
                default:
                    actionButton.setText("点击查看");
                    break;
            }
        }
    }
    private void loadImage(@NonNull NativeUnifiedADData data) {
        // A missing URL or an empty image list falls back to default_banner. Types outside 1 to 4
        // leave the image view unchanged.
        switch (data.getAdPatternType()) {
            case 1:
            case 2: {
                String url = data.getImgUrl();
                if (url == null) {
                    ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
                } else {
                    ImageLoader.loadImageWithPlaceholder(getContext(), url, R.drawable.default_banner, imageView);
                }
                break;
            }
            case 3: {
                List<String> urlList = data.getImgList();
                if (urlList != null && !urlList.isEmpty()) {
                    String url = urlList.get(0);
                    if (url == null) {
                        ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
                    } else {
                        ImageLoader.loadImageWithPlaceholder(getContext(), url, R.drawable.default_banner, imageView);
                    }
                } else {
                    ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
                }
                break;
            }
            case 4: {
                String url = data.getImgUrl();
                if (url == null) {
                    ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
                } else {
                    ImageLoader.loadImageWithPlaceholder(getContext(), url, R.drawable.default_banner, imageView);
                }
                break;
            }
        }
    }
    private void setAdPicSize(int heightPercentOfScreenWidth) {
        ConstraintLayout.LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
        // Example: 56 gives "56:100", which ConstraintLayout reads as a width:height ratio.
        layoutParams.dimensionRatio = heightPercentOfScreenWidth + ":100";
        imageView.setLayoutParams(layoutParams);
    }

    @Override
    public View getRealView() {
        // The ad is drawn by this layout itself, so it is the view the host adds.
        return this;
    }
}
