/*
 * Hosts a splash ad inside a LinearLayout. It gets the AdPosition for its slot from AdLogger,
 * takes an available AdPlan, and has AdViewFactory build a SplashAdView that it adds full size.
 * The constructor's setup loads the position and registers on the default EventBus; destroyAd
 * undoes the registration, and bus messages can drop or reload the position. As listener of its
 * SplashAdView, it turns show and play callbacks into startExpose, exposure counting and reports,
 * and passes load, error and close events to AdStatistics, AdReporter and the log. releaseView
 * removes the view and recycles the plan so a later showAd can bind a fresh one.
 */
package com.fenbetec.ad;

import android.app.Activity;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;

import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.AdViewFactory;
import com.fenbetec.ad.listener.SplashAdView;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.util.AppLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BYSplashADView extends LinearLayout implements AdListener {
    public static final int TIMEOUT = 5000;
    /**
     * Set by setup after EventBus registration and cleared by destroyAd; it makes repeat destroyAd
     * calls return early and feeds isVisibleOnScreen.
     */
    protected boolean attached = false;
    protected Activity activity;
    protected final String adPosition;
    protected SplashAdView adView;
    protected AdPlan currentPlan;
    private AdPlanListener callback;
    /**
     * Source of plans for this slot; null until AdLogger returns a position, and set back to null
     * by one of the bus messages.
     */
    protected AdPosition planProvider;

    protected BYSplashADView(@NonNull Activity activity, @NonNull String str) {
        super(activity);
        this.activity = activity;
        this.adPosition = str;
        setup();
    }

    public void setSplashAdCallback(AdPlanListener adPlanListener) {
        this.callback = adPlanListener;
    }

    /**
     * Reuses a view that is already bound. Otherwise it clears any leftover view and plan, binds a
     * new available plan and shows it. If binding failed, it releases again, so a state with
     * currentPlan set but no view does not linger.
     */
    public synchronized void showAd() {
        if (isViewBound()) {
            showBoundView();
        } else {
            releaseView();
            bindPlan(this.planProvider != null ? this.planProvider.getAvailablePlan() : null);
            if (isViewBound()) {
                showBoundView();
            } else {
                releaseView();
            }
        }
    }

    /**
     * doExposed sets isExposed, so the count rises at most once per bind; reportAdShow still runs
     * on every call, even when currentPlan is null.
     */
    private synchronized void exposeCurrent() {
        if (this.currentPlan != null && this.currentPlan.isBindView() && !this.currentPlan.isExposed()) {
            this.currentPlan.doExposed();
            AdStatistics.onExposed(this.currentPlan);
            if (GlobalApp.sPrivacyAccepted) {
                AppLog.logInfo("广告曝光" + this.currentPlan.id, "自己曝光" + AdReporter.getSlotName(this.adPosition) + " 媒体ID:" + this.currentPlan.adMediaId + " 自己曝光次数：" + this.currentPlan.exposedCnt);
            }
        }
        AdReporter.reportAdShow(this.adPosition, this.currentPlan);
    }

    public synchronized void pauseAd() {
        if (this.currentPlan != null) {
            this.currentPlan.onPause();
        }
        if (this.adView != null) {
            this.adView.onPause();
        }
    }

    public synchronized void resumeAd() {
        if (this.currentPlan != null) {
            this.currentPlan.onResume();
        }
        if (this.adView != null) {
            this.adView.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBus(Message message) {
        // Delivered on the main thread. The first code releases the view and drops the provider;
        // the second reloads the provider from AdLogger.
        switch (message.what) {
            case 2147483617:
                releaseView();
                this.planProvider = null;
                return;
            case 2147483618:
                synchronized (this) {
                    loadCachedPlan();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Unlike releaseView, this does not remove or destroy adView. It recycles the plan, drops the
     * callback and unregisters from EventBus.
     */
    public synchronized void destroyAd() {
        if (!this.attached) {
            return;
        }
        if (GlobalApp.sPrivacyAccepted && this.currentPlan != null && this.adView != null) {
            AppLog.logInfo("广告曝光" + this.currentPlan.id, AdReporter.getSlotName(this.adPosition) + " 销毁View:" + this.adView.hashCode());
        }
        if (this.currentPlan != null) {
            this.currentPlan.recycle();
        }
        this.currentPlan = null;
        this.callback = null;
        EventBus.getDefault().unregister(this);
        this.attached = false;
    }

    /**
     * planProvider is replaced only when a position is found, so a missing entry keeps the
     * previous provider.
     */
    private synchronized void loadCachedPlan() {
        AdLogger adLogger = AdLogger.getInstance(GlobalApp.getInstance());
        if (adLogger != null) {
            AdPosition position = adLogger.getAdPosition(this.adPosition);
            if (position != null) {
                this.planProvider = position;
            }
        }
    }

    /**
     * Called once from the constructor; attached then tells destroyAd there is a registration to
     * undo.
     */
    private void setup() {
        loadCachedPlan();
        EventBus.getDefault().register(this);
        this.attached = true;
    }

    private synchronized void showBoundView() {
        // Calls showSplash only while this view is visible and in a parent and the ad has not
        // loaded yet, so repeated showAd calls don't reshow a loaded splash.
        if (isVisibleOnScreen() && this.adView != null && !this.adView.isLoaded()) {
            this.adView.showSplash();
        }
    }

    private synchronized boolean isViewBound() {
        return this.adView != null && this.currentPlan != null && this.currentPlan.isBindView();
    }

    private synchronized void bindPlan(@NonNull AdPlan adPlan) {
        if (adPlan != null) {
            // currentPlan is set even when the factory returns null; showAd then finds no bound
            // view and releaseView recycles the plan.
            this.currentPlan = adPlan;
            SplashAdView createSplashView = AdViewFactory.createSplashView(this.activity, this, this.currentPlan);
            if (createSplashView != null) {
                createSplashView.addListener(this);
                this.adView = createSplashView;
                this.currentPlan.setBindView(true);
                // -1 is MATCH_PARENT for both sizes and 17 is Gravity.CENTER, so the ad fills the
                // container.
                LayoutParams layoutParams = new LayoutParams(-1, -1);
                layoutParams.gravity = 17;
                addView(this.adView.getRealView(), layoutParams);
                // Hands over the callback stored now; a callback set later through
                // setSplashAdCallback reaches the ad view only through releaseView's bindCallback
                // or a new bind.
                this.adView.setOnSplashAdCallback(this.callback);
                this.adView.bindAdData(this.currentPlan);
                if (GlobalApp.sPrivacyAccepted && this.currentPlan != null && this.adView != null) {
                    AppLog.logInfo("广告曝光" + this.currentPlan.id, AdReporter.getSlotName(this.adPosition) + " 生成View:" + this.adView.hashCode());
                }
            }
        }
    }

    @Override
    public void onAdShow(AdPlan adPlan) {
        // The isExposed check means repeated show callbacks start timing and count an exposure
        // only once.
        if (adPlan != null && !adPlan.isExposed()) {
            adPlan.startExpose();
            exposeCurrent();
        }
    }

    @Override
    public void onAdExposure(AdPlan adPlan) {
    }

    @Override
    public void onAdPlay(AdPlan adPlan) {
        // Counts and reports the click. If no show callback has exposed the plan yet, it starts
        // exposure here, so a click is never left without an exposure.
        if (adPlan != null) {
            AdStatistics.onClicked(adPlan);
            AdReporter.reportAdClick(this.adPosition, adPlan);
            if (!adPlan.isExposed()) {
                adPlan.startExpose();
                exposeCurrent();
            }
        }
    }

    @Override
    public void onAdLoaded(AdPlan adPlan) {
        if (GlobalApp.sPrivacyAccepted && adPlan != null) {
            AppLog.logInfo("广告曝光" + adPlan.id, " 加载成功");
        }
        if (adPlan != null) {
            AdStatistics.onLoad(adPlan);
        }
        // reportAdFinish runs even when the plan is null.
        AdReporter.reportAdFinish(this.adPosition, adPlan);
        if (GlobalApp.sPrivacyAccepted && adPlan != null) {
            AppLog.logInfo("广告曝光" + adPlan.id, AdReporter.getSlotName(this.adPosition) + " 加载数据成功：" + adPlan.adMediaId);
        }
    }

    @Override
    public void onAdError(AdPlan adPlan, int i, String str) {
        if (GlobalApp.sPrivacyAccepted && adPlan != null) {
            AppLog.logInfo("广告曝光" + adPlan.id, " loadFailedCnt:" + i + " args:" + str);
        }
        if (adPlan != null) {
            AdStatistics.onError(adPlan, i, str);
        }
        if (GlobalApp.sPrivacyAccepted && adPlan != null) {
            AppLog.logInfo("广告曝光" + adPlan.id, AdReporter.getSlotName(this.adPosition) + " 加载数据失败：" + str + " " + adPlan.adMediaId);
        }
    }

    @Override
    public void onAdLoading(AdPlan adPlan) {
        AdReporter.reportAdLoad(this.adPosition, adPlan);
    }

    @Override
    public void onAdClose(AdPlan adPlan) {
        if (GlobalApp.sPrivacyAccepted && adPlan != null) {
            AppLog.logInfo("广告曝光" + adPlan.id, "广商曝光 " + AdReporter.getSlotName(this.adPosition) + " 媒体ID:" + adPlan.adMediaId);
        }
    }

    @Override
    public void onAdClick(AdPlan adPlan) {
    }

    /**
     * createSplashAd uses slot "1" and sets the callback before any plan is bound, so bindPlan
     * passes it on to the ad view.
     */
    public static BYSplashADView createSplashAd(@NonNull Activity activity, AdPlanListener adPlanListener) {
        BYSplashADView bYSplashADView = new BYSplashADView(activity, "1");
        bYSplashADView.setSplashAdCallback(adPlanListener);
        return bYSplashADView;
    }

    /**
     * Removes the real view from the layout, detaches this listener, gives the view the callback,
     * destroys it, then recycles the plan, which clears its bind flag so the plan can be chosen
     * again.
     */
    protected synchronized void releaseView() {
        if (GlobalApp.sPrivacyAccepted && this.currentPlan != null && this.adView != null) {
            AppLog.logInfo("广告曝光" + this.currentPlan.id, AdReporter.getSlotName(this.adPosition) + " 销毁View:" + this.adView.hashCode());
        }
        if (this.adView != null) {
            View realView = this.adView.getRealView();
            if (realView != null) {
                removeView(realView);
            }
            this.adView.removeListener(this);
            this.adView.bindCallback(this.callback);
            this.adView.destroy();
            this.adView = null;
        }
        if (this.currentPlan != null) {
            this.currentPlan.recycle();
        }
        this.currentPlan = null;
    }

    public final String getAdPosition() {
        return this.adPosition;
    }

    public boolean isVisibleOnScreen() {
        // 0 is View.VISIBLE; the view must also still be attached (not destroyed) and have a
        // parent.
        return getVisibility() == 0 && this.attached && getParent() != null;
    }
}
