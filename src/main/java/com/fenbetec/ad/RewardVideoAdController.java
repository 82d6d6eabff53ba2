/*
 * Loads one rewarded video for a single AdPlan through the openadsdk SDK and relays its lifecycle
 * to the registered AdListeners. requestAd works only once per instance and calls loadAd. The load
 * callback in loadAd stores the TTRewardVideoAd that isReady and showAd depend on. When the SDK
 * verifies a reward, the user's readVipEnd is set that many minutes ahead and saved, RewardTimer
 * polling is restarted, and EventBus messages announce the change. destroy sets the listener list
 * to null, and after that every listener loop and addListener do nothing.
 */
package com.fenbetec.ad;

import android.app.Activity;
import android.os.Message;
import android.support.annotation.NonNull;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.fenbetec.ad.listener.AdController;
import com.fenbetec.ad.listener.AdListener;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class RewardVideoAdController implements AdController {

    /**
     * Used for the SDK permission request and passed to showRewardVideoAd. Once destroy sets it to
     * null, showAd does nothing.
     */
    private Activity activity;
    /**
     * Created on the first loadAd from the application context and reused after that.
     */
    private TTAdNative adNative;
    /**
     * Set by the load callback and cleared on close, on video error and by destroy. isReady needs
     * it to be non-null.
     */
    private TTRewardVideoAd rewardVideoAd;
    /**
     * Supplies the reward amount in minutes through getMinute().
     */
    private RewardVideoAdView view;

    //广告添加状态：未请求、正在请求
    private volatile boolean requested = false;
    /**
     * Set by requestAd and cleared by a load error, a successful load or debug mode. isLoading
     * reports it only once requested is true.
     */
    private volatile boolean loading = false;
    /**
     * Passed back on every listener call. If it is null, requestAd does nothing.
     */
    private AdPlan adData;
    /**
     * When true, requestAd reports a synthetic error with code 0 right after it starts the real
     * load.
     */
    private boolean debugMode = false;

    /**
     * 监听器
     */
    private List<AdListener> listeners = new ArrayList<>();

    /**
     * Only builds the controller; nothing is loaded until requestAd is called.
     */
    public static RewardVideoAdController newInstance(Activity activity, RewardVideoAdView view, AdPlan adData) {
        return new RewardVideoAdController(activity, view, adData);
    }

    RewardVideoAdController(Activity activity, RewardVideoAdView view, AdPlan adData) {
        this.activity = activity;
        this.view = view;
        this.adData = adData;
    }

    /**
     * 拉取激励视频广告
     */
    private void loadAd(String codeId, int orientation) {

        // Each listener loop tests for null on every pass because destroy replaces the list with
        // null.
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoading(adData);
        }

        // On the first load, the SDK manager requests permissions against the activity before the
        // native loader is created. Later loads reuse the loader.
        if (adNative == null) {
            //创建TTAdNative对象
            TTAdManager ttAdManager = AdSdkInitializer.getAdManager();
            AdSdkInitializer.getAdManager().requestPermissionIfNecessary(activity);
            adNative = ttAdManager.createAdNative(GlobalApp.getInstance().getApplicationContext());

        }
        //创建adslot,设置广告请求参数
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)  //Size(w,h)
                .setRewardName("看视频，免广告")
                .setRewardAmount(view.getMinute())
                .setUserID("" + UserAccount.getInstance().uid)//用户id
                .setMediaExtra("media_extra") //附加参数 media_extra
                .setOrientation(1)  //期望视频的播放方向
                .build();
        //请求广告，对请求回调的广告作渲染处理
        adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // Logging runs only once the privacy-accepted flag is set.
                if (GlobalApp.sPrivacyAccepted && adData != null) {
                    AppLog.logInfo("激励广告" + adData.id, "加载失败：" + code + " " + message);
                }
                loading = false;
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adData, code, message);
                }
            }

            @Override
            public void onRewardVideoCached() {

            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // A null ad is ignored, so loading stays true and no listener is notified.
                if (ad == null) {
                    return;
                }
                loading = false;
                // Assigned before onAdLoaded is dispatched, so a listener may show it from there.
                rewardVideoAd = ad;
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdLoaded(adData);
                }
                if (GlobalApp.sPrivacyAccepted && adData != null) {
                    AppLog.logInfo("广告曝光" + adData.id, "激励视频加载成功：");
                }
                // The interaction listener is attached to this particular ad, so it captures the
                // controller's fields as they are when the events fire.
                ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    boolean rewarded = false;
                    int rewardMinutes = 5;

                    @Override
                    public void onAdShow() {
                        // Each show sends onAdExposure to every listener before any listener gets
                        // onAdShow.
                        for (int i = 0; listeners != null && i < listeners.size(); i++) {
                            listeners.get(i).onAdExposure(adData);
                        }
                        for (int i = 0; listeners != null && i < listeners.size(); i++) {
                            listeners.get(i).onAdShow(adData);
                        }
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        for (int i = 0; listeners != null && i < listeners.size(); i++) {
                            listeners.get(i).onAdClick(adData);
                        }
                    }

                    @Override
                    public void onAdClose() {
                        // Dropping the ad makes isReady false. requested stays true, so requestAd
                        // will not load a replacement on this instance.
                        if (activity != null && adNative != null) {
                            rewardVideoAd = null;
                        }
                    }

                    @Override
                    public void onVideoComplete() {
                    }

                    @Override
                    public void onVideoError() {
                        // Clearing the ad makes isReady false. The failure is recorded as an
                        // analytics event.
                        rewardVideoAd = null;
                        Activity mainActivity = activity;
                        com.umeng.analytics.MobclickAgent.onEvent(GlobalApp.getInstance(), "umevt_tt_reward_video_reward_failed");
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                        // An unverified reward grants nothing.
                        if (!rewardVerify) {
                            return;
                        }
                        rewardMinutes = rewardAmount;
                        rewarded = true;
                        // rewardAmount is treated as minutes: an amount of 30 sets readVipEnd to
                        // now + 1800 seconds. This replaces any earlier value rather than
                        // extending it.
                        UserAccount.getInstance().readVipEnd = DateUtil.currentTimeSeconds() + rewardAmount * 60;
                        UserAccount.saveUser();

                        Message message = Message.obtain();
                        message.what = 2147483634;
                        // Polling restarts so the new readVipEnd, which is within a week for
                        // amounts under 10080 minutes, is watched for expiry.
                        RewardTimer.scheduleExpiryCheck();
                        org.greenrobot.eventbus.EventBus.getDefault().post(message);
                        com.umeng.analytics.MobclickAgent.onEvent(GlobalApp.getInstance(), "umevt_tt_reward_video_reward_success");

                        Message message2 = Message.obtain();
                        // This second message carries view.getMinute() in arg1, not the verified
                        // rewardAmount.
                        message2.what = 2147483619;
                        message2.arg1 = view.getMinute();
                        org.greenrobot.eventbus.EventBus.getDefault().post(message2);

                        if (adData != null) {
                            // The report uses the view's minute count and is sent only when a plan
                            // is present.
                            AdReporter.reportRewardPlay(adData, view.getMinute());
                        }
                    }

                    @Override
                    public void onSkippedVideo() {
                    }
                });
                // Every download callback is empty, so download progress reaches no listener.
                ad.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {

                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {

                    }
                });
            }
        });
    }

    @Override
    public AdPlan getAdData() {
        return adData;
    }

    @Override
    public synchronized void requestAd() {
        // requested is set even if the load later fails, and nothing shown resets it, so a given
        // instance loads at most once.
        if (!requested && adData != null) {
            //广告内容加载
            loadAd(adData.adMediaId, view.getMinute());
            requested = true;
            loading = true;

            // Listeners get onAdLoading here in addition to the call already made inside loadAd.
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }

            // In debug mode listeners get error code 0 at once, while the real SDK request still
            // continues.
            if (isDebugMode()) {
                loading = false;
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adData, 0, "debug-error");
                }
            }
        }
    }

    @Override
    public synchronized void destroy() {
        // The list is set to null rather than only emptied, so later addListener calls are ignored
        // and SDK callbacks that arrive later notify no listener.
        listeners.clear();
        listeners = null;
        adNative = null;
        activity = null;
        rewardVideoAd = null;
    }

    @Override
    public void showAd() {
        // onAdPlay is sent whenever the activity is present, whether or not an ad was ready to
        // show.
        if (activity != null) {
            if (isReady()) {
                com.umeng.analytics.MobclickAgent.onEvent(GlobalApp.getInstance(), "umevt_tt_reward_video_view_open");
                rewardVideoAd.showRewardVideoAd(activity);
            }

            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdPlay(adData);
            }
        }
    }

    @Override
    public boolean isReady() {
        // Needs both a loaded ad and an earlier requestAd call.
        return rewardVideoAd != null && requested;
    }

    @Override
    public boolean isLoading() {
        // True only between requestAd and the first load result, error or debug short-circuit.
        return requested && loading;
    }

    @Override
    public void addListener(@NonNull AdListener listener) {
        // Removing the listener before adding it keeps it from being registered twice and moves it
        // to the end of the notification order.
        if (listener != null && listeners != null) {
            listeners.remove(listener);
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(@NonNull AdListener listener) {
        if (listener != null && listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public boolean isDebugMode() {
        return debugMode;
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * The AdController lifecycle hooks have no work in this class.
     */
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

}
