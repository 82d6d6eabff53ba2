/*
 * Shows a banner-style native ad from the NativeUnifiedAD SDK and serves as that SDK's load
 * listener. bindAdData or load leads to loadAd, which calls loadData once. onADLoaded hands the
 * ads to handleAds, which queues them, preloads images and calls load. load polls one ad, fills in
 * the text, image and action button, and binds the ad to the container with its clickable views.
 * SDK exposure, click, error and status events are forwarded to listeners with the current plan.
 * In debug mode 3, success and error callbacks are delayed two minutes on a main-looper handler,
 * and the destroyed flag turns callbacks that arrive late into log lines only.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.byteam.reader.R;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.FeedAdView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.DensityUtil;
import com.pelsatra.reader.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/*
 * 广点通Banner
 */
public class GDTFeed_BannerView extends FrameLayout implements FeedAdView, NativeADUnifiedListener {

    private final int requestCode = 1001;
    private List<AdListener> listeners;
    private Activity activity;
    private NativeUnifiedAD unifiedAd;
    /**
     * The ad now bound to the view. Each load that gets past its guard overwrites it with the
     * queue head, or with null when the queue is empty. The event callbacks, show, onResume and
     * destroy all read it.
     */
    private NativeUnifiedADData nativeAd;
    private NativeAdContainer adContainer;
    private TextView titleView;
    private TextView descView;
    private View iconView;
    private ImageView imageView;
    private TextView actionButton;
    /**
     * Ads returned by the SDK and not yet shown. handleAds appends to it and load removes one at a
     * time.
     */
    private Queue<NativeUnifiedADData> adQueue = new LinkedList<>();
    private AdView adView;
    private AdPlan adData;
    private boolean rendered;
    /**
     * Set on the first non-empty result and never cleared, so isVisible depends on the plan and
     * the host view from then on.
     */
    private boolean hasData = false;
    private int debugMode;
    /**
     * Created only when debug mode 3 delays a callback. destroy clears its pending posts.
     */
    private Handler handler;
    private boolean destroyed = false;
    /**
     * Set after the first successful loadData, or after mode 2 skips the request. Each instance
     * therefore calls loadData at most once.
     */
    private volatile boolean requested = false;

    public GDTFeed_BannerView(@NonNull Activity context) {
        super(context);
        this.activity = context;

        LayoutInflater.from(context).inflate(R.layout.layout_gdt_feed_banner, this);
        this.titleView = findViewById(R.id.tv_native_ad_title);
        this.descView = findViewById(R.id.tv_native_ad_desc);
        this.imageView = findViewById(R.id.iv_native_image);
        this.actionButton = findViewById(R.id.iv_native_ad_Btn);
        this.iconView = findViewById(R.id.iv_native_icon);
        this.adContainer = findViewById(R.id.gdt_native_ad_container);
    }

    /**
     * Resets rendered so the newly bound plan shows a fresh ad. If setAdView has not run yet,
     * nothing is requested.
     */
    @Override
    public void bindAdData(@NonNull AdPlan adData) {

        this.adData = adData;
        rendered = false;

        if (adData == null || adView == null) {
            return;
        }

        if (adQueue.isEmpty()) { // 没有缓存的广告，直接请求新数据
            loadAd();
        } else { // 先显示缓存广告
            load();
        }
    }

    @Override
    public void show() {
        // Acts on the currently bound ad. Nothing happens before the first render or after
        // destroy.
        if (nativeAd != null) {
            nativeAd.resume();
        }
    }

