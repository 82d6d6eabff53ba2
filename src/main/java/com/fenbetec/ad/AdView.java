/*
 * Shows one ad at a time inside a LinearLayout. It pulls plans from an AdPosition provider, builds
 * a renderer for each one through AdViewFactory, and adds the renderer's view as a child. The view
 * listens to its own renderer's callbacks. Plans that fail to load are queued in spareAds, and a
 * main-looper state handler retries with a spare or with a fresh plan. A second handler polls
 * exposure every half second and rotates to the next plan once enough exposure time has passed.
 * EventBus messages keyed by the ad position can remove or reload the ad. The expected lifecycle
 * is create, then preload or loadAndShow, then pause and resume along with the host, and finally
 * destroy to unregister and free everything.
 */
package com.fenbetec.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.AdViewFactory;
import com.fenbetec.ad.listener.FeedAdView;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.util.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Public methods, bus events and handler callbacks all touch renderer and currentAd, so most of
 * that state is changed in methods synchronized on this instance.
 */
public class AdView extends LinearLayout implements AdListener {
    /**
     * Interval in milliseconds between exposure checks. It is used both for the first check after
     * onAdShow and for each re-check while exposure time is not yet enough.
     */
    final int delayMillis = 500;
    protected final String adPosition;
    /**
     * Becomes true at the end of initHandlers. It lets destroy run only once, and isShowing
     * requires it.
     */
    protected boolean attached = false;
    /**
     * Bound renderer. It is non-null only between a successful bindAd and the next releaseView or
     * destroy.
     */
    protected FeedAdView renderer;
    /**
     * Plan currently bound. bindAd sets it before creating the renderer and clears it again if
     * creation fails.
     */
    protected AdPlan currentAd;
    protected Activity activity;
    /**
     * Source of plans, refreshed from AdLogger. The remove bus message sets it to null, so later
     * loads find no plan.
     */
    protected AdPosition planProvider;
    /**
     * Created only when AdLogger.needsExposureCheck allows it for this position, which is why
     * every use is null-checked.
     */
    protected Handler exposeHandler;
    /**
     * Message codes: 1 means a load failed and a spare should be tried, 2 means the ad was shown
     * and the dismiss callback runs, 3 means reload, and 4 means the load timed out.
     */
    protected Handler stateHandler;

    /**
     * Plans that failed to load, in order of failure, so index 0 is the first failure and the last
     * entry is the latest. The list is cleared once a load succeeds.
     */
    private final List<AdPlan> spareAds = new ArrayList<>();
    private com.fenbetec.ad.AdListener adEventListener;
    private AdDismissListener displayListener;
    /**
     * Volatile because checkExposure reads it outside any lock.
     */
    private volatile boolean paused = false;

    /**
     * Calls initHandlers, which fetches the provider and registers on the bus, so every new
     * instance stays subscribed until destroy.
     */
    protected AdView(@NonNull Activity activity, @NonNull String adPosition) {
        super(activity);
        this.activity = activity;
        this.adPosition = adPosition;
        initHandlers();
    }

    /**
     * 设置广告回调监听
     */
    public AdView setDisplayListener(AdDismissListener displayListener) {
        this.displayListener = displayListener;
        return this;
    }

    /**
     * 获取广告回调监听
     */
    public com.fenbetec.ad.AdListener getAdEventListener() {
        return adEventListener;
    }

    /**
     * 设置广告回调监听
     */
    public AdView setAdEventListener(com.fenbetec.ad.AdListener listener) {
        this.adEventListener = listener;
        return this;
    }

