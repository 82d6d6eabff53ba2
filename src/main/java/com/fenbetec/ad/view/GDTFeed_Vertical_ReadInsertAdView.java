/*
 * Shows one native feed ad from the NativeUnifiedAD SDK inside an inflated ConstraintLayout, with
 * an optional recommendation strip, and reports each stage to registered AdListeners. A host calls
 * setAdView and then bindAdData; load takes the next ad from adQueue and renders it through
 * showAd, or asks loadAd for a new request when the queue is empty. The SDK answers through
 * onADLoaded, which filters the returned ads into adQueue, preloads their images and calls load
 * again while nothing is shown, or through onNoAD, which routes to handleError. The flags
 * adLoading, adReady, adShown and destroyed are shared by these paths, and debugMode selects test
 * branches in loadAd, onADLoaded and handleError.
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
 * <p>
 * <ul>
 * 1、该类继承自{@link ConstraintLayout}，内嵌已实现的广点通广告view
 * 2、继承自{@link FeedAdView},实现相应单条广告接口{@link FeedAdView#load()}，以及{@link FeedAdView#destroy()}等
 * 3、继承自{@link NativeADUnifiedListener}，广点通广告监听事件，包括{@link #onADLoaded(List)},{@link #onNoAD(AdError)}
 * </ul>
 * <p>
 */

public class GDTFeed_Vertical_ReadInsertAdView extends ConstraintLayout implements FeedAdView, NativeADUnifiedListener {
    /**
     * Ads accepted by onADLoaded wait here in arrival order; load polls one per display, so a
     * later bindAdData can show a queued ad without a new request.
     */
    private Queue<NativeUnifiedADData> adQueue = new LinkedList<>();
    /**
     * The ad currently bound to the views; show, onPause and destroy act on it, and load replaces
     * it with the next polled ad, which is null when the queue was empty.
     */
    private NativeUnifiedADData currentAd;
    /**
     * Plan for this slot, set by bindAdData; its adMediaId is used when the SDK client is created,
     * and it is the argument of every listener callback.
     */
    private AdPlan adData;
    /**
     * Host slot; load proceeds only while it reports isShowing, and destroy clears it.
     */
    private AdView adView;
    private List<AdListener> listeners;  // 广告样式回调监听列表
    /**
     * Returned by getAdType; the values 1, 2 and 3 select test branches, and any other value gives
     * the normal request and delivery path.
     */
    private int debugMode;

    private ImageView imageView;
    private FrameLayout clickView;
    private TextView actionView, iconView, descView;
    private MediaView mediaView;
    private NativeAdContainer adContainer;

    private ConstraintLayout recommendLayout;
    private TextView recommendTitle;
    private TextView recommendButton;

    /**
     * Passed to createVideoOption in bindAd when a pattern type 2 ad is bound; with videoOptionOff
     * true the media view receives a null option.
     */
    private int videoPolicy = 0;
    private int videoFlag = 0;
    private boolean videoOptionOff = false;
    /**
     * SDK client built lazily by the first real request in loadAd and reused for later requests
     * until destroy sets it to null.
     */
    private NativeUnifiedAD unifiedAD;

    private Activity activity;

    /**
     * Guards loadAd against a second request while one is pending; set after loadData returns and
     * cleared when onADLoaded or onNoAD arrives.
     */
    private volatile boolean adLoading = false;
    /**
     * Becomes true once onADLoaded has queued at least one ad; isVisible reports it.
     */
    private boolean adReady = false;
    /**
     * Set by showAd once an accepted pattern type is rendered; bindAdData resets it so a new plan
     * can display again, and load returns early while it is true.
     */
    private boolean adShown;
    /**
     * Created on first use by the delayed branches, bound to the main looper so the delayed tasks
     * run on the UI thread.
     */
    private Handler handler;
    /**
     * Set only by destroy; the SDK callbacks check it so results arriving afterwards are dropped.
     */
    private boolean destroyed = false;

    private Button skipButton;


