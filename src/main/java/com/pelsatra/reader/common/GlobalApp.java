/*
 * Application subclass that starts shared singletons and SDKs in onCreate, some of them only in
 * the main process, and serves two lazily built HTTP clients. Activity lifecycle callbacks count
 * started activities. The count reaching 1 marks foreground entry and reaching 0 marks background
 * entry, each with a timestamp in seconds. Those timestamps drive a bookshelf reload, an open-app
 * log and a usage-time report. Screen-off stops and onTrimMemory set flags that the next
 * onActivityResumed turns into STATE_ACTIVE, and shouldShowSplash then decides whether the splash
 * screen opens. Event-bus messages start shelf sync, the weekly reset and shelf saving.
 */
package com.pelsatra.reader.common;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.webkit.WebView;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.check.ox.sdk.LionSDK;
import com.fenbetec.ad.AdLogger;
import com.pelsatra.reader.R;
import com.pelsatra.reader.SplashActivity;
import com.pelsatra.reader.WeekReadTracker;
import com.pelsatra.reader.api.ReportHelper;
import com.pelsatra.reader.bookshelf.BookShelfManager;
import com.pelsatra.reader.catalog.EventSubscriber;
import com.pelsatra.reader.core.CoreModule;
import com.pelsatra.reader.database.CacheDatabase;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.jpush.JPushReceiver;
import com.pelsatra.reader.log.LogItem;
import com.pelsatra.reader.log.StaticsLogService;
import com.pelsatra.reader.read.ReadActivity;
import com.pelsatra.reader.util.AppInfo;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.AppUtil;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.HuaweiCompat;
import com.pelsatra.reader.util.ListUtil;
import com.pelsatra.reader.util.SettingsPrefs;
import com.pelsatra.reader.util.UtdidManager;
import com.pelsatra.reader.view.lifecycle.SimpleActivityLifecycleCallbacks;
import com.tencent.stat.StatService;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 封装常用的全局参数
 */
public class GlobalApp extends MultiDexApplication implements MessageCodes, PrefKeys {

    public static boolean sDebugEnabled = true;
    public static final int STATE_NONE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_BACKGROUND = 2;
    /**
     * Written by onActivityStopped, onActivityResumed and onTrimMemory; shouldShowSplash returns
     * true only in STATE_ACTIVE.
     */
    private static int sBackgroundState;

    /**
     * Set at the start of onCreate; getInstance returns null before that, and getAppContext then
     * throws.
     */
    private static GlobalApp sInstance;
    public static boolean sInitialized;
    private static boolean sInForeground;
    private static OkHttpClient sHttpClient;
    private static OkHttpClient sLongWriteHttpClient;
    private static SharedPreferences sUserPrefs;
    private static SharedPreferences sPrefs;
    private static UserAccount sUserEntity;
    /**
     * Seconds; set only on a screen-off stop or a trim, so ordinary backgrounding does not move
     * it.
     */
    private static long sLastBackgroundTime;
    /**
     * Seconds; set only when a resume follows a trim or screen-off stop, so shouldShowSplash
     * compares it with sLastBackgroundTime.
     */
    private static long sLastForegroundTime;
    public static boolean sPrivacyAccepted;

    /**
     * Seconds from DateUtil.currentTimeSeconds; 0 means not yet recorded, and reportUsageTime and
     * the reload check treat 0 as missing.
     */
    private int mForegroundStartTime;
    private int mBackgroundStartTime;
    /**
     * Started-but-not-stopped activities; the transitions 0→1 and 1→0 mark foreground and
     * background.
     */
    private int mActivityCount;
    /**
     * Set by onTrimMemory and cleared by the first resume after it, so only one resume per trim is
     * treated as a return.
     */
    private boolean mWasTrimmed;
    /**
     * Set by a stop with the screen off and cleared on the next resume, like mWasTrimmed.
     */
    private boolean mPendingForeground;

    /**
     * True from a ReadActivity's creation to its destruction; the weekly reset event is skipped
     * while it is set.
     */
    private boolean mReadingActive;

    public static void ignore(Object o) {
    }

    /**
     * 返回应用是否处于前台
     *
     * @return true = 前台，false = 后台
     */
    public static boolean isInForeground() {
        return sInForeground;
    }

