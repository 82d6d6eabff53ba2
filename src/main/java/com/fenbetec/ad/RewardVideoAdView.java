/*
 * Shows an entry button that offers minutes without ads in exchange for watching a reward video,
 * and manages the video ad behind it. create inflates the layout, wires the button to show the ad
 * once it is ready, and loads the AdPosition for its slot from AdLogger. loadAd takes an available
 * AdPlan; bindPlan builds an AdController through createVideoAd and requests the ad unless it is
 * already ready. On an error, recovery is posted to the main-thread handler, which releases the
 * failed plan and binds a spare from the provider. As listener, it turns show, play and exposure
 * callbacks into startExpose, exposure counts and reports. releaseResources recycles the plan and
 * destroys the controller; destroyView also destroys the provider and clears the handler and
 * activity.
 */
package com.fenbetec.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.byteam.reader.R;
import com.fenbetec.ad.listener.AdController;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.view.RewardVideoAdController;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.util.AppLog;

public final class RewardVideoAdView extends FrameLayout implements AdListener {
    protected final String adPosId;
    protected AdPlan currentPlan;
    protected Activity activity;
    protected Handler handler;
    private TextView watchVideoText;
    /**
     * initialized makes destroyView run at most once per initView; active is set false by initView
     * and pauseAd and true by resumeAd.
     */
    protected boolean initialized = false;
    protected boolean active = true;
    protected AdPosition planProvider;
    /**
     * Minutes shown on the button; starts at 5 and is replaced by a plan's additionInfo when that
     * string holds only digits.
     */
    private int minute = 5;

    /**
     * Getter for propery 'minute'.
     *
     * @return Value for property 'minute'.
     */
    public int getMinute() {
        return minute;
    }

    /**
     * Setter for property 'minute'.
     *
     * @param minute Value to set for property 'minute'.
     */
    public RewardVideoAdView setMinute(int minute) {
        this.minute = minute;
        return this;
    }

    /**
     * Controller for the current plan; null before bindPlan and after any release.
     */
    AdController videoAdView;

    private RewardVideoAdView(@NonNull Activity activity, @NonNull String str) {
        super(activity);
        this.activity = activity;
        this.adPosId = str;
    }

    public static RewardVideoAdView create(@NonNull Activity activity) {
        // Uses slot "15" and runs initView at once, so the button and provider are ready before
        // the caller adds the view.
        RewardVideoAdView rewardVideoAdView = new RewardVideoAdView(activity, "15");
        rewardVideoAdView.initView();

        return rewardVideoAdView;
    }

    protected final synchronized void setPlanProvider(@NonNull AdPosition adPosition) {
        this.planProvider = adPosition;
    }