    /**
     * Nulling activity makes loadAd return early, and nulling adView makes load return early.
     * Delayed mode-3 runnables check destroyed and only log.
     */
    @Override
    public synchronized void destroy() {

        if (nativeAd != null) {
            nativeAd.destroy();
        }

        if (listeners != null) {
            listeners.clear();
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;

        destroyed = true;
        activity = null;
        nativeAd = null;
        adView = null;
    }

    @Override
    public void onPause() {

    }

    /**
     * 检查是否可见。有广告信息的时候是true；null时候是false
     *
     * @return true：可见；false：不可见
     */
    @Override
    public boolean isVisible() {
        return adData != null && adView != null && hasData;
    }

    @Override
    public boolean isLoaded() {
        return rendered;
    }

    @Override
    public int getAdType() {
        return debugMode;
    }

    @Override
    public void setDebugMode(int debugModel) {
        this.debugMode = debugModel;
    }

    // 功能：读取广告可随时读取
    @Override
    public void load() {
        // Nothing is shown while the host is hidden or after an ad has been rendered for the
        // current plan.
        if (adData == null || adView == null || !adView.isShowing() || rendered) {
            return;
        }

        // The poll result is stored even when it is null, so an empty queue clears the current ad
        // before falling back to loadAd.
        nativeAd = adQueue.poll();

        if (nativeAd != null) {

            setVisibility(VISIBLE);

            titleView.setText(nativeAd.getTitle());
            descView.setText(nativeAd.getDesc());

            String imgUrl = getImageUrl(nativeAd);

            // The image is hidden when getImageUrl gives an empty string, for example for a
            // pattern type outside 1 to 4.
            if (TextUtils.isEmpty(imgUrl)) {
                imageView.setVisibility(GONE);
            } else {
                imageView.setVisibility(VISIBLE);
                ImageLoader.loadImageWithPlaceholder(getContext(), imgUrl, R.drawable.default_banner, imageView);
            }

            this.iconView.setVisibility(GONE);

            // Passed with the container to bindAdToView. The zero-dp margins pin it to the
            // bottom-left corner.
            FrameLayout.LayoutParams clickableViewsParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            clickableViewsParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            clickableViewsParams.leftMargin = DensityUtil.dpToPx(0.0F);
            clickableViewsParams.bottomMargin = DensityUtil.dpToPx(0.0F);

            // Only the title, the description and the button are registered as clickable; the
            // image and the icon are not.
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(titleView);
            clickableViews.add(descView);
            clickableViews.add(actionButton);

            // 绑定区域注册
            nativeAd.bindAdToView(activity, adContainer, clickableViewsParams, clickableViews);

            // The callbacks read the field nativeAd, not the ad bound here. After another render
            // or destroy, they see the newer ad or null.
            nativeAd.setNativeAdEventListener(new NativeADEventListener() {

                @Override
                public void onADExposed() { //广告展示

                    if (adView != null && nativeAd != null) {
                        AppLog.logInfo(adView.getAdPosition() + " " + nativeAd.getTitle());
                    }

                    for (int i = 0; listeners != null && i < listeners.size(); i++) {
                        listeners.get(i).onAdClose(adData);
                    }
                }

                @Override
                public void onADClicked() {
                    if (adView != null && nativeAd != null) {
                        AppLog.logInfo(adView.getAdPosition() + " \u70b9\u51fb" + nativeAd.getTitle());
                    }

                    for (int i = 0; listeners != null && i < listeners.size(); i++) {
                        listeners.get(i).onAdPlay(adData);
                    }
                }

                @Override
                public void onADError(AdError error) {
                    handleError(error);
                }

                @Override
                public void onADStatusChanged() {
                    setButtonText(actionButton, nativeAd);
                }
            });

            // Sets the first label. onADStatusChanged updates it as the app status changes.
            setButtonText(actionButton, nativeAd);
            // Later load calls and handleAds stop here until bindAdData resets the flag.
            rendered = true;

            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdShow(adData);
            }
        } else {
            // Returns at once if a request has already been made.
            loadAd();
        }
    }

    /**
     * The same listener added twice is kept once.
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
    public View getRealView() {
        return this;
    }

    @Override
    public void setAdView(AdView adView) {
        this.adView = adView;
    }

    @Override
    public AdPlan getADData() {
        return adData;
    }

    // 预先加载图片
    private void preloadImage(@NonNull NativeUnifiedADData nativeAd) {

        if (nativeAd == null) {
            return;
        }

        // Preloads the same URL that load will later display for this ad.
        String imgUrl = getImageUrl(nativeAd);
        ImageLoader.preloadImage(getContext(), imgUrl, R.drawable.default_banner);
    }

    /**
     * Chooses the URL by pattern type: 1 or 2 gives the icon URL, 3 gives the first entry of the
     * image list, 4 gives getImgUrl, and any other type gives an empty string. For example, type 3
     * with an empty image list returns "".
     */
    private String getImageUrl(NativeUnifiedADData nativeAd) {

        String imgUrl = "";
        int type = nativeAd.getAdPatternType();

        if (type == 1 || type == 2) {
            imgUrl = nativeAd.getIconUrl();
        } else if (type == 3) {
            if (nativeAd.getImgList() != null && !nativeAd.getImgList().isEmpty()) {
                imgUrl = nativeAd.getImgList().get(0);
            }
        } else if (type == 4) {
            imgUrl = nativeAd.getImgUrl();
        }

        return imgUrl;
    }

    @Override
    public void onADLoaded(List<NativeUnifiedADData> ads) {

        // 调试模式3：延迟处理回调
        if (getAdType() == 3) {

            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }

            // 120000 ms is a two-minute delay. The ads list captured here is used when the
            // runnable finally runs.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // destroyed is checked when the runnable runs, not when it is posted, so
                    // destroy also covers delayed callbacks.
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("\u5e7f\u544a\u66dd\u5149", "\u5e7f\u544a\u63a7\u4ef6\u5df2\u9500\u6bc1\uff0c\u5e7f\u544a\u6570\u636e\u8bf7\u6c42\u6210\u529f\u56de\u8c03\u88ab\u8c03\u7528");
                        return;
                    }