    /**
     * 提前加载广告
     */
    public synchronized void preload() {
        // Drops an ad that has already been exposed, so preloading binds a fresh plan rather than
        // reusing it.
        if (currentAd != null && currentAd.isExposed()) {
            releaseView();
        }

        // Only runs when nothing is bound. It keeps the container GONE and binds the plan without
        // starting the load, which waits until the view is showing.
        if (currentAd == null) {
            hide();
            AdPlan plan = null;
            if (planProvider != null) {
                plan = planProvider.getAvailablePlan();
            }
            // Asks the provider for plans one after another. The loop stops when a plan binds or
            // when no plan is left (null).
            while (plan != null) {
                if (bindAd(plan)) {
                    break;
                }
                if (planProvider != null) {
                    plan = planProvider.getAvailablePlan();
                } else {
                    plan = null;
                }
            }
            // plan is non-null here only when a bind succeeded.
            if (GlobalApp.sPrivacyAccepted && plan != null) {
                AppLog.logInfo("广告曝光" + plan.id, AdReporter.getSlotName(adPosition) + " 广告预加载 媒体ID:" + plan.adMediaId);
            }
        }
    }

    private synchronized void hide() {
        setVisibility(GONE);
    }

    private void show() {
        setVisibility(VISIBLE);
    }

    /**
     * 选择一条备用广告数据
     */
    public AdPlan chooseSpareAd(AdPlan plan) {
        // A null failed plan returns null without asking the provider.
        if (plan != null) {
            AdPlan firstSpareAd = null;
            synchronized (AdView.this) {
                if (!spareAds.isEmpty()) {
                    firstSpareAd = spareAds.get(0);
                }
            }
            // The bracketed id list is built only for this log line.
            if (GlobalApp.sPrivacyAccepted && firstSpareAd != null) {
                StringBuilder result = new StringBuilder("[");
                for (AdPlan spare : spareAds) {
                    result.append(spare.id);
                    result.append(",");
                }
                result.append("]");
                AppLog.logInfo("广告曝光" + firstSpareAd.id, "尝试备选广告:失败广告:" + result.toString());
            }
            if (planProvider != null) {
                // The spare actually used comes from the provider, based on the failed plan passed
                // in.
                return planProvider.getSpareAdData(plan);
            }
        }
        return null;
    }

    /**
     * 加载并且展示广告
     */
    public synchronized void loadAndShow() {
        // Makes the view visible first so that isShowing can pass inside tryShow.
        show();
        // Reuses an already bound renderer instead of building a new one.
        if (hasBoundView()) {
            tryShow();
        } else {
            releaseView();
            AdPlan plan = null;
            if (planProvider != null) {
                plan = planProvider.getAvailablePlan();
            }
            // If there is no plan, or binding fails, the container is emptied and displayListener
            // hears onAdRelease.
            if (plan != null) {
                if (bindAd(plan)) {
                    tryShow();
                } else {
                    releaseView();
                    if (displayListener != null) {
                        displayListener.onAdRelease();
                    }
                }
            } else {
                releaseView();
                if (displayListener != null) {
                    displayListener.onAdRelease();
                }
            }
        }
    }

    // 广告曝光监测
    private synchronized void reportExposure() {
        // Reports statistics and the slot report only for a bound plan that is not yet exposed.
        // doExposed runs before the reports are sent.
        if (currentAd != null && currentAd.isBindView() && !currentAd.isExposed()) {
            currentAd.doExposed();
            // 广告曝光接口调用
            AdStatistics.onExposed(currentAd);
            if (GlobalApp.sPrivacyAccepted) {
                AppLog.logInfo("广告曝光" + currentAd.id, "自己曝光" + AdReporter.getSlotName(adPosition) + " 媒体ID:" + currentAd.adMediaId + " 自己曝光次数：" + currentAd.exposedCnt);
            }
            AdReporter.reportAdShow(adPosition, currentAd);
        }
    }

