/*
 * Launch screen that checks runtime permissions and may show a splash ad. On a cold start it also
 * sets up analytics, sharing, push and login, then opens either the sex-preference screen or the
 * main screen. Control runs from initData through the permission check to startSplashFlow, which
 * arms a five-second handler timeout. The ad listener, onResume and that timeout all lead to
 * onCatalogPending, which cancels pending messages and moves on. The paused flag is shared by the
 * lifecycle callbacks and the ad listener to decide when coming back to this screen should
 * continue the flow. A hot_launch extra skips SDK setup, login and routing, so the screen just
 * finishes.
 */
package com.pelsatra.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mobads.p;
import com.library.hipermission.HiPermission;
import com.library.hipermission.PermissionCallback;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdPlanListener;
import com.fenbetec.ad.AdLogger;
import com.fenbetec.ad.AdStatistics;
import com.fenbetec.ad.BYSplashADView;
import com.fenbetec.ad.RewardTimer;
import com.pelsatra.reader.bookshelf.BookShelfManager;
import com.pelsatra.reader.common.BaseActivity;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.jpush.JPushReceiver;
import com.pelsatra.reader.user.PreferSexActivity;
import com.pelsatra.reader.util.CacheFilePrefs;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.DisplayUtils;
import com.pelsatra.reader.util.FileHelper;
import com.pelsatra.reader.util.ListUtil;
import com.pelsatra.reader.util.SettingsPrefs;
import com.pelsatra.reader.util.AppInfo;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.ToastUtil;
import com.pelsatra.reader.util.notch.RomUtils;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatCrashReporter;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;

import java.io.File;

public class SplashActivity extends BaseActivity {

    /**
     * Despite its name, this is set true on each resume and on stop, and false on pause. A true
     * value at resume time means the screen came back after being stopped, and onNoPlan reads it
     * to learn whether a resume has already happened.
     */
    private boolean paused = false;

    /**
     * Every message sent here, such as the 1001 timeout, leads to onCatalogPending. A Runnable
     * posted to this handler runs itself instead.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onCatalogPending();
        }
    };

    /**
     * Set when startSplashFlow begins. While true, onKeyDown swallows Back, and onResume can
     * continue the flow.
     */
    private boolean adShowing;

    /**
     * Ensures showAd runs only on the first onResume, while resumeAd runs on every one.
     */
    private boolean firstResume = true;

    @BindView(R.id.AdContainer)
    ViewGroup mAdContainer;
    private BYSplashADView splashAdView;

    /**
     * Brings the splash back to the front of an existing task. The hot_launch extra makes
     * onCatalogPending only finish instead of routing, and makes startSplashFlow skip SDK and
     * login setup.
     */
    public static Intent createIntent(final Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("hot_launch", true);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

    private void onCatalogPending() {
        // Clears the timeout and any other pending messages, so a second trigger from the timeout
        // and an ad callback firing together finds nothing left queued.
        handler.removeCallbacksAndMessages(null);
        if (isFinishing()) {
            return;
        }

        // If another activity, such as an ad page, is on top, nothing happens here; onResume calls
        // back after the user returns.
        if (ListUtil.getTopActivity(GlobalApp.getAppContext()) == null ||
                !ListUtil.getTopActivity(GlobalApp.getAppContext()).contains("SplashActivity")) {
            return;
        }

        if (!getIntent().getBooleanExtra("hot_launch", false)) {
            String last_access = SettingsPrefs.getInstance().getString("LAST_ACCESS_DATE");
            // PreferSexActivity opens when a logged-in user has no preferSex above zero, or when
            // LAST_ACCESS_DATE is empty. For example, a guest with a stored date goes to
            // MainActivity.
            if (!(UserAccount.isGuest() || GlobalApp.getUserInfo().preferSex > 0) ||
                    TextUtils.isEmpty(last_access)) {
                startActivity(PreferSexActivity.newIntent(appContext));
            } else {
                startActivity(MainActivity.createIntent(appContext));
            }
            // Passing zero for both resources turns off the transition animation to the next
            // screen.
            overridePendingTransition(0, 0);
        }
        finish();
    }

    @Override
    public void initView() {
        setTitleBarVisible(false);
        DisplayUtils.setImmersive(getWindow(), false);
        setLoading(false, false);
        findViewById(R.id.iv_shoufa).setVisibility(View.GONE);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied whenever focus returns, so the immersive mode set in initView is kept
            // after another window held focus.
            DisplayUtils.setImmersive(getWindow(), false);
        }
    }