                    handleAds(ads);
                }
            }, 120000L);

            return;
        }

        if (destroyed) {
            AppLog.logInfo("\u5e7f\u544a\u66dd\u5149", "\u5e7f\u544a\u63a7\u4ef6\u5df2\u9500\u6bc1\uff0c\u5e7f\u544a\u6570\u636e\u8bf7\u6c42\u6210\u529f\u56de\u8c03\u88ab\u8c03\u7528");
            return;
        }

        handleAds(ads);
    }

    /**
     * onAdLoaded is sent even when the list is null or empty. load is then tried unless an ad is
     * already rendered.
     */
    private void handleAds(List<NativeUnifiedADData> ads) {

        if (ads != null && !ads.isEmpty()) {
            adQueue.addAll(ads);
            hasData = true;

        }

        // Loops over the whole queue, so ads left over from earlier results are preloaded again.
        for (NativeUnifiedADData nativeAd : adQueue) {
            preloadImage(nativeAd);
        }

        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoaded(adData);
        }

        if (rendered) {
            return;
        }

        load();
    }

    @Override
    public void onNoAD(final AdError adError) {
        handleError(adError);
    }

    /**
     * Follows the same mode-3 delay and destroyed check as onADLoaded. A null error produces no
     * listener event.
     */
    private void handleError(final AdError error) {

        if (getAdType() == 3) {

            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("\u5e7f\u544a\u66dd\u5149", "\u5e7f\u544a\u63a7\u4ef6\u5df2\u9500\u6bc1\uff0c\u5e7f\u544a\u51fa\u9519\u56de\u8c03\u88ab\u8c03\u7528");
                        return;
                    }

                    if (error != null) {
                        for (int i = 0; listeners != null && i < listeners.size(); i++) {
                            listeners.get(i).onAdError(adData, error.getErrorCode(), error.getErrorMsg());
                        }
                    }
                }
            }, 120000L);

            return;
        }

        if (destroyed) {
            AppLog.logInfo("\u5e7f\u544a\u66dd\u5149", "\u5e7f\u544a\u63a7\u4ef6\u5df2\u9500\u6bc1\uff0c\u5e7f\u544a\u51fa\u9519\u56de\u8c03\u88ab\u8c03\u7528");
            return;
        }

        if (error != null) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, error.getErrorCode(), error.getErrorMsg());
            }
        }
    }

    // 根据广告应用状态设置按钮文字
    public static void setButtonText(TextView actionButton, NativeUnifiedADData adItem) {

        if (adItem == null) {
            return;
        }

        if (!adItem.isAppAd()) {
            actionButton.setText("\u70b9\u51fb\u67e5\u770b");
            return;
        }

        switch (adItem.getAppStatus()) {
            case 0:
                actionButton.setText("\u4e0b\u8f7d");
                break;
            case 1:
                actionButton.setText("\u542f\u52a8");
                break;
            case 2:
                actionButton.setText("\u66f4\u65b0");
                break;
            case 4:
                actionButton.setText(adItem.getProgress() + "%");
                break;
            case 8:
                actionButton.setText("\u5b89\u88c5");
                break;
            case 16:
                actionButton.setText("\u4e0b\u8f7d\u5931\u8d25\uff0c\u91cd\u65b0\u4e0b\u8f7d");
                break;
            default:
                actionButton.setText("\u70b9\u51fb\u67e5\u770b");
                break;
        }
    }

    private void setAdPicSize(int width){
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)imageView.getLayoutParams();
        params.dimensionRatio = width + ":100";
        imageView.setLayoutParams(params);
    }

    private void loadAd() {

        // A null activity means destroy has run, so nothing is requested afterwards.
        if (requested || adData == null || activity == null) {
            return;
        }

        // 调试模式2：不发起请求
        if (getAdType() == 2) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }

            requested = true;
            return;
        }

        // An exception here reports a generic error and leaves requested false, so a later call
        // can try again.
        try {
            getAdManager().loadData(1);
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }

            requested = true;

            // Mode 1 sends the real request and also reports a debug error at once.
            if (getAdType() == 1) {
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adData, 0, "debug error");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "ad error");
            }
        }
    }

    /**
     * Built once and reused. It needs activity and adData to be set, which the guard in loadAd
     * checks. A failure of setTag is caught so that the manager is still returned.
     */
    private NativeUnifiedAD getAdManager() {

        if (null == unifiedAd) {
            unifiedAd = new NativeUnifiedAD(activity, "0", adData.adMediaId, this);

            Map<String, String> map = new HashMap<>();
            map.put("tag_1", "value_1");
            map.put("tag_2", "value_2");

            try {
                unifiedAd.setTag(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return unifiedAd;
    }

    /**
     * Resumes the ad now bound to the view. It does nothing before the first render or after
     * destroy.
     */
    @Override
    public synchronized void onResume() {
        if (nativeAd != null) {
            nativeAd.resume();
        }
    }
}