    /**
     * 暂停
     */
    public synchronized void pause() {
        if (GlobalApp.sPrivacyAccepted) {
            if (currentAd != null) {
                AppLog.logInfo("广告曝光" + currentAd.id, "  onPause() ");
            }
        }
        // A repeated pause stops here after the first log line, so the renderer's onPause runs
        // once per pause.
        if (paused) {
            return;
        }
        if (GlobalApp.sPrivacyAccepted) {
            if (currentAd != null) {
                AppLog.logInfo("广告曝光" + currentAd.id, "  onPause1() ");
            }
        }
        // INVISIBLE keeps the layout space, unlike the GONE that preload uses.
        setVisibility(INVISIBLE);
        paused = true;
        if (currentAd != null) {
            currentAd.onPause();
        }
        if (renderer != null) {
            renderer.onPause();
        }
        // Pending exposure checks are dropped so exposure time is not polled while paused.
        if (exposeHandler != null) {
            exposeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 恢复
     */
    public synchronized void resume() {
        if (GlobalApp.sPrivacyAccepted) {
            if (currentAd != null) {
                AppLog.logInfo("广告曝光" + currentAd.id, "  onResume() ");
            }
        }
        if (!paused) {
            return;
        }
        if (GlobalApp.sPrivacyAccepted) {
            if (currentAd != null) {
                AppLog.logInfo("广告曝光" + currentAd.id, "  onResume()1 ");
            }
        }
        setVisibility(VISIBLE);
        paused = false;
        if (currentAd != null) {
            currentAd.onResume();
        }
        if (renderer != null) {
            renderer.show();
        }
        // Now that isShowing can be true again, a load deferred by tryShow while paused is
        // started.
        if (isShowing() && !isAdRendered()) {
            tryShow();
        }

        // Restarts the exposure poll immediately instead of after delayMillis, but only for a plan
        // that is in the middle of being exposed.
        if (exposeHandler != null && currentAd != null && currentAd.isExposing()) {
            exposeHandler.removeCallbacksAndMessages(null);
            Message message = Message.obtain(exposeHandler, 1);
            exposeHandler.sendMessage(message);
        }
    }

    // =============================== Action ========================================================
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBus(Message msg) {
        // Both bus codes take effect only when msg.obj equals this position, so other AdViews
        // ignore the message. The first code removes the ad and the provider; the second refreshes
        // the provider and loads.
        if (msg.what == 2147483617) {
            if (adPosition != null && adPosition.equals(msg.obj)) {
                //删除广告
                releaseView();
                if (displayListener != null) {
                    displayListener.onAdRelease();
                }
                planProvider = null;
            }
        } else if (msg.what == 2147483618) {
            if (adPosition != null && adPosition.equals(msg.obj)) {
                //加载广告
                synchronized (this) {
                    refreshPlan();
                }
                loadAndShow();
            }
        }
    }

    /**
     * 销毁广告视图
     */
    public synchronized void destroy() {
        // Does nothing unless initHandlers completed and destroy has not run yet.
        if (!attached) {
            return;
        }
        if (renderer != null) {
            View view = renderer.getRealView();
            if (view != null) {
                removeView(view);
            }
            renderer.removeListener(this);
            if (GlobalApp.sPrivacyAccepted) {
                if (currentAd != null && renderer != null) {
                    AppLog.logInfo("广告曝光" + currentAd.id, AdReporter.getSlotName(adPosition) + " 销毁View:" + renderer.hashCode());
                }
            }
            renderer.destroy();
        }
        renderer = null;
        if (currentAd != null) {
            currentAd.recycle();
        }
        currentAd = null;
        paused = false;
        if (exposeHandler != null) {
            exposeHandler.removeCallbacksAndMessages(null);
        }
        if (stateHandler != null) {
            stateHandler.removeCallbacksAndMessages(null);
        }
        // With the handlers null, the null checks elsewhere make late callbacks skip any handler
        // work.
        stateHandler = null;
        exposeHandler = null;
        adEventListener = null;
        displayListener = null;
        // Unregisters so the bus no longer delivers onBus to a destroyed view.
        EventBus.getDefault().unregister(this);
        spareAds.clear();
        attached = false;
        activity = null;
        System.gc();
    }

    private synchronized void refreshPlan() {
        AdLogger logger = AdLogger.getInstance(GlobalApp.getInstance());
        if (logger != null) {
            AdPosition plan = logger.getPosition(adPosition);
            // The provider is replaced only when AdLogger returns one, so a missing config keeps
            // the previous provider.
            if (plan != null) {
                planProvider = plan;
            }
        }
    }

    private void initHandlers() {
        //曝光监测
        if (AdLogger.needsExposureCheck(adPosition)) {
            // Both handlers use the main looper, so messages touch views on the UI thread.
            exposeHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        checkExposure();
                    }
                }
            };
        }
        //广告状态监测
        stateHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: //广告加载失败
                        // Clearing the queue also drops the pending load timeout (code 4).
                        removeCallbacksAndMessages(null);
                        releaseView();
                        if (!spareAds.isEmpty()) {
                            // The spare is chosen from the latest failed plan, while the logs name
                            // the first one.
                            AdPlan plan = chooseSpareAd(spareAds.get(spareAds.size() - 1));
                            if (plan != null) {
                                AdPlan firstSpareAd = spareAds.get(0);
                                if (GlobalApp.sPrivacyAccepted && firstSpareAd != null) {
                                    AppLog.logInfo("广告曝光" + firstSpareAd.id, "尝试备选广告:失败广告:" + firstSpareAd.id + " 已选中备用广告：" + plan.id);
                                }
                            } else {
                                AdPlan firstSpareAd = spareAds.get(0);
                                if (GlobalApp.sPrivacyAccepted && firstSpareAd != null) {
                                    AppLog.logInfo("广告曝光" + firstSpareAd.id, "尝试备选广告:失败广告:" + firstSpareAd.id + " 无备用广告：");
                                }
                                synchronized (this) {
                                    spareAds.clear();
                                }
                            }
                            // A spare that binds is shown, which ends the retry. Otherwise, when
                            // exposure checks are enabled, code 3 falls back to loadAndShow with a
                            // fresh plan from the provider.
                            if (plan != null && bindAd(plan)) {
                                tryShow();
                                break;
                            }
                            if (AdLogger.needsExposureCheck(adPosition) && stateHandler != null) {
                                stateHandler.sendEmptyMessage(3);
                            }
                        } else {
                            if (GlobalApp.sPrivacyAccepted) {
                                AppLog.logInfo("广告曝光", "尝试备选广告异常,加载异常列表为空");
                            }
                        }
                        break;
                    case 2:
                        // Also cancels the pending timeout, since the ad has shown.
                        removeCallbacksAndMessages(null);
                        if (displayListener != null) {
                            displayListener.onAdDismiss();
                        }
                        break;
                    case 3:
                        removeCallbacksAndMessages(null);
                        loadAndShow();
                        break;
                    case 4://请求广告超时
                        // The timeout is routed through onAdError, so it follows the same
                        // spare-retry path as a real failure.
                        removeCallbacksAndMessages(null);
                        if (currentAd != null) {
                            if (GlobalApp.sPrivacyAccepted) {
                                AppLog.logInfo("广告曝光：" + currentAd.id, "超时生效");
                            }
                            onAdError(currentAd, 9999, "request ad-data timeout");
                        }
                        break;
                }
            }
        };
        // Order matters: the provider is fetched before the view registers on the bus, and
        // attached is set last.
        refreshPlan();
        EventBus.getDefault().register(this);
        attached = true;
    }

    // 检测曝光
    private void checkExposure() {
        // Polling stops while paused; resume posts a new check.
        if (paused) {
            return;
        }
        if (exposeHandler != null) {
            exposeHandler.removeCallbacksAndMessages(null);
        }
        AdPlan plan = currentAd;
        AdPlan tmplate = null;
        if (plan != null) {
            if (GlobalApp.sPrivacyAccepted) {
                AppLog.logInfo("长驻广告曝光" + plan.id, "已曝光:" + (float) plan.exposedTime() / 1000 + "秒 isBindView:" + plan.isBindView());
            }
            // Once exposure is long enough, the plan is released and the next plan from the
            // provider is bound. Otherwise the check re-posts itself after delayMillis. For
            // example, a plan that crosses the threshold just after one poll is rotated out about
            // 500 ms later.
            if (plan.isExposedTimeEnough()) {
                releaseView();
                synchronized (AdView.this) {
                    if (planProvider != null) {
                        tmplate = planProvider.getAvailablePlan();
                    }
                }
                if (tmplate != null) {
                    if (bindAd(tmplate)) {
                        tryShow();
                    } else {
                        releaseView();
                        if (displayListener != null) {
                            displayListener.onAdRelease();
                        }
                    }
                } else {
                    releaseView();
                    if (displayListener != null) {
                        displayListener.onAdRelease();
                    }
                }
            } else if (exposeHandler != null) {
                Message message = Message.obtain(exposeHandler, 1);
                exposeHandler.sendMessageDelayed(message, delayMillis);
            }
        } else {
            // With nothing bound, the poll tries to bind a new plan from the provider.
            synchronized (AdView.this) {
                if (planProvider != null) {
                    tmplate = planProvider.getAvailablePlan();
                }
            }
            if (tmplate != null) {
                if (bindAd(tmplate)) {
                    tryShow();
                } else {
                    releaseView();
                    if (displayListener != null) {
                        displayListener.onAdRelease();
                    }
                }
            } else {
                releaseView();
                if (displayListener != null) {
                    displayListener.onAdRelease();
                }
            }
        }
    }

    private synchronized void tryShow() {
        if (renderer != null) {
            // If the renderer is not loaded but already visible, displayListener hears onAdDismiss
            // before loading starts.
            if (!renderer.isLoaded()) {
                //刚开始有广告，但是没有展示。
                if (displayListener != null && isAdPlaying()) {
                    displayListener.onAdDismiss();
                }
            }
            if (GlobalApp.sPrivacyAccepted && currentAd != null) {
                AppLog.logInfo("广告曝光" + currentAd.id, isShowing() + " isPaused:" + paused + " ");
            }
            // 加载广告
            if (isShowing() && !isAdRendered()) {
                renderer.load();
            }
        }
    }

    /**
     * True only when all three of these hold: a renderer exists, a plan is bound, and the plan is
     * marked as bound to a view.
     */
    private synchronized boolean hasBoundView() {
        return renderer != null && currentAd != null && currentAd.isBindView();
    }

    private synchronized boolean bindAd(@NonNull AdPlan plan) {
        if (plan != null) {
            // currentAd is set first because createView receives it.
            this.currentAd = plan;
            FeedAdView tmpView = AdViewFactory.createView(activity, this, currentAd);
            if (tmpView != null) {
                tmpView.setDebugMode(currentAd.isDebug());
                tmpView.addListener(this);
                renderer = tmpView;
                // The plan is flagged as bound before its data is handed to the renderer.
                currentAd.setBindView(true);
                renderer.bindAdData(currentAd);
                // The child fills the width, wraps its height and is centered.
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                View view = renderer.getRealView();
                addView(view, params);
                if (GlobalApp.sPrivacyAccepted) {
                    if (currentAd != null && renderer != null) {
                        AppLog.logInfo("广告曝光" + currentAd.id, AdReporter.getSlotName(adPosition) + " 生成View:" + renderer.hashCode());
                    }
                }
                if (stateHandler != null) {
                    //开启超时
                    stateHandler.removeCallbacksAndMessages(null);
                    // Starts a 60-second load timeout (code 4). Pending state messages, such as a
                    // queued retry, are removed first.
                    stateHandler.sendEmptyMessageDelayed(4, 1000 * 60);
                    if (GlobalApp.sPrivacyAccepted) {
                        if (currentAd != null) {
                            AppLog.logInfo("广告曝光" + currentAd.id, "广告View 超时开始计时：时长：" + 1000 * 60);
                        }
                    }
                }
                return true;
            } else {
                AppLog.logInfo("广告曝光" + currentAd.id, "代码位配置错误/创建AdView出错");
                // The plan is flagged unsupported and unbound, and false is returned so the caller
                // can try another plan.
                currentAd.unSupportedFlag = true;
                currentAd = null;
                return false;
            }
        } else {
            return false;
        }
    }

    // ============================= AdListener ======================================================
    @Override
    public void onAdShow(AdPlan adData) {
        // startExpose runs before reportExposure so the exposure starts timing when it is
        // reported.
        adData.startExpose();
        reportExposure();
        if (stateHandler != null) {
            // Code 2 runs onAdDismiss on the main thread and clears the load timeout.
            stateHandler.sendEmptyMessage(2);
        }
        if (adEventListener != null) adEventListener.onAdShow();
        if (GlobalApp.sPrivacyAccepted) {
            AppLog.logInfo("长驻广告曝光" + adData.id, "开始曝光已曝光时间:");
        }
        // Starts the exposure poll that checkExposure continues.
        if (AdLogger.needsExposureCheck(adPosition)) {
            synchronized (this) {
                if (exposeHandler != null) {
                    exposeHandler.removeCallbacksAndMessages(null);
                    Message message = Message.obtain(exposeHandler, 1);
                    exposeHandler.sendMessageDelayed(message, delayMillis);
                }
            }
        }
    }

    @Override
    public void onAdExposure(AdPlan adData) {
    }

    @Override
    public void onAdPlay(AdPlan adData) {
        // This callback handles clicks: it logs and reports a click.
        if (adData == null) {
            return;
        }
        if (GlobalApp.sPrivacyAccepted) {
            AppLog.logInfo("广告曝光" + adData.id, "广告点击");
        }
        AdStatistics.onClicked(adData);
        adData.clicked();
        AdReporter.reportAdClick(adPosition, adData);
        if (adEventListener != null) adEventListener.onAdClick();
        // A click that happens before exposure also counts as an exposure.
        if (!adData.isExposed()) {
            adData.startExpose();
            reportExposure();
        }

        // For permanent ads, adCid 3 calls recycleInExpiredTime(1); any other value replaces the
        // ad at once with the next plan that binds.
        if (adData.isPermanentAD()) {
            if (adData.adCid == 3) {
                adData.recycleInExpiredTime(1);
            } else {
                releaseView();
                synchronized (AdView.this) {
                    AdPlan plan = null;
                    if (planProvider != null) {
                        plan = planProvider.getAvailablePlan();
                    }
                    while (plan != null) {
                        if (bindAd(plan)) {
                            break;
                        }
                        if (planProvider != null) {
                            plan = planProvider.getAvailablePlan();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAdClick(AdPlan adData) {
    }

    @Override
    public void onAdLoaded(AdPlan adData) {
        // Any load callback cancels the timeout, even a stale one.
        if (stateHandler != null) {
            stateHandler.removeCallbacksAndMessages(null);
        }
        // Only the currently bound plan counts; callbacks for other plans are only logged.
        if (currentAd != null && currentAd.equals(adData)) {
            if (adData != null) {
                AdStatistics.onLoad(adData);
                if (GlobalApp.sPrivacyAccepted) {
                    AppLog.logInfo("广告曝光" + adData.id, "广告加载成功");
                }
            }
            AdPlan firstSpareAd = null;
            synchronized (AdView.this) {
                if (!spareAds.isEmpty()) {
                    firstSpareAd = spareAds.get(0);
                }
            }
            if (GlobalApp.sPrivacyAccepted && firstSpareAd != null) {
                StringBuilder result = new StringBuilder("[");
                for (AdPlan spare : spareAds) {
                    result.append(spare.id);
                    result.append(",");
                }
                result.append("]");
                AppLog.logInfo("广告曝光" + firstSpareAd.id, "备选广告: " + adData.id + "加载成功");
            }
            // Clearing the failures means the next error starts a new retry chain.
            synchronized (AdView.this) {
                spareAds.clear();
            }
            // 加载成功上报
            AdReporter.reportAdFinish(adPosition, adData);
        } else {
            if (GlobalApp.sPrivacyAccepted) {
                AppLog.logInfo("广告曝光" + adData.id, "广告加载成功-无效回调");
            }
        }
    }

    @Override
    public void onAdError(AdPlan adData, int code, String msg) {
        if (stateHandler != null) {
            stateHandler.removeCallbacksAndMessages(null);
        }
        // Errors from plans that are no longer bound are only logged.
        if (currentAd != null && currentAd.equals(adData)) {
            if (adData == null) {
                return;
            }
            AdStatistics.onError(adData, code, msg);
            if (GlobalApp.sPrivacyAccepted) {
                AppLog.logInfo("广告曝光" + adData.id, "广告加载失败-尝试备选广告code:" + code + " msg:" + msg);
            }
            synchronized (AdView.this) {
                // The failed plan is queued, and code 1 handles the spare later on the main
                // thread.
                spareAds.add(adData);
            }
            if (stateHandler != null) {
                stateHandler.sendEmptyMessage(1);
            }
            if (GlobalApp.sPrivacyAccepted) {
                AppLog.logInfo("广告曝光" + adPosition, "广告加载失败-尝试备选广告Over");
            }
        } else {
            if (GlobalApp.sPrivacyAccepted) {
                AppLog.logInfo("广告曝光" + adData.id, "广告加载失败-无效回调");
            }
        }
    }

    @Override
    public void onAdLoading(AdPlan adData) {
        if (adData != null) {
            AppLog.logInfo("广告曝光" + adData.id, "请求数据");
        }
        // Reported even when adData is null.
        AdReporter.reportAdLoad(adPosition, adData);
    }

    @Override
    public void onAdClose(AdPlan adData) {
        if (GlobalApp.sPrivacyAccepted) {
            if (adData != null) {
                AppLog.logInfo("广告曝光" + adData.id, "广商曝光 " + AdReporter.getSlotName(adPosition) + " 媒体ID:" + adData.adMediaId);
            }
        }
    }

    // ============================== 外部使用的方法 ==================================================
    public static AdView create(@NonNull final Activity activity, @NonNull String adPosition) {
        // Static factory, since the constructor is protected.
        return new AdView(activity, adPosition);
    }

    /***
     * 释放View
     */
    protected synchronized void releaseView() {
        if (GlobalApp.sPrivacyAccepted) {
            if (currentAd != null && renderer != null) {
                AppLog.logInfo("广告曝光" + currentAd.id, AdReporter.getSlotName(adPosition) + " 销毁View:" + renderer.hashCode());
            }
        }
        // Detaches the renderer's view and this listener, then destroys the renderer.
        if (renderer != null) {
            View view = renderer.getRealView();
            if (view != null) {
                removeView(view);
            }
            renderer.removeListener(this);
            renderer.destroy();
        }
        renderer = null;
        // Only exposure polls are cancelled here. stateHandler messages stay queued, because its
        // failure case calls this method and then continues with the spare retry.
        if (exposeHandler != null) {
            exposeHandler.removeCallbacksAndMessages(null);
        }
        if (currentAd != null) {
            currentAd.recycle();
        }
        currentAd = null;
        System.gc();
    }

    public boolean isShowing() {
        // Visible, attached and not paused. tryShow and resume use this to decide whether to load.
        return getVisibility() == VISIBLE && attached && !paused;
    }

    public final String getAdPosition() {
        return adPosition;
    }

    public synchronized AdViewFactory.AdViewMode getViewMode() {
        // Returns null unless a plan is bound with a renderer.
        if (currentAd != null && currentAd.isBindView() && renderer != null) {
            return AdViewFactory.getViewMode(currentAd);
        }

        return null;
    }

    /**
     * Rendered means the renderer reports that it has loaded.
     */
    public synchronized boolean isAdRendered() {
        return currentAd != null && currentAd.isBindView() && renderer != null && renderer.isLoaded();
    }

    public synchronized boolean isAdPlaying() {
        // Playing means the renderer reports that it is visible, whether or not it has loaded.
        return currentAd != null && currentAd.isBindView() && renderer != null && renderer.isVisible();
    }

    /**
     * 设置广告不可见
     */
    public void makeInvisible() {
        // Unlike pause, this does not set paused, so isShowing turns false but exposure polling
        // keeps running.
        setVisibility(INVISIBLE);
    }
}
