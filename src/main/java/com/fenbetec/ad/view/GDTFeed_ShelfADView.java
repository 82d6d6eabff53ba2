/*
 * Shows a native feed ad from the com.qq.e SDK on the shelf: a title and an image inside a
 * NativeAdContainer. bindAdData stores the plan, then either requests ads through a lazily built
 * NativeUnifiedAD or renders an ad that is already queued. The SDK answers through onADLoaded or
 * onNoAD. Accepted ads are queued, their images are preloaded and listeners are told, and load()
 * then takes one ad, binds it to the views and reports onAdShow. debugMode simulates failures: 1
 * reports an error after a real request, 2 sends no request, and 3 delays load and error handling
 * by 120 seconds. destroy releases the shown ad, clears listeners and pending posts, and marks the
 * view destroyed so later callbacks return early.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.byteam.reader.R;
import com.fenbetec.ad.AdLogger;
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

/**
 * 书架广告
 */
public class GDTFeed_ShelfADView extends FrameLayout implements FeedAdView, NativeADUnifiedListener {
    private Activity activity;
    /**
     * True once load() has bound an ad for the current plan; bindAdData resets it, and while it is
     * true load() does nothing.
     */
    private boolean adLoaded;
    private List<AdListener> listeners;// 广告监听器
    private AdPlan adData;// 广告数据
    /**
     * Holds ads of pattern types 1 to 4 from onADLoaded. load() takes one per call, so each ad is
     * shown once, and an empty queue makes load() send a new request.
     */
    private Queue<NativeUnifiedADData> adQueue = new LinkedList<>();
    private NativeUnifiedAD nativeUnifiedAD;// 广告请求管理器
    /**
     * Set once a response leaves at least one usable ad queued; isVisible depends on it.
     */
    private boolean hasValidAd = false;// true表示有可用于展示的广告
    private boolean destroyed = false;
    private Handler mHandler;
    /**
     * Set when a request is issued and cleared in onADLoaded and onNoAD; while it is true, loadAd
     * returns without requesting.
     */
    private volatile boolean requesting = false;// 防止重复请求
    /**
     * Returned by getAdType. The values 1, 2 and 3 select simulated error, no request and delayed
     * callbacks.
     */
    private int debugMode;// 广告调试模式
    //自定义布局
    NativeAdContainer adContainer;//广告容器
    TextView titleView;//标题
    ImageView imageView;//图片

    /**
     * The ad currently bound to the views: show() resumes it, destroy() destroys it, and the event
     * listener reads its title for logs.
     */
    private NativeUnifiedADData nativeAdData;// 清理工作使用

    private AdView adView;

    /**
     * Inflates the shelf ad layout into this FrameLayout and keeps the title, image and container
     * views that load() fills.
     */
    public GDTFeed_ShelfADView(@NonNull Activity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater.from(activity).inflate(R.layout.layout_gdt_feed_shelf_ad, this);
        titleView = (TextView) findViewById(R.id.tv_native_ad_title);
        imageView = (ImageView) findViewById(R.id.iv_native_image);
        adContainer = (NativeAdContainer) findViewById(R.id.gdt_native_ad_container);
    }

    /**
     * setAdView must be called before this, because nothing is requested or rendered while adView
     * is null.
     */
    @Override
    public void bindAdData(@NonNull AdPlan data) {
        adData = data;
        // 每次重新绑定数据需要重置
        adLoaded = false;
        if (adView == null || adData == null || adView == null) {
            return; // 数据不完整不请求
        }
        // If ads are still queued from an earlier response, one is rendered without a new request.
        if (adQueue.isEmpty()) {
            // 自渲染模式
            loadAd();// 加载广告数据
        } else {
            load();// 使用已有广告数据执行后续渲染工作
        }
    }

    /**
     * Picks the picture by pattern type. Type 1 uses the icon URL, type 3 the first entry of the
     * image list (empty if the list is null or empty), and type 4 the main image URL. Any other
     * type, including 2, gives an empty string.
     */
    private String getAdImageUrl(NativeUnifiedADData adData) {
        String picUrl = "";
        switch (adData.getAdPatternType()) {
            case 1:
                picUrl = adData.getIconUrl();
                break;
            case 3:
                List<String> list = adData.getImgList();
                picUrl = list == null || list.isEmpty() ? "" : list.get(0);
                break;
            case 4:
                picUrl = adData.getImgUrl();
                break;
            default:
                break;
        }
        return picUrl;
    }