    /**
     * Inflates the layout into this view and looks up its children; the Activity is kept because
     * loadAd passes it to the SDK constructor and bindAd passes it to bindAdToView.
     */
    public GDTFeed_Vertical_ReadInsertAdView(@NonNull Activity context) {
        super(context);
        this.activity = context;
        LayoutInflater.from(context).inflate(R.layout.layout_new_read_insert_ad_vertical_gdt_feed, this);

        descView = findViewById(R.id.tv_native_ad_desc);
        imageView = findViewById(R.id.iv_native_image);
        iconView = findViewById(R.id.iv_native_icon);
        iconView.setVisibility(GONE);
        actionView = findViewById(R.id.iv_native_ad_Btn);
        clickView = findViewById(R.id.gdt_native_clickView);
        mediaView = findViewById(R.id.gdt_media_view);
        adContainer = findViewById(R.id.gdt_native_ad_container);

        recommendLayout = findViewById(R.id.tv_recommend_layout);
        recommendTitle = findViewById(R.id.tv_recommend_title);
        recommendButton = findViewById(R.id.tv_recommend_btn);
        // Reads the recommendation from adData at click time, so it follows whichever plan was
        // bound last; a plan without a recommendation makes the click do nothing.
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

    /**
     * Shows the strip with its title when the plan carries a recommendation and hides it
     * otherwise; load calls it after every attempt, whether an ad was shown or a request was
     * started.
     */
    public void showRecommend(@NonNull AdPlan data) {
        if (data == null) {
            return;
        }
        if (data.recommend == null) {
            recommendLayout.setVisibility(GONE);
        } else {
            recommendLayout.setVisibility(VISIBLE);
            recommendTitle.setText(data.recommend.title);
        }
    }

    /**
     * Stores the plan and resets adShown so the slot may show again. With an empty queue it goes
     * straight to loadAd, otherwise load polls a queued ad; nothing happens until setAdView has
     * supplied the host, so setAdView must be called first.
     */
    @Override
    public void bindAdData(@NonNull AdPlan data) {
        this.adData = data;
        adShown = false;

        if (adData != null && adView != null) {
            if (adQueue.isEmpty()) {
                loadAd();
            } else {
                load();
            }
        }
    }

    @Override
    public void load() {
        // Returns when no plan or host exists, when the host is off screen, or when an ad is
        // already displayed; the last check keeps onADLoaded's follow-up call from replacing a
        // visible ad.
        if (adData == null || adView == null || !adView.isShowing() || adShown) {
            return;
        }

        // Polling removes the ad from the queue, so each queued ad is displayed at most once; an
        // empty queue yields null and starts a new request instead.
        currentAd = adQueue.poll();
        if (currentAd != null) {
            showAd(currentAd);
        } else {
            loadAd();
        }
        showRecommend(adData);

    }


    @Override
    public boolean isLoaded() {
        // Reports whether an ad has been rendered, not whether the SDK has returned data; that is
        // what isVisible tracks through adReady.
        return adShown;
    }

    @Override
    public void show() {
        // Resumes the SDK ad that is currently bound; before the first showAd there is nothing to
        // resume and the call does nothing.
        if (currentAd != null) {
            currentAd.resume();
        }
    }

    @Override
    public void onPause() {
        // Only pauses video for pattern type 2; the ad is released in destroy.
        if (currentAd != null && currentAd.getAdPatternType() == 2) {
            currentAd.pauseVideo();
        }
    }

    /**
     * Pauses a pattern type 2 ad before releasing it, then cuts every path that could deliver
     * further callbacks: listeners, pending delayed tasks, the SDK client, the activity and the
     * host. Afterwards onADLoaded and handleError see destroyed and return early.
     */
    @Override
    public synchronized void destroy() {
        if (currentAd != null) {
            if (currentAd.getAdPatternType() == 2) {
                currentAd.pauseVideo();
            }
            currentAd.destroy();
        }
        this.unifiedAD = null;
        if (listeners != null) {
            listeners.clear();
        }
        if (handler != null) {
            // Passing null removes every queued runnable and message, which cancels any pending
            // debug mode 3 delivery.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        destroyed = true;
        this.activity = null;
        this.adView = null;
    }

    /**
     * A listener already in the list is not added again, so each one receives each event once; the
     * list is created on the first registration.
     */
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


    @Override
    public synchronized void onResume() {
        // Listeners are kept across resume.
    }

    /**
     * Requests one ad from the SDK unless a request is already pending or the plan or activity is
     * missing, for example after destroy has cleared the activity.
     */
    private void loadAd() {
        if (adLoading) {
            return;
        }

        if (adData == null || activity == null) {
            return;
        }
        // debug mode 2: report loading without requesting
        if (getAdType() == 2) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }
            adLoading = true;
            return;
        }

        // The SDK client is built once with the plan's media id and this view as its listener,
        // then capped at 30 seconds of video and tagged; an exception from setTag is printed and
        // does not stop the request.
        if (unifiedAD == null) {
            unifiedAD = new NativeUnifiedAD(activity, "0", adData.adMediaId, this);
            unifiedAD.setMaxVideoDuration(30);

            Map map = new HashMap<String, String>();
            map.put("tag_1", "value_1");
            map.put("tag_2", "value_2");
            try {
                unifiedAD.setTag(map);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // load 调用之后设置成loadding态
        try {
            // adLoading is set only after loadData returns, so if loadData throws the flag stays
            // false and a later call can retry; the catch reports the failure to every listener.
            unifiedAD.loadData(1);
            adLoading = true;
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }
            // Debug mode 1 sends a simulated error right after the real request starts, so
            // listeners see onAdLoading followed by onAdError, while the SDK result can still
            // arrive later through onADLoaded.
            if (getAdType() == 1) {
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adData, 0, "debug error");
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "ad error");
            }
        }
    }

    /**
     * Pattern types 1 to 4 are rendered the same way: description text, image, action label and
     * SDK binding, then adShown is set and each listener gets onAdShow. Any other type is reported
     * as a format error and leaves adShown false; ads that came through onADLoaded never reach
     * that branch because only types 1 to 4 are queued.
     */
    private void showAd(NativeUnifiedADData data) {
        if (data == null) {
            return;
        }
        int type = data.getAdPatternType();
        switch (type) {
            case 2:
            case 1: {
                setVisibility(VISIBLE);
                imageView.setVisibility(VISIBLE);
                descView.setText(data.getDesc());
                loadImage(data);
                updateActionText(actionView, data);
                bindAd(data);
                adShown = true;
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdShow(adData);
                }
                break;
            }
            case 3: {
                setVisibility(VISIBLE);
                imageView.setVisibility(VISIBLE);
                descView.setText(data.getDesc());

                loadImage(data);
                updateActionText(actionView, data);
                bindAd(data);
                adShown = true;
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdShow(adData);
                }
                break;
            }
            case 4: {
                setVisibility(VISIBLE);
                imageView.setVisibility(VISIBLE);
                descView.setText(data.getDesc());

                loadImage(data);
                updateActionText(actionView, data);
                bindAd(data);
                adShown = true;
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
        // True only when a plan and host are set and at least one ad has loaded; it does not check
        // whether an ad is on screen.
        return adData != null && adView != null && adReady;
    }

    @Override
    public int getAdType() {
        return debugMode;
    }

    @Override
    public void setDebugMode(int mode) {
        debugMode = mode;
    }

    @Override
    public void onADLoaded(final List<NativeUnifiedADData> adList) {
        // Cleared before any early return, so neither the destroyed check nor the delayed branch
        // can leave loadAd blocked.
        adLoading = false;

        // debug mode 3: deliver the result after a two-minute delay
        if (getAdType() == 3) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            // The delayed task repeats the normal delivery below once 120000 ms have passed;
            // adList is final so the runnable can capture it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // destroy removes pending callbacks, so this branch is reached only if the
                    // view is destroyed in another way while the task is queued.
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
                        return;
                    }

                    if (adList != null && !adList.isEmpty()) {
                        for (NativeUnifiedADData nad : adList) {
                            int type = nad.getAdPatternType();
                            switch (type) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    adQueue.add(nad);
                                    break;
                            }
                        }
                    }
                    if (adQueue.isEmpty()) {
                        for (int i = 0; listeners != null && i < listeners.size(); i++) {
                            listeners.get(i).onAdError(adData, 0, "ad format error");
                        }
                        return;
                    }

                    adReady = true;
                    for (NativeUnifiedADData ad : adQueue) {
                        preloadImage(ad);
                    }
                    for (int i = 0; listeners != null && i < listeners.size(); i++) {
                        listeners.get(i).onAdLoaded(adData);
                    }
                    AdLogger.info("adPosId:" + adData.adPosId + " onFeedAdLoad " + "success");
                    if (!adShown) {
                        load();
                    }
                }
            }, 120 * 1000);
            return;
        }


        // Runs only once the view has been torn down by destroy, so a late success callback is
        // dropped without touching queue or listeners.
        if (destroyed) {
            AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
            return;
        }

        // Only pattern types 1 to 4 are queued and other entries are dropped, so a list holding
        // only unknown types ends in the format error below; ads left from an earlier load stay
        // ahead of these.
        if (adList != null && !adList.isEmpty()) {
            for (NativeUnifiedADData nad : adList) {
                int type = nad.getAdPatternType();
                switch (type) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        adQueue.add(nad);
                        break;
                }
            }
        }
        // The queue is checked after filtering, so a null or empty adList also ends here when
        // nothing was queued before.
        if (adQueue.isEmpty()) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "ad format error");
            }
            return;
        }

        adReady = true;
        // Every queued ad is preloaded, including ones left from earlier loads, so the URL
        // loadImage will request has already been fetched once.
        for (NativeUnifiedADData ad : adQueue) {
            preloadImage(ad);
        }
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoaded(adData);
        }
        AdLogger.info("adPosId:" + adData.adPosId + " onFeedAdLoad " + "success");
        // When an ad is already shown, the new ones stay in the queue until the next bindAdData
        // resets adShown and polls them.
        if (!adShown) {
            load();
        }
    }

    /**
     * Picks the URL the same way as loadImage, the single image for types 1, 2 and 4 and the first
     * list entry for type 3; a null URL or empty list is skipped without logging.
     */
    private void preloadImage(@NonNull NativeUnifiedADData data) {
        int type = data.getAdPatternType();
        switch (type) {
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

                List<String> imageList = data.getImgList();
                if (imageList != null && !imageList.isEmpty()) {
                    String imageUrl = imageList.get(0);
                    if (imageUrl != null) {
                        AppLog.logError("MiserAD", "预加载：" + data.getTitle() + " url:" + imageUrl);
                        ImageLoader.preloadImage(getContext(), imageUrl, R.drawable.default_banner);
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

    /**
     * Registers the container with the SDK with clickView as the only clickable view, and hands
     * the SDK layout params that place its element at the bottom right with a 15 dp right margin.
     */
    private void bindAd(NativeUnifiedADData ad) {
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(clickView);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutParams.rightMargin = DensityUtil.dpToPx(15.0F);
        ad.bindAdToView(activity, adContainer, layoutParams, clickableViews);

        // onADStatusChanged refreshes the button label so download progress and install state stay
        // current; onADError goes through handleError, so debug mode 3 delays those errors too.
        ad.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
                if (adView != null) {
                    AppLog.logInfo(adView.getAdPosition() + " :: " + "展示" + " :: " + ad.getTitle());
                }
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdClose(adData);
                }
            }

            @Override
            public void onADClicked() {
                if (adView != null) {
                    AppLog.logInfo(adView.getAdPosition() + " :: " + "点击" + " :: " + ad.getTitle());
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
                updateActionText(actionView, ad);
            }
        });

        // Pattern type 2 swaps the image for the media view and binds video playback; every other
        // type shows the image and hides the media view, which matters because the same views are
        // reused across ads.
        if (ad.getAdPatternType() == 2) {
            imageView.setVisibility(GONE);
            mediaView.setVisibility(VISIBLE);

            VideoOption option = createVideoOption(videoOptionOff, videoPolicy, videoFlag);
            if (mediaView != null) {
                ad.bindMediaView(mediaView, option, new NativeADMediaListener() {
                    @Override
                    public void onVideoError(AdError adError) {
                        // Only video errors reach the listeners, with the SDK's code and message;
                        // the other playback events are ignored.
                        for (int i = 0; listeners != null && i < listeners.size(); i++) {
                            listeners.get(i).onAdError(adData, adError.getErrorCode(), adError.getErrorMsg());
                        }
                    }

                    @Override
                    public void onVideoLoading() {

                    }

                    @Override
                    public void onVideoStart() {

                    }

                    @Override
                    public void onVideoLoaded(int i) {

                    }

                    @Override
                    public void onVideoInit() {

                    }

                    @Override
                    public void onVideoClicked() {

                    }

                    @Override
                    public void onVideoReady() {

                    }

                    @Override
                    public void onVideoResume() {

                    }

                    @Override
                    public void onVideoCompleted() {

                    }

                    @Override
                    public void onVideoStop() {

                    }

                    @Override
                    public void onVideoPause() {

                    }

                });
            }
        } else {
            imageView.setVisibility(VISIBLE);
            mediaView.setVisibility(GONE);
        }

    }

    /**
     * Clears adLoading so a later loadAd may request again, then reports through handleError.
     */
    @Override
    public void onNoAD(AdError adError) {
        adLoading = false;
        handleError(adError);
    }

    /**
     * Forwards the SDK error code and message to each listener unless the view has been destroyed;
     * a null error is dropped without any report.
     */
    private void handleError(final AdError adError) {
        // debug mode 3: deliver the error after a two-minute delay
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
                    if (adError != null) {
                        for (int i = 0; listeners != null && i < listeners.size(); i++) {
                            listeners.get(i).onAdError(adData, adError.getErrorCode(), adError.getErrorMsg()
                            );
                        }
                    }
                }
            }, 120 * 1000);
            return;
        }

        if (destroyed) {
            AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
            return;
        }
        if (adError != null) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, adError.getErrorCode(), adError.getErrorMsg()
                );
            }
        }
    }

    /**
     * Returns null when the option is switched off; otherwise it builds an option with autoplay
     * policy 1 and muted autoplay.
     */
    @Nullable
    public static VideoOption createVideoOption(boolean isVideoOptionOFF, int videoPolicy, int videoFlag) {
        if (isVideoOptionOFF) {
            return null;
        }
        AppLog.logInfo("广点通VideoOption");
        VideoOption.Builder builder = new VideoOption.Builder();
        builder.setAutoPlayPolicy(1);
        builder.setAutoPlayMuted(true);
        return builder.build();
    }

    /**
     * Ads that are not app ads always get the generic label; app ads map their status code to a
     * label, status 4 shows the progress as a percentage, so progress 42 gives "42%", and an
     * unknown code falls back to the generic label.
     */
    public static void updateActionText(TextView button, NativeUnifiedADData nad) {
        if (!nad.isAppAd()) {
            button.setText("点击查看");
            return;
        }
        switch (nad.getAppStatus()) {
            case 1:
                button.setText("启动");
                break;
            case 4:
                button.setText(nad.getProgress() + "%");
                break;
            case 8:
                button.setText("安装");
                break;
            case 2:
                button.setText("更新");
                break;
            case 0:
                button.setText("下载");
                break;
            case 16:
                button.setText("下载失败，重新下载");
                break;
            default:
                button.setText("点击查看");
                break;
        }
    }

    /**
     * Shows the first list image for type 3 and the single image for types 1, 2 and 4, falling
     * back to the default banner drawable when the URL is null or the list is missing or empty;
     * other types leave the image unchanged.
     */
    private void loadImage(@NonNull NativeUnifiedADData data) {
        int type = data.getAdPatternType();
        switch (type) {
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

                List<String> imageList = data.getImgList();
                if (imageList != null && !imageList.isEmpty()) {
                    String imageUrl = imageList.get(0);
                    if (imageUrl == null) {
                        ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
                    } else {
                        ImageLoader.loadImageWithPlaceholder(getContext(), imageUrl, R.drawable.default_banner, imageView);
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
            default:
        }
    }

    /**
     * @param ratio 宽高比
     */
    private void setAdPicSize(int ratio){
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
        lp.dimensionRatio = ratio + ":100";
        imageView.setLayoutParams(lp);
    }

    /**
     * The view itself is what the host inserts into its layout.
     */
    @Override
    public View getRealView() {
        return this;
    }
}
