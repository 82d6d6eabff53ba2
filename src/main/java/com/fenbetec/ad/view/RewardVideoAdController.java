/*
 * Wraps one SDK rewarded-video ad for an AdPlan, turning the SDK's callbacks into AdListener
 * events and, on reward, setting the user's reading-VIP end time. A caller adds listeners, calls
 * requestAd to start loading, polls isReady, then calls showAd; the SDK reports load, show, reward
 * and close back through the RewardVideoADListener methods on this same object. The requested,
 * adLoaded and loading flags are shared by both sides: requested blocks a second load until
 * onADClose or the expiry path in isReady clears it. destroy drops the listeners and the SDK
 * object, after which isReady returns false.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdReporter;
import com.fenbetec.ad.RewardTimer;
import com.fenbetec.ad.RewardVideoAdView;
import com.fenbetec.ad.listener.AdController;
import com.fenbetec.ad.listener.AdListener;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.DateUtil;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class RewardVideoAdController implements AdController, RewardVideoADListener {

    /**
     * Same as the package-private constructor, which builds the SDK ad at once and reads
     * adData.adMediaId, so adData must not be null.
     */
    public static RewardVideoAdController create(Activity activity, RewardVideoAdView talk, AdPlan adData) {
        RewardVideoAdController controller = new RewardVideoAdController(activity, talk, adData);
        return controller;
    }
    
    /**
     * Listeners are called in list order; addListener moves a listener that is added again to the
     * end.
     */
    private List<AdListener> listeners = new ArrayList<>();
    private Activity activity;

    private RewardVideoAdView adView;
    private AdPlan adData;
    /**
     * Set by onADLoad or onVideoCached; cleared by showAd, onADClose and the expiry path in
     * isReady.
     */
    private boolean adLoaded;
    /**
     * Read through isLoading, which also requires requested, so a stale true reads as not loading
     * once requested is cleared.
     */
    private volatile boolean loading = false;
    private boolean requested = false;
    private boolean debugMode;
    private RewardVideoAD rewardVideoAD;

    RewardVideoAdController(Activity activity, RewardVideoAdView talk,AdPlan adData) {
        this.activity = activity;

        this.adView = talk;
        this.adData = adData;
        // The SDK calls this controller back for every event; isReady swaps in a new object once
        // this one has been shown or is near expiry.
        this.rewardVideoAD = new RewardVideoAD(this.activity, "0", adData.adMediaId, this);
    }

    @Override
    public AdPlan getAdData() {
        return adData;
    }

    @Override
    public void requestAd() {
        // requested stays true until onADClose or isReady clears it, so repeated calls while a
        // load is outstanding start no second load.
        if (requested || adData == null) {
            return;
        }
        requested = true;
        adLoaded = false;
        rewardVideoAD.loadAD();
        loading = true;

        if (adData != null) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }
        }
        // In debug mode the real load still runs, but listeners get error code 0 right away and
        // loading is cleared.
        if (isDebugMode()) {
            loading = false;
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "debug-error");
            }
        }
    }

    @Override
    public synchronized void destroy() {
        listeners.clear();
        activity = null;
        rewardVideoAD = null;
    }

    @Override
    public void showAd() {
        // isReady can replace rewardVideoAD as a side effect, so showAD is only called on an
        // object it has just approved; clearing adLoaded makes a second showAd skip the SDK call.
        if (rewardVideoAD != null && isReady()) {
            rewardVideoAD.showAD();
            adLoaded = false;
        }

        // Listeners get onAdPlay whether or not showAD was called above.
        if (adData != null) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdPlay(adData);
            }
        }
    }

    @Override
    public boolean isReady() {
        // Example for the expiry check: with an expire timestamp of 100000 ms, the ad is discarded
        // from elapsedRealtime 97000 on and still ready at 96999.
        if (requested && adLoaded && rewardVideoAD != null) {
            // an ad that was shown or expires within 3 seconds is discarded
            if (rewardVideoAD.hasShown() || SystemClock.elapsedRealtime() >= rewardVideoAD.getExpireTimestamp() - 3000) {
                // The ad object is replaced here and requested is cleared so requestAd can load anew.
                rewardVideoAD = new RewardVideoAD(this.activity, "0", adData.adMediaId, this);
                // After this reset, isReady stays false until requestAd is called again and the
                // new object loads.
                requested = false;
                adLoaded = false;
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoading() {
        return requested && loading;
    }

    @Override
    public void onADLoad() {
        adLoaded = true;
        loading = false;

        // Load results are only logged once the privacy prompt has been accepted.
        if (GlobalApp.sPrivacyAccepted) {
            if (adData != null) {
                AppLog.logInfo("广告曝光" + adData.id, "激励视频加载成功：");
            }
        }
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoaded(adData);
        }
    }

    @Override
    public void onVideoCached() {
        adLoaded = true;
    }

    @Override
    public void onVideoComplete() {
    }

    @Override
    public void onADShow() {
        // Each listener gets onAdShow in one pass, then onAdExposure in a second pass; neither
        // fires when adData is null.
        if (adData != null) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdShow(adData);
            }

            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdExposure(adData);
            }
        }
    }

    @Override
    public void onADExpose() {
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdClose(adData);
        }
    }

    @Override
    public void onReward() {
        // activity is nulled by destroy, so a reward arriving after destroy changes nothing.
        if (activity != null) {
            // Replaces any earlier end time rather than adding to it; with getMinute() of 30 at
            // 1000000 seconds the end becomes 1001800.
            UserAccount.getInstance().readVipEnd = DateUtil.currentTimeSeconds() + adView.getMinute() * 60;
            UserAccount.saveUser();

            Message message = Message.obtain();
            message.what = 2147483634;
            // The expiry check is scheduled after the user is saved and before the first message
            // is posted.
            RewardTimer.scheduleExpiryCheck();
            EventBus.getDefault().post(message);

            MobclickAgent.onEvent(GlobalApp.getInstance(), "umevt_tt_reward_video_reward_success");

            Message m = Message.obtain();
            m.what = 2147483619;
            // Subscribers get the granted minutes in arg1 of this second message.
            m.arg1 = adView.getMinute();
            EventBus.getDefault().post(m);

            if (adData != null) {
                AdReporter.reportRewardPlay(adData, adView.getMinute());
            }
        }
    }

    @Override
    public void onADClick() {
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdClick(adData);
        }
    }

    @Override
    public void onADClose() {
        // Clearing requested lets the next requestAd load again on the same SDK object.
        requested = false;
        adLoaded = false;

    }

    @Override
    public void onError(AdError error) {
        // loading is cleared even when error is null; listeners are only told when an error object
        // is present.
        loading = false;

        if (GlobalApp.sPrivacyAccepted) {
            if (adData != null) {
                AppLog.logInfo("广告曝光" + adData.id, "激励视频加载失败：");
            }
        }

        if (error != null) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, error.getErrorCode(), error.getErrorMsg());
            }
        }
    }

    @Override
    public void addListener(@NonNull AdListener listener) {
        if (listener != null && listeners != null) {
            // Removing first keeps a listener from being registered twice.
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

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }
}
