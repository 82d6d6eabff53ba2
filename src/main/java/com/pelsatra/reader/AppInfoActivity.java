/*
 * A hidden diagnostics screen that shows build and channel details and lets the user flip several
 * process-wide static flags, clear caches, delete the log file, copy the cache database to
 * external storage, and start or end a VIP period. getLayoutId supplies the layout, initView sets
 * up the title bar, and initData fills every label from the current static state of GlobalApp and
 * AppLog and hides five controls. The toggle handlers flip one flag and then rewrite their own
 * label from that same flag, so label and state stay in step. The log and database jobs run inside
 * an Observable built by ApiClient.toObservable, and the Boolean it emits becomes a success or
 * failure toast.
 */
package com.pelsatra.reader;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.fenbetec.ad.AdManager;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.BaseActivity;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.common.rx.BaseObserver;
import com.pelsatra.reader.database.CacheDatabase;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.util.AppInfo;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.CacheFilePrefs;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.SettingsPrefs;
import com.pelsatra.reader.util.ToastUtil;
import com.tencent.stat.StatConfig;
import com.umeng.commonsdk.utils.UMUtils;

import java.io.File;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class AppInfoActivity extends BaseActivity {
    @BindView(R.id.app_name)
    TextView mAppName;
    @BindView(R.id.version_info)
    TextView mVersion;
    @BindView(R.id.btn_debug)
    TextView mDebug;
    @BindView(R.id.logFile)
    TextView mLogFile;
    @BindView(R.id.logable)
    TextView mLogable;
    @BindView(R.id.AdDataPoint)
    TextView mAdDataPoint;
    @BindView(R.id.AdDataRenderPoint)
    TextView mAdDataRenderPoint;
    @BindView(R.id.code_vertify)
    TextView txtCodeVertify;

    @Override
    public int getLayoutId() {
        return R.layout.activity_info;
    }

    /**
     * Builds the intent that opens this screen. FLAG_ACTIVITY_NEW_TASK lets a non-activity Context
     * start it, and FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing instance in
     * the task instead of stacking another copy on top.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, AppInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void initView() {
        setLoading(false, false);
        mAppName.setText("你太优秀了，我藏的这么好都被你找发现了。！");
        mTitleBar.setMiddleText("彩蛋");
        mTitleBar.getRightImageView().setVisibility(View.GONE);
        // The left title-bar icon behaves like the system back action.
        mTitleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void initData() {
        String sb = String.format(Locale.CHINA,
                "app_code:%d\u2000\u2000\u2000apiVersion:%s\nverName:%s\u2000\u2000\u2000verCode:%d\num-channel:%s\u2000\u2000\u2000mta-channel:%s\nsvnCode:%d",
                17, "v1.0", "1.4.5", 145,
                UMUtils.getChannel(appContext),
                StatConfig.getInstallChannel(appContext),
                AppInfo.getSvnCode()) + " test-server:0 广告日志开关:false";

        mVersion.setText(sb);
        // Each status label reads the same static flag that its click handler flips, so reopening
        // the screen shows whatever state the process holds at that moment.
        mDebug.setText(GlobalApp.sInitialized ? "日志开关：开" : "日志开关：关");
        // The path shown is a fixed string. Only whether it appears, rather than the failure text,
        // depends on AppLog returning a log file.
        if (AppLog.getLogFile() != null) {
            mLogFile.setText("内部存储/Squirrel/17.txt");
        } else {
            mLogFile.setText("日志文件创建失败！");
        }
        mLogable.setText(AppLog.isFileLogEnabled() ? "Log缓存已开启" : "Log缓存已关闭");
        mAdDataPoint.setText(GlobalApp.sDebugEnabled ? "广告埋点：开" : "广告埋点：关");
        mAdDataRenderPoint.setText(GlobalApp.sPrivacyAccepted ? "广告渲染日志：开" : "广告渲染日志：关");
        // These five views are set GONE, so their bound click handlers cannot fire from this
        // screen while the views stay hidden.
        findViewById(R.id.openVip).setVisibility(View.GONE);
        findViewById(R.id.closeVip).setVisibility(View.GONE);
        findViewById(R.id.btn_debug).setVisibility(View.GONE);
        findViewById(R.id.AdDataPoint).setVisibility(View.GONE);
        findViewById(R.id.exportDB).setVisibility(View.GONE);
        txtCodeVertify.setText("CODE_ID:-免费小说-1.4.5-多渠道-refs/tags/v1.4.5-r3-09416fe340c68ef219cf9e5f2ba4f022c5dc40a7-#99");
    }

    @OnClick(R.id.btn_debug)
    public void btn_debug() {
        // Flips the static GlobalApp.sInitialized flag. Nothing here saves it, so the value lasts
        // only as long as the process.
        GlobalApp.sInitialized = !GlobalApp.sInitialized;
        mDebug.setText(GlobalApp.sInitialized ? "日志开关：开" : "日志开关：关");
    }

    @OnClick(R.id.btn_clear_last_visit_date)
    public void btn_clear_last_visit_date() {
        // Removes the LAST_ACCESS_DATE key from SettingsPrefs. No label changes, so the screen
        // gives no visible feedback.
        SettingsPrefs.getInstance().remove2("LAST_ACCESS_DATE");
    }

    @OnClick(R.id.btn_clear_rec_cache)
    public void btn_clear_rec_cache() {
        CacheFilePrefs.getInstance().clearCache();
    }

    @OnClick(R.id.btn_clear_ad_cache)
    public void btn_clear_ad_cache() {
        AdManager.clearAdCache();
    }

    @OnClick(R.id.openVip)
    public void openVip() {
        UserAccount userInfo = GlobalApp.getUserInfo();
        // Puts the expiry 30 days ahead, counted in seconds: 24 * 60 * 60 * 30 = 2,592,000, so a
        // current time of 1,000,000 becomes 3,592,000. This changes the UserAccount object
        // returned by GlobalApp.getUserInfo and throws if that call returns null.
        userInfo.vipEnd = DateUtil.currentTimeSeconds() + 24 * 60 * 60 * 30;
        // broadcast the VIP state change
        Message msg = Message.obtain();
        // The what code is the only payload. closeVip posts a different code, so subscribers on
        // the default EventBus must tell the two apart by this value.
        msg.what = 2147483634;
        org.greenrobot.eventbus.EventBus.getDefault().post(msg);
        ToastUtil.showIconToast(1, "到期时间：" + DateUtil.formatDateTime(userInfo.vipEnd, "yyyy-MM-dd HH:mm:ss"));
    }

    @OnClick(R.id.closeVip)
    public void closeVip() {
        UserAccount userInfo = GlobalApp.getUserInfo();
        // Setting the expiry to the current second makes it equal to now rather than 30 days
        // ahead.
        userInfo.vipEnd = DateUtil.currentTimeSeconds();

        // broadcast the VIP state change
        Message msg = Message.obtain();
        msg.what = 2147483633;
        org.greenrobot.eventbus.EventBus.getDefault().post(msg);

        ToastUtil.showIconToast(1, "会员已到期");
    }

    @OnClick(R.id.logable)
    public void logable() {
        // Toggles first and then reads the state back, so the label shows the result rather than
        // assuming the flip worked.
        AppLog.toggleFileLog();
        mLogable.setText(AppLog.isFileLogEnabled() ? "Log缓存已开启" : "Log缓存已关闭");
    }

    @OnClick(R.id.clearlog)
    public void clearlog() {
        // Emits the Boolean returned by AppLog.deleteLogFile as a single value and turns it into a
        // success or failure toast.
        ApiClient.toObservable(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                e.onNext(AppLog.deleteLogFile());
            }
        }).subscribe(new BaseObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                showClearResult(aBoolean);
            }

            public void showClearResult(Boolean aBoolean) {
                ToastUtil.showToast(aBoolean ? "删除成功" : "删除失败");
            }
        });
    }

    @OnClick(R.id.exportDB)
    public void exportDB() {
        // The name and both paths are resolved on the calling thread before the Observable is
        // built, and then captured as finals for use inside subscribe.
        final String databaseName = CacheDatabase.getInstance().getDatabaseName();
        final File dbFile = getDatabasePath(databaseName);
        final File exportFile = getExportFile(databaseName);
        ApiClient.toObservable(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                // A null export file, which getExportFile returns when external storage is
                // unmounted or unwritable, is reported as failure without attempting a copy.
                if (dbFile == null || exportFile == null) {
                    e.onNext(false);
                } else {
                    // Copies the database file to Squirrel/<database name> under the external
                    // storage root.
                    FileUtils.copyFile(dbFile, exportFile);
                    // true is emitted only after copyFile returns without throwing.
                    e.onNext(true);
                }
            }
        }).subscribe(new BaseObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                showExportResult(aBoolean);
            }

            public void showExportResult(Boolean aBoolean) {
                ToastUtil.showToast(aBoolean ? "导出成功" : "导出失败失败");
            }
        });
    }

    /**
     * Returns <external storage root>/Squirrel/<fileName> only when the state is MEDIA_MOUNTED and
     * the root is writable, and null otherwise. For example, cache.db gives
     * <root>/Squirrel/cache.db. The path is only built here and not created.
     */
    private File getExportFile(String fileName) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            File file = Environment.getExternalStorageDirectory();
            if (null != file && file.canWrite()) {
                return FileUtils.getFile(file, new String[]{"Squirrel", fileName});
            }
        }
        return null;
    }

    @OnClick(R.id.AdDataPoint)
    public void AdDataPoint() {
        // Flips GlobalApp.sDebugEnabled, the same flag initData reads for this label.
        GlobalApp.sDebugEnabled = !GlobalApp.sDebugEnabled;
        mAdDataPoint.setText(GlobalApp.sDebugEnabled ? "广告埋点：开" : "广告埋点：关");
    }

    @OnClick(R.id.AdDataRenderPoint)
    public void AdDataRenderPoint() {
        // Flips GlobalApp.sPrivacyAccepted, which drives the ad render log label.
        GlobalApp.sPrivacyAccepted = !GlobalApp.sPrivacyAccepted;
        mAdDataRenderPoint.setText(GlobalApp.sPrivacyAccepted ? "广告渲染日志：开" : "广告渲染日志：关");
    }

    @OnClick(R.id.exportADCache)
    public void exportADCache() {
        // Runs clearAdData and nothing else.
        clearAdData();
    }

    /**
     * Static, so it needs no instance. It resets the ad statistics first and then flushes the ad
     * logs, both through AdManager.
     */
    public static void clearAdData() {
        AdManager.resetAdStats();
        AdManager.flushAdLogs();
    }

}