    /**
     * 返回自身实例
     *
     * @return 自身实例
     */
    public static GlobalApp getInstance() {
        return sInstance;
    }

    /**
     * 获得ApplicationContext
     * @return 全局的Context
     */
    public static Context getAppContext() {
        // Needs sInstance, so it is only usable after onCreate has started.
        return getInstance().getApplicationContext();
    }

    /**
     * 获得HTTP链接客户端参数
     *
     * @return OkHttp实例
     */
    public static OkHttpClient getHttpClient() {
        // Double-checked locking builds one shared client on first use, with one-minute connect,
        // read and write timeouts.
        if (null == sHttpClient) {
            synchronized (GlobalApp.class) {
                if (null == sHttpClient) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        builder.connectTimeout(1, TimeUnit.MINUTES);
                        builder.readTimeout(1, TimeUnit.MINUTES);
                        builder.writeTimeout(1, TimeUnit.MINUTES);
                    }
                    sHttpClient = builder.build();
                }
            }
        }
        return sHttpClient;
    }

    /**
     * 获得长写入 HTTP链接客户端参数
     *
     * @return OkHttp实例
     */
    public static OkHttpClient getLongWriteHttpClient() {
        // Built the same way as getHttpClient and differs only in its two-minute write timeout.
        if (null == sLongWriteHttpClient) {
            synchronized (GlobalApp.class) {
                if (null == sLongWriteHttpClient) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        builder.connectTimeout(1, TimeUnit.MINUTES);
                        builder.readTimeout(1, TimeUnit.MINUTES);
                        builder.writeTimeout(2, TimeUnit.MINUTES);
                    }
                    sLongWriteHttpClient = builder.build();
                }
            }
        }
        return sLongWriteHttpClient;
    }

    /**
     * 获得用户信息
     *
     * @return 用户信息实例
     */
    public static UserAccount getUserInfo() {
        return UserAccount.getInstance();
    }


    /**
     * 获得数据管理类
     *
     * @return 数据管理实例
     */
    public CacheDatabase getDataManager() {
        return CacheDatabase.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.logInfo("--------------------------------");
        AppLog.logInfo("|      application create      |");
        AppLog.logInfo("--------------------------------");
        // Must be set before getAppContext is called just below.
        sInstance = this;

        AppEnvironment.getInstance().init(getAppContext());
        CoreModule.init();
        BookShelfManager.init();

        // Android 9 起不同进程不能共用同一个 WebView 数据目录
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !ListUtil.isMainProcess(this)) {
            // setDataDirectorySuffix throws if WebView has already been used in this process;
            // catching the exception lets startup continue.
            try {
                WebView.setDataDirectorySuffix(ListUtil.getProcessName(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AppUtil.init(this);

        //初始化事件总线
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

        //更新统计SDK
        com.a.a.a_2.a(this, AppInfo.getChannel(), UserAccount.getInstance().uid + "");

        //仅在主进程初始化运行
        if (ListUtil.isMainProcess(this)) {
            //设备ID与事件订阅：日志服务和登录都等待设备ID就绪
            UtdidManager.init(this);
            // Runs after UtdidManager.init, as the comment above requires.
            EventSubscriber.init();
            //初始化日志服务
            StaticsLogService.getInstance().init();

            //初始化穿山甲SDK
            String appId = "0";
            if (!TextUtils.isEmpty(appId)) {
                TTAdSdk.init(this, new TTAdConfig.Builder()
                    .appId(appId)
                    .useTextureView(false) //使用TextureView控件播放视频,默认为SurfaceView,当有SurfaceView冲突的场景，可以使用TextureView
                    .appName(getResources().getString(R.string.app_name))
                    .titleBarTheme(1)
                    .allowShowNotify(true) //是否允许sdk展示通知栏提示
                    .allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
                    .debug(false)//测试阶段打开，可以通过日志排查问题，上线时去除该调用
                    .directDownloadNetworkType(4, 5, 3) //允许直接下载的网络状态集合
                    .supportMultiProcess(true)//是否支持多进程，true支持
                    .build());
            }

            //Ad SDK +
            LionSDK.init(getAppContext());
            AppLog.logInfo("UUID", "AdManager init. in main progress..");
            AdLogger.init(getInstance());
        }

        //内存量过低的回调
        registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {

            }
            @Override
            public void onLowMemory() {
                // Only Glide's memory cache is cleared; its disk cache is kept.
                com.bumptech.glide.Glide.get(getAppContext()).clearMemory();
            }
        });

        //前台状态维护回调
        registerActivityLifecycleCallbacks(new SimpleActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                mActivityCount++;
                // Only the first started activity counts as entering the foreground; moving
                // between activities keeps the count at 1 or more.
                if (mActivityCount == 1) {
                    //进入前台
                    AppLog.logInfo("--------------------------------");
                    AppLog.logInfo("|          foreground          |");
                    AppLog.logInfo("--------------------------------");
                    sInForeground = true;

                    //加载当前时间
                    mForegroundStartTime = DateUtil.currentTimeSeconds();

                    com.fenbetec.ad.AdLogger.onVisible();

                    //在后台停留10分钟以上后回到前台时刷新书架
                    if (mBackgroundStartTime != 0
                            && (mForegroundStartTime - mBackgroundStartTime)
                            >= 60 * 10) {
                        // Reloads when the app was away at least 600 s: background at 1000 and
                        // foreground at 1700 gives 700, which triggers it. A zero background time,
                        // before the first exit, skips this.
                        BookShelfManager.reloadIfStale();
                    }

                    //检查应用的阅读数据记录，清空跨周数据
                    WeekReadTracker.resetWeekReadTimesIfChanged();

                    //距离上次进入后台超过 30 秒时记录打开应用
                    if (DateUtil.currentTimeSeconds() - sLastBackgroundTime > 30) {
                        // sLastBackgroundTime stays 0 until a screen-off stop or trim, so on a
                        // fresh start the difference is the full clock value and the open is
                        // logged.
                        StaticsLogService.record(LogItem.onOpenApp());
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mActivityCount--;
                // Only the last stopped activity counts as entering the background.
                if (mActivityCount == 0) {
                    //后台
                    AppLog.logInfo("--------------------------------");
                    AppLog.logInfo("|          background          |");
                    AppLog.logInfo("--------------------------------");
                    sInForeground = false;
                    //记录进入后台的时间
                    mBackgroundStartTime = DateUtil.currentTimeSeconds();

                    com.fenbetec.ad.AdLogger.onHidden();
                    StatService.flushDataToDB(getAppContext());
                    // Must follow the timestamp update above, since reportUsageTime needs both
                    // start times.
                    reportUsageTime();
                }

                //屏幕灭屏：Screen off (Stopped)
                if (!ListUtil.isScreenOn(activity)) {
                    // Checked on every stop, not just the last one: a stop with the screen on
                    // resets the state to STATE_NONE.
                    sBackgroundState = STATE_BACKGROUND;
                    sLastBackgroundTime = DateUtil.currentTimeSeconds();
                    mPendingForeground = true;
                    // Stops of the splash screen itself are not reported to the ad logger as
                    // backgrounding.
                    if (!(activity instanceof SplashActivity)) {
                        AdLogger.onAppBackground(GlobalApp.getInstance());
                    }
                } else {
                    sBackgroundState = STATE_NONE;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof ReadActivity) {
                    AppLog.logInfo("--------------------------------");
                    AppLog.logInfo("|          read start          |");
                    AppLog.logInfo("--------------------------------");
                    // ReadActivity is tracked by creation and destruction, not by start and stop,
                    // so reading counts as active even while that screen is stopped.
                    mReadingActive = true;
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity instanceof ReadActivity) {
                    AppLog.logInfo("--------------------------------");
                    AppLog.logInfo("|           read end           |");
                    AppLog.logInfo("--------------------------------");
                    mReadingActive = false;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                //从后台或灭屏状态恢复
                if (mWasTrimmed || mPendingForeground) {
                    // Clearing both flags means only the first resume after a trim or screen-off
                    // counts as a return.
                    mWasTrimmed = false;
                    mPendingForeground = false;
                    sBackgroundState = STATE_ACTIVE;
                    sLastForegroundTime = DateUtil.currentTimeSeconds();
                    // Screen off at 1000 and resumed at 1200 gives 200 < 300, so no splash;
                    // resumed at 1400 gives 400 ≥ 300, and a non-splash activity opens it.
                    if (shouldShowSplash() && !(activity instanceof SplashActivity)) {
                        startActivity(SplashActivity.createIntent(GlobalApp.this));
                    }
                } else {
                    // Any ordinary resume resets the state, so shouldShowSplash stays false until
                    // the next trim or screen-off.
                    sBackgroundState = STATE_NONE;
                }
            }
        });

        // 华为机型的兼容处理
        if (Build.MANUFACTURER != null && Build.MANUFACTURER.contains("HUAWEI")) {
            // Applies a device-specific fix when Build.MANUFACTURER contains the given text.
            HuaweiCompat.applyFix(getBaseContext());
        }
    }

    /**
     * Adds the finished foreground session to a per-day total and reports it. It returns early
     * when either time is 0 or the background time comes first. For example, foreground 1000 and
     * background 1300 give 300; if the stored PREF_EXT_DATE equals today's yyyyMMdd and
     * PREF_EXT_TIME holds 500, it reports 800.
     */
    private void reportUsageTime() {
        if (mForegroundStartTime == 0 || mBackgroundStartTime == 0
                || mBackgroundStartTime < mForegroundStartTime) {
            return;
        }
        String day = DateUtil.formatCurrentTime("yyyyMMdd");
        int increase = mBackgroundStartTime - mForegroundStartTime;
        String oldDay = SettingsPrefs.getInstance().getString(PREF_EXT_DATE);
        int oldTime = SettingsPrefs.getInstance().getInt(PREF_EXT_TIME);
        // A stored total from a different day is ignored, so the count restarts each day.
        if (day.equals(oldDay)) {
            increase += oldTime;
        }
        ReportHelper.reportReadTime(day, increase);
    }

    @org.greenrobot.eventbus.Subscribe
    public void onEventBus(Message msg) {
        // Received because onCreate registers this object on the default EventBus; each message
        // code selects one branch, and other codes are ignored.
        if (msg.what == MSG_BOOKSHELF_SYNC) {
            BookShelfManager.syncAll();
            JPushReceiver.reportRegistrationId();
            JPushReceiver.bindUserAlias();
            JPushReceiver.updateTags();
        } else if (msg.what == MSG_CODE_2147483629) {
            // The weekly reset does not run while a ReadActivity exists.
            if (!mReadingActive) {
                WeekReadTracker.resetWeekReadTimesOnMonday();
            }
        } else if (msg.what == MSG_CODE_2147483628) {
            BookShelfManager.saveAll();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex in attachBaseContext makes secondary dex classes loadable before
        // onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Called on every trim level; any exception is printed so the trim handling below still
        // runs.
        try {
            AdLogger.onHidden();
        }catch (Exception e){
            e.printStackTrace();
        }

        //只对mWasTrimmed进行一次赋值处理
        if (!mWasTrimmed) {
            // UI_HIDDEN and BACKGROUND always mark a trim, COMPLETE marks one only with the screen
            // off, and any other level leaves the flag false.
            switch (level) {
                case TRIM_MEMORY_UI_HIDDEN:
                case TRIM_MEMORY_BACKGROUND:
                    mWasTrimmed = true;
                    break;
                default:
                    if (level == TRIM_MEMORY_COMPLETE) {
                        // if the screen is on, the user may still be using the app from other
                        // activities. in that case, don't assume the app was actually trimmed.
                        mWasTrimmed = !ListUtil.isScreenOn(this);
                    }
                    break;
            }
            // A new trim records its time and STATE_BACKGROUND, which makes the next resume a
            // splash candidate.
            if (mWasTrimmed) {
                sLastBackgroundTime = DateUtil.currentTimeSeconds();
                sBackgroundState = STATE_BACKGROUND;
            }else {
                sBackgroundState = STATE_NONE;
            }
        }else {
            // Repeated trims before a resume keep the first sLastBackgroundTime but reset the
            // state to STATE_NONE.
            sBackgroundState = STATE_NONE;
        }
    }

    /**
     * 从后台恢复且距离上次进入后台至少 5 分钟时，需要显示开屏页
     */
    public static boolean shouldShowSplash(){
        // Background at 1000 and foreground at 1300 gives 300 ≥ 300, so true; at 1299 it would be
        // false.
        return sBackgroundState==STATE_ACTIVE && (sLastForegroundTime-sLastBackgroundTime) >= 5*60;
    }
}