    @Override
    public void load() {
        // 暂时只支持只有一个广告样式
        if (adData == null || adView == null || !adView.isShowing() || adLoaded) {
            return; // 暂时还没拿到广告才不能加载广告
        }
        // poll removes the head of the queue. It returns null when the queue is empty, and the
        // else branch then requests more ads.
        nativeAdData = adQueue.poll();// 从队列取出一个，防止重复展示
        if (nativeAdData != null) {
            List<View> clickableViews = new ArrayList<>();
            setVisibility(VISIBLE);

            titleView.setText(nativeAdData.getTitle());
            clickableViews.add(titleView);
            clickableViews.add(imageView);
            String url = getAdImageUrl(nativeAdData);
            // default_cover is the placeholder while the ad picture loads.
            ImageLoader.loadImageWithPlaceholder(getContext(), url, R.drawable.default_cover, imageView);

            // These params go to bindAdToView and anchor the SDK's element at the top left, 14 dp
            // from the left and 7 dp from the top of the container.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.leftMargin = DensityUtil.dpToPx(14);
            params.topMargin = DensityUtil.dpToPx(7);
            //如果是自定义布局，调用绑定函数（除图片外，可以添加其他展示元素）
            nativeAdData.bindAdToView(activity, adContainer, params, clickableViews);

            //绑定广告交互监听器
            nativeAdData.setNativeAdEventListener(new NativeADEventListener() {
                //广告曝光时调用
                @Override
                public void onADExposed() {
                    // An exposure is logged with the ad position and forwarded to each listener's
                    // onAdClose with the current plan.
                    if (adView != null && nativeAdData != null) {
                        AppLog.logInfo(adView.getAdPosition() + " " + nativeAdData.getTitle());
                    }

                    for (int i = 0; listeners != null && i < listeners.size(); i++) {
                        listeners.get(i).onAdClose(adData);
                    }
                }

                //点击原生广告时调用
                @Override
                public void onADClicked() {
                    // A click is logged and forwarded to each listener's onAdPlay.
                    if (adView != null && nativeAdData != null) {
                        AppLog.logInfo(adView.getAdPosition() + " 点击" + nativeAdData.getTitle());
                    }

                    // 触发广告点击回调
                    for (int i = 0; listeners != null && i < listeners.size(); i++) {
                        listeners.get(i).onAdPlay(adData);
                    }
                }

                @Override
                public void onADError(AdError adError) {
                    // Errors after binding go through notifyError, so debug mode 3 delays them and
                    // a destroyed view drops them.
                    notifyError(adError);
                }

                @Override
                public void onADStatusChanged() {
                }
            });


            // 触发广告展示回调
            adLoaded = true;
            // onAdShow fires right after binding, before the SDK reports exposure.
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdShow(adData);
            }
        } else {
            // 队列已无数据，重新请求
            loadAd();// 加载广告数据
        }
    }

    @Override
    public boolean isLoaded() {
        return adLoaded;
    }

    @Override
    public void show() {
        // Does nothing until load() has bound an ad.
        if (nativeAdData != null) {
            nativeAdData.resume();
        }
    }

    /**
     * The ad data is destroyed first. Clearing listeners and pending handler posts then stops
     * later notifications, and destroyed makes any SDK callback that still arrives return early.
     * The queue and the ad manager are left as they are.
     */
    @Override
    public synchronized void destroy() {
        if (nativeAdData != null) {
            nativeAdData.destroy();
        }
        nativeAdData = null;
        if (listeners != null) {
            listeners.clear();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = null;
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

    // 提前加载广告图片
    private void preloadImage(@NonNull NativeUnifiedADData data) {
        if (data != null) {
            String url = getAdImageUrl(data);
            ImageLoader.preloadImage(getContext(), url, R.drawable.default_banner);
        }
    }

    @Override
    public boolean isVisible() {
        // Requires a bound plan, an AdView and at least one successful response.
        return adData != null && adView != null && hasValidAd;
    }

    @Override
    public int getAdType() {
        // Returns the debug mode, which the request and callback code compares against 1, 2 and 3.
        return debugMode;
    }

    @Override
    public void setDebugMode(int debugMode) {
        this.debugMode = debugMode;
    }

    @Override
    public void onADLoaded(final List<NativeUnifiedADData> ads) {
        // Cleared first, so a later loadAd can request again even when this response is dropped
        // below.
        requesting = false;
        // In debug mode 3, the same handling runs on the main looper after 120000 ms, which is two
        // minutes.
        if (getAdType() == 3) {
            // 模拟超时
            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //广告控件已销毁
                    if (destroyed) {
                        mHandler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
                        return;
                    }


                    // Only pattern types 1 to 4 are kept and added to whatever is already queued;
                    // other types are dropped.
                    if (ads != null && !ads.isEmpty()) {
                        for (NativeUnifiedADData ad : ads) {
                            int type = ad.getAdPatternType();
                            if (type == 1
                                    || type == 2
                                    || type == 3
                                    || type == 4) {
                                adQueue.add(ad);// 只保留以上样式广告，后续使用到
                            }
                        }
                    }
                    // An error with code 0 is reported only when the queue is empty after
                    // filtering, that is, nothing usable arrived and nothing was left over.
                    if (adQueue.isEmpty()) {// 没有可用广告
                        for (int i = 0; listeners != null && i < listeners.size(); i++) {
                            listeners.get(i).onAdError(adData, 0, "ad format error");
                        }
                    } else {
                        // 能正确处理加载成功才标记有效广告
                        hasValidAd = true;
                        // Preloads every queued picture, including ads left from earlier
                        // responses.
                        for (NativeUnifiedADData ad : adQueue) {
                            preloadImage(ad);
                        }
                        for (int i = 0; listeners != null && i < listeners.size(); i++) {
                            listeners.get(i).onAdLoaded(adData);
                        }
                        // Renders straight away only if nothing is shown for the current binding;
                        // load() still requires the AdView to be showing.
                        if (!adLoaded) {
                            load();
                        }
                    }
                }
            }, 120000L);
        } else {
            //广告控件已销毁
            if (destroyed) {
                AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
                return;
            }

            if (ads != null && !ads.isEmpty()) {
                for (NativeUnifiedADData ad : ads) {
                    int type = ad.getAdPatternType();
                    if (type == 1
                            || type == 2
                            || type == 3
                            || type == 4) {
                        adQueue.add(ad);// 只保留以上样式广告，后续使用到
                    }
                }
            }
            if (adQueue.isEmpty()) {// 没有可用广告
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adData, 0, "ad format error");
                }
            } else {
                // 能正确处理加载成功才标记有效广告
                hasValidAd = true;
                for (NativeUnifiedADData ad : adQueue) {
                    preloadImage(ad);
                }
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdLoaded(adData);
                }
                // adData is dereferenced here, so the callback expects bindAdData to have set a
                // plan.
                AdLogger.log("adPosId:" + adData.adPosId + " onFeedAdLoad success.");
                if (!adLoaded) {
                    load();
                }
            }
        }
    }


    /**
     * 设置广告图片的尺寸比例
     */
    private void setAdPicSize(int ratio) {
        // The ratio is read as width to height over 100, so 56 gives "56:100". The cast fails
        // unless the image view's parent is a ConstraintLayout.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
        params.dimensionRatio = ratio + ":100";
        imageView.setLayoutParams(params);
    }

    /**
     * 加载广告，保持广告管理器实例
     */
    private void loadAd() {
        // Prevents a second request while one is pending; a request needs both a plan and an
        // activity.
        if (requesting) {
            return;
        }
        if (adData == null || activity == null) {
            return;
        }
        // In debug mode 2, listeners hear onAdLoading and requesting is set, but no request is
        // sent. No callback clears the flag, so later loadAd calls return at the first check.
        if (getAdType() == 2) {
            // 模拟超时
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }
            requesting = true;
        } else {
            try {
                // Asks for one ad. requesting is set only after loadData returns without throwing,
                // so a failed call can be retried.
                getAdManager().loadData(1);
                requesting = true;
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdLoading(adData);
                }
                // In debug mode 1, an error is reported right after a real request, and the real
                // response may still arrive later.
                if (getAdType() == 1) {
                    // 模拟失败
                    for (int i = 0; listeners != null && i < listeners.size(); i++) {
                        listeners.get(i).onAdError(adData, 0, "debug error");
                    }
                }
            } catch (Exception e) {
                // Any exception is reported as code 0 "ad error", and requesting stays false.
                e.printStackTrace();
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adData, 0, "ad error");
                }
            }
        }
    }

    /**
     * 获取广告请求管理器单例
     *
     * @return 广告请求管理器单例
     */
    private NativeUnifiedAD getAdManager() {
        // Built once from the activity, the fixed "0", the current plan's adMediaId and this view
        // as callback; later plans reuse this instance.
        if (nativeUnifiedAD == null) {
            nativeUnifiedAD = new NativeUnifiedAD(activity, "0", adData.adMediaId, this);
            Map<String, String> map = new HashMap<>();
            // Fixed tags are attached; an exception from setTag is printed and ignored.
            map.put("tag_1", "value_1");
            map.put("tag_2", "value_2");
            try {
                nativeUnifiedAD.setTag(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return nativeUnifiedAD;
    }

    @Override
    public void onPause() {

    }

    @Override
    public synchronized void onResume() {
    }

    @Override
    public void onNoAD(AdError adError) {
        // Clears the pending flag before reporting, so the next loadAd can request again.
        requesting = false;
        notifyError(adError);
    }

    private void notifyError(final AdError error) {
        // Mirrors onADLoaded: in debug mode 3 the report waits 120000 ms, and a destroyed view or
        // a null error reports nothing.
        if (getAdType() == 3) {
            // 模拟超时
            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //广告控件已销毁
                    if (destroyed) {
                        mHandler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
                        return;
                    }


                    if (error != null) {
                        for (int i = 0; listeners != null && i < listeners.size(); i++) {
                            listeners.get(i).onAdError(adData, error.getErrorCode(), error.getErrorMsg());
                        }
                    }
                }
            }, 120000L);
        } else {
            //广告控件已销毁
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

    @Override
    public View getRealView() {
        // The ad host adds this FrameLayout itself to its hierarchy.
        return this;
    }
}