    @Override
    public void initData() {
        // Permissions are requested only when the ROM needs a check and READ_PHONE_STATE or
        // WRITE_EXTERNAL_STORAGE is missing. Callback onFinish then continues the flow.
        if (RomUtils.isPermissionCheckNeeded() && !onCenterTap()) {
            onHotspotTap();
        } else {
            startSplashFlow();
        }
    }

    /**
     * 相关权限是否已经可以了
     *
     * @return true : 都可以了
     */
    private boolean onCenterTap(){
        // True only when both permissions are granted; a single missing one sends initData down
        // the request path.
        return HiPermission.checkPermission(appContext, "android.permission.READ_PHONE_STATE") &&
                HiPermission.checkPermission(appContext, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private void onHotspotTap() {
        // onFinish starts the flow. onClose shows a refusal toast and finishes after two seconds,
        // so the app cannot go on without these permissions.
        HiPermission.create(appContext).checkMutiPermission(new PermissionCallback() {
            @Override
            public void onFinish() {
                 startSplashFlow();
            }

            @Override
            public void onClose() {
                ToastUtil.showIconToast(2, "权限被拒绝，无法开启应用！");
                // The Runnable is dispatched directly, not through handleMessage, so this closes
                // the screen without routing onward.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000);
            }
        });
    }

    private void startSplashFlow() {
        // Cache directories are prepared before either branch below uses cache paths.
        CachePaths.initDirs();

        adShowing = true;
        // An ad shows only when LAST_ACCESS_DATE is stored and ads are not closed. With no stored
        // date, the book refactor cache is deleted instead.
        if (!TextUtils.isEmpty(SettingsPrefs.getInstance().getString("LAST_ACCESS_DATE")) &&
                !AdStatistics.isAdClosed()) {
            AdLogger.init(GlobalApp.getInstance());
            splashAdView = BYSplashADView.createSplashAd(this, new AdPlanListener() {
                @Override
                public void onPlanReady(AdPlan adPlan) {
                    AppLog.logInfo("UUID", "onAdLoaded .... adData:" + adPlan.toString());
                    // A loaded ad takes over the timing, so the five-second timeout is cancelled.
                    handler.removeCallbacksAndMessages(null);
                }

                @Override
                public void onPlanFailed() {
                    handler.removeCallbacksAndMessages(null);
                    // On failure the flow continues at once instead of waiting for the timeout.
                    onCatalogPending();
                }

                @Override
                public void onNoPlan() {
                    // If onResume already ran, paused is true and the flow continues now.
                    // Otherwise the flag is set, and the next onResume, seeing paused and
                    // adShowing, continues it.
                    if (SplashActivity.this.paused) {
                        handler.removeCallbacksAndMessages(null);
                        onCatalogPending();
                    } else {
                        handler.removeCallbacksAndMessages(null);
                        SplashActivity.this.paused = true;
                    }
                }
            });
            mAdContainer.addView(splashAdView);
            splashAdView.resumeAd();
        } else {
            FileHelper.deleteRecursive(new File(CachePaths.getBookRefactorCacheDir()));
        }

        // Fallback: unless an ad callback cancels it, message 1001 reaches onCatalogPending after
        // 5000 ms.
        handler.sendEmptyMessageDelayed(1001, 5000);

        if (!getIntent().getBooleanExtra("hot_launch", false)) {

            initThirdPartySdks();

            // When the forced-login setting is on, the stored user is logged out before the guest
            // check below.
            boolean forceLoginFlag = SettingsPrefs.getInstance().isForceLogin();
            if (forceLoginFlag) {
                GlobalApp.getUserInfo().logout();
            }
            GlobalApp.getUserInfo();
            //首次登录，自动请求登录
            AppLog.logInfo("UUID", "之前是否已经登陆: " + !UserAccount.isGuest() + ", isForceLoginFlag: " + forceLoginFlag);
            // Guests get an automatic login. Signed-in users instead refresh their profile, sync
            // the bookshelf and update their push registration, alias and tags.
            if (UserAccount.isGuest()) {
                GlobalApp.getUserInfo().login(true);
            } else {
                UserAccount.refreshUserInfo();
                BookShelfManager.syncBookShelf();
                JPushReceiver.reportRegistrationId();
                JPushReceiver.bindUserAlias();
                JPushReceiver.updateTags();
            }

            RewardTimer.scheduleExpiryCheck();

            p.b(30);
        }
    }

    private void initThirdPartySdks() {
        final int buildVersion = SettingsPrefs.getInstance().getInt("ver_code");
        // Runs when the stored code differs from the build's code. For example, a stored 144
        // against 145 clears the cache prefs and stores 145, so the next launch matches and skips
        // this.
        if (buildVersion != AppConfig.versionCode) {
            CacheFilePrefs.getInstance().clearCache();
            SettingsPrefs.getInstance().putInt3("ver_code", AppConfig.versionCode);
        }

        // Umeng does not catch uncaught exceptions; initStatistics turns on the stat SDK's
        // automatic exception capture and crash reporter instead.
        MobclickAgent.setCatchUncaughtExceptions(false);
        MobclickAgent.setScenarioType(GlobalApp.getAppContext(), MobclickAgent.EScenarioType.E_UM_NORMAL);
        // umeng log
        UMConfigure.setLogEnabled(false);
        UMConfigure.setEncryptEnabled(true);
        UMConfigure.init(appContext, AppInfo.getUmengAppKey(), AppInfo.getChannel(), UMConfigure.DEVICE_TYPE_PHONE, null);
        // Share setup is wrapped so that a failure is only logged, and push and statistics setup
        // still run.
        try {
            UMShareAPI.get(GlobalApp.getAppContext());
            Config.DEBUG = false;
            PlatformConfig.setWeixin("", "");
            UMShareConfig config = new UMShareConfig();
            config.isNeedAuthOnGetUserInfo(true);
            UMShareAPI.get(GlobalApp.getAppContext()).setShareConfig(config);
        } catch (Exception e) {
            AppLog.logError(e.getMessage());
        }

        JPushInterface.setDebugMode(false);
        JPushInterface.init(GlobalApp.getAppContext());

        initStatistics();

        com.baidu.mobads.b_2.a(true);
    }

    private void initStatistics() {
        StatConfig.setInstallChannel(AppInfo.getChannel());
        // Up to 20 events are buffered in memory, the database is flushed every 30000 ms, and
        // reports go out every 10 minutes.
        StatConfig.setNumEventsCachedInMemory(20);
        StatConfig.setFlushDBSpaceMS(30000);
        StatConfig.setDebugEnable(false);
        StatConfig.setAutoExceptionCaught(true);
        StatConfig.setStatSendStrategy(StatReportStrategy.PERIOD);
        StatConfig.setSendPeriodMinutes(10);
        StatConfig.setEnableSmartReporting(true);

        StatCrashReporter statCrashReporter = StatCrashReporter.getStatCrashReporter(GlobalApp.getAppContext());
        statCrashReporter.setEnableInstantReporting(true);
        statCrashReporter.setJavaCrashHandlerStatus(true);
        statCrashReporter.setJniNativeCrashStatus(true);

        StatService.setContext(GlobalApp.getAppContext());
        StatService.registerActivityLifecycleCallbacks(GlobalApp.getInstance());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed once the splash flow has started, so the user cannot leave during the
        // ad or before routing.
        if (adShowing && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (splashAdView != null) {
            splashAdView.resumeAd();
            if (firstResume) {
                firstResume = false;
                splashAdView.showAd();
            }
        }

        // Coming back after a stop while the flow runs moves on to the next screen. A pause
        // without a stop leaves paused false, so nothing happens.
        if (paused && adShowing) {
            onCatalogPending();
        }
        paused = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (splashAdView != null) {
            splashAdView.pauseAd();
        }
        // Cleared so that a pause and resume without onStop does not count as a return.
        paused = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        // Removes the pending timeout or delayed finish so neither runs on a destroyed activity.
        // The ad view is detached before destroyAd is called.
        handler.removeCallbacksAndMessages(null);
        if (splashAdView != null) {
            mAdContainer.removeView(splashAdView);
            splashAdView.destroyAd();
        }
        splashAdView = null;
        super.onDestroy();
    }
}