    protected void initView() {
        this.initialized = true;
        this.active = false;
        LayoutInflater.from(GlobalApp.getAppContext()).inflate(R.layout.view_reward_ad_enter_view, this);
        watchVideoText = (TextView) findViewById(R.id.watchVideo);
        watchVideoText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports through reportRewardClose first, then shows the ad only if the
                // controller exists and is ready; otherwise the click does nothing further.
                if (currentPlan != null) {
                    AdReporter.reportRewardClose(currentPlan);
                }
                if (videoAdView != null && videoAdView.isReady()) {
                    videoAdView.showAd();
                }
            }
        });
        // Main-looper handler; onAdError posts its recovery here, and destroyView clears it.
        this.handler = new Handler(Looper.getMainLooper());
        loadPlanProvider();
    }

    /**
     * Leaves planProvider unchanged when AdLogger or the position is missing, which is why callers
     * check it for null again.
     */
    private void loadPlanProvider() {
        synchronized (this) {
            AdLogger adLogger = AdLogger.getInstance(GlobalApp.getInstance());
            if (adLogger != null) {
                AdPosition position = adLogger.getAdPosition(this.adPosId);
                if (position != null) {
                    synchronized (this) {
                        setPlanProvider(position);
                    }
                }
            }
        }
    }

    public void clearView() {
        releaseResources();
    }

    /**
     * Recycles the plan so its bind flag clears, then destroys the controller; both fields end
     * null, so a repeat call does nothing more.
     */
    protected synchronized void releaseResources() {
        if (GlobalApp.sPrivacyAccepted && this.currentPlan != null) {
            AppLog.logInfo("广告曝光" + this.currentPlan.id, AdReporter.getSlotName(this.adPosId) + " 销毁");
        }
        if (this.currentPlan != null) {
            this.currentPlan.recycle();
        }
        this.currentPlan = null;
        if (this.videoAdView != null) {
            this.videoAdView.destroy();
        }
        this.videoAdView = null;
    }

    /**
     * An exposed plan is released first so a used video is not reused. A ready video is then kept,
     * and a load in progress is left alone; otherwise a fresh plan is fetched and bound. The fetch
     * happens before releaseResources recycles the current plan.
     */
    public synchronized void loadAd() {
        if (this.currentPlan != null && this.currentPlan.isExposed()) {
            AppLog.logInfo("激励广告", "激励广告-广告清除已缓存数据...");
            releaseResources();
        }
        if (hasCachedVideo()) {
            AppLog.logInfo("激励广告", "激励广告广告预加载已缓存...");
        } else if (this.currentPlan == null || this.videoAdView == null || !this.videoAdView.isLoading()) {
            if (this.planProvider == null) {
                loadPlanProvider();
            }
            if (this.planProvider != null) {
                AdPlan availablePlan = this.planProvider.getAvailablePlan();
                releaseResources();
                if (availablePlan != null) {
                    AppLog.logInfo("激励广告", "激励广告绑定数据...:" + availablePlan.id);
                    bindPlan(availablePlan);
                } else {
                    AppLog.logInfo("激励广告", "激励广告无可用计划...:");
                    releaseResources();
                }
            } else {
                AppLog.logInfo("激励广告", "激励广告无可用计划...:");
                releaseResources();
            }
        } else {
            AppLog.logInfo("激励广告", "激励广告广告加载中...");
        }
    }

    public synchronized void bindPlan(@NonNull AdPlan adPlan) {
        if (adPlan != null) {
            this.currentPlan = adPlan;
            String str = adPlan.additionInfo;
            // isDigitsOnly rules out signs and letters, but a long digit string overflows int;
            // parseInt then throws, and the catch keeps the old minute. Example: "10" makes the
            // label offer 10 minutes.
            if (!TextUtils.isEmpty(str) && TextUtils.isDigitsOnly(str)) {
                try {
                    this.minute = Integer.parseInt(str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.watchVideoText.setText("看视频免" + this.minute + "分钟广告");
            // Any existing controller is destroyed, so each bind gets a fresh one.
            if (this.videoAdView != null) {
                this.videoAdView.getAdData();
                this.videoAdView.destroy();
                this.videoAdView = null;
            }
            if (this.videoAdView == null) {
                this.videoAdView = createVideoAd(this.activity, this, adPlan);
                if (this.videoAdView != null) {
                    // Any nonzero debugMode on the plan turns on the controller's debug mode.
                    this.videoAdView.setDebugMode(this.currentPlan.isDebug() != 0);
                }
            }
            // Requests only when the ad is not ready; createVideoAd returns null for unsupported
            // types, and then nothing is requested.
            if (this.videoAdView != null && !this.videoAdView.isReady()) {
                this.videoAdView.requestAd();
            }
        }
    }

    public synchronized void pauseAd() {
        this.active = false;
        // Pause and resume both retry loading the provider when an earlier lookup found none.
        if (this.planProvider == null) {
            loadPlanProvider();
        }
        if (this.videoAdView != null) {
            this.videoAdView.onPause();
        }
    }

    public synchronized void resumeAd() {
        this.active = true;
        if (this.planProvider == null) {
            loadPlanProvider();
        }
        if (this.videoAdView != null) {
            this.videoAdView.onResume();
        }
    }

    public String getAdPosId() {
        return this.adPosId;
    }

    /**
     * Full teardown: destroys the provider and the controller, cancels handler work and drops the
     * activity; the initialized check limits it to one run.
     */
    public synchronized void destroyView() {
        if (!this.initialized) {
            return;
        }
        this.initialized = false;
        if (this.planProvider != null) {
            this.planProvider.destroy();
        }
        if (this.videoAdView != null) {
            this.videoAdView.removeListener(this);
            this.videoAdView.destroy();
        }
        this.videoAdView = null;
        if (this.currentPlan != null) {
            this.currentPlan.recycle();
        }
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        this.handler = null;
        this.activity = null;
        this.currentPlan = null;
        this.planProvider = null;
        System.gc();
    }

    /**
     * The log is written only when privacy is accepted; the result depends only on whether the
     * controller exists and is ready.
     */
    public synchronized boolean hasCachedVideo() {
        boolean z = false;
        if (GlobalApp.sPrivacyAccepted) {
            if (this.currentPlan != null) {
                String str = "广告曝光" + this.currentPlan.adPosId;
                StringBuilder append = new StringBuilder().append(" 激励视频: -缓存状态：");
                if (!(this.videoAdView == null || !this.videoAdView.isReady())) {
                    z = true;
                }
                AppLog.logInfo(str, append.append(z).toString());
            } else {
                AppLog.logInfo("广告曝光", " 激励视频: -缓存状态：失败");
            }
        }
        if (this.videoAdView == null || !this.videoAdView.isReady()) {
            return false;
        }
        return true;
    }

    /**
     * Two combinations are handled: adCid 2 with adType 6 uses the controller class in this
     * package, and adCid 1 with adType 14 uses the one in the view package; any other pair returns
     * null. Both branches mark the plan bound and register this view as listener.
     */
    private static AdController createVideoAd(Activity activity, RewardVideoAdView videoAdView, AdPlan plan) {
        if (plan == null) {
            return null;
        }
        if (plan.adCid == 2 && plan.adType == 6) {
            com.fenbetec.ad.RewardVideoAdController createViewController = com.fenbetec.ad.RewardVideoAdController.newInstance(activity, videoAdView, plan);
            plan.setBindView(true);
            createViewController.addListener(videoAdView);
            return createViewController;
        } else if (plan.adCid != 1 || plan.adType != 14) {
            return null;
        } else {
            RewardVideoAdController createViewController2 = RewardVideoAdController.create(activity, videoAdView, plan);
            plan.setBindView(true);
            createViewController2.addListener(videoAdView);
            return createViewController2;
        }
    }

    @Override
    public void onAdShow(AdPlan plan) {
        // The isExposed check starts timing and counts only once per bind, whichever of show or
        // play arrives first.
        if (plan != null && !plan.isExposed()) {
            plan.startExpose();
            exposeCurrent();
        }
        if (GlobalApp.sPrivacyAccepted && this.videoAdView != null) {
            AppLog.logInfo("广告曝光" + this.videoAdView.getAdData().id, "自渲染 激励视频: " + this.videoAdView.getAdData().id + " -缓存状态：" + (this.videoAdView != null && this.videoAdView.isReady()));
        }
    }

    @Override
    public void onAdExposure(AdPlan plan) {
        // Counts an exposure when playback is reported, unless exposeCurrent already did so for
        // this bind; unlike exposeCurrent, it does not call reportAdShow.
        if (plan != null && plan.isBindView() && !plan.isExposed()) {
            plan.doExposed();
            AdStatistics.onExposed(plan);
            if (GlobalApp.sPrivacyAccepted) {
                AppLog.logInfo("广告曝光" + plan.id, "激励播放成功后" + AdReporter.getSlotName(this.adPosId) + " 媒体ID:" + plan.adMediaId + " 自己曝光次数：" + plan.exposedCnt);
            }
        }
    }

    @Override
    public void onAdClose(AdPlan plan) {
    }

    /**
     * Reports reward completion for the current plan; with no plan it does nothing.
     */
    public void reportAdData() {
        if (this.currentPlan != null) {
            AdReporter.reportRewardComplete(this.currentPlan);
        }
    }

    @Override
    public void onAdPlay(AdPlan plan) {
        if (plan != null) {
            AdStatistics.onClicked(plan);
            AdReporter.reportAdClick(this.adPosId, plan);
            if (!plan.isExposed()) {
                plan.startExpose();
                exposeCurrent();
            }
        }
    }

    @Override
    public void onAdLoaded(AdPlan plan) {
        AdReporter.reportAdFinish(this.adPosId, plan);
        if (GlobalApp.sPrivacyAccepted && plan != null) {
            AppLog.logInfo("广告曝光" + plan.id, AdReporter.getSlotName(this.adPosId) + " 加载数据成功：" + plan.adMediaId);
        }
    }

    @Override
    public void onAdError(final AdPlan plan, int i, String str) {
        if (plan != null) {
            AdLogger.log("adMediaId:" + this.adPosId + " adData:" + plan.id + " loadFailedCnt:");
            if (plan != null) {
                AdStatistics.onError(plan, i, str);
            }
            if (this.handler != null) {
                // Drops recovery posted for an earlier error, so only the latest error's recovery
                // runs.
                this.handler.removeCallbacksAndMessages(null);
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Releases only when the failed plan is still the bound current one;
                        // refillSpare runs either way and asks the provider for a spare.
                        if (plan != null && plan.equals(currentPlan) && plan.isBindView()) {
                            releaseResources();
                        }
                        refillSpare(plan);
                    }
                });
            }
            if (GlobalApp.sPrivacyAccepted) {
                AppLog.logInfo("广告曝光" + plan.id, AdReporter.getSlotName(this.adPosId) + " 加载数据失败：" + str + " " + plan.adMediaId);
            }
        }
    }

    /**
     * Without a provider, nothing happens. Otherwise the current plan and controller are released
     * before the spare is bound, so if no spare comes back the view is left without a plan.
     */
    public void refillSpare(AdPlan plan) {
        if (this.planProvider != null) {
            AdPlan spareAdData = this.planProvider.getSpareAdData(plan);
            releaseResources();
            if (spareAdData != null) {
                bindPlan(spareAdData);
            }
        }
    }

    @Override
    public void onAdLoading(AdPlan plan) {
        // The load statistic is counted when loading starts, whereas the splash view counts it in
        // onAdLoaded.
        if (plan != null) {
            AdStatistics.onLoad(plan);
        }
        AdReporter.reportAdLoad(this.adPosId, plan);
    }

    /**
     * Counts at most once per bind because doExposed sets isExposed, but reportAdShow runs on
     * every call, even with currentPlan null.
     */
    private synchronized void exposeCurrent() {
        if (this.currentPlan != null && this.currentPlan.isBindView() && !this.currentPlan.isExposed()) {
            this.currentPlan.doExposed();
            AdStatistics.onExposed(this.currentPlan);
            if (GlobalApp.sPrivacyAccepted) {
                AppLog.logInfo("广告曝光" + this.currentPlan.id, "自己曝光" + AdReporter.getSlotName(this.adPosId) + " 媒体ID:" + this.currentPlan.adMediaId + " 自己曝光次数：" + this.currentPlan.exposedCnt);
            }
        }
        AdReporter.reportAdShow(this.adPosId, this.currentPlan);
    }

    @Override
    public void onAdClick(AdPlan plan) {
        // A click on the ad is reported through reportRewardShow, not reportAdClick.
        AdReporter.reportRewardShow(this.adPosId, plan);
    }
}
