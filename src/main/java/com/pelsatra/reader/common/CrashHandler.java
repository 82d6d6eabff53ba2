/*
 * Records uncaught exceptions to log files and, for crashes on the main thread, ends the process.
 * init stores the Context, creates a "crash" folder under the cache directory and installs the
 * single instance as the default handler for all threads, keeping the previous one. It must run
 * before any crash so that context and crashDir are set. On a crash, handleCrash fills the shared
 * deviceInfo map with the package version and Build fields, then writes them and the stack trace
 * to a timestamped file.
 */
package com.pelsatra.reader.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import com.fenbetec.ad.AdLogger;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.StorageDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,有该类来接管程序,并记录错误报告<br>
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    // CrashHandler实例
    private static CrashHandler instance;
    // 程序的Context对象
    private Context context;
    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler defaultHandler;
    // 用来存储设备信息和异常信息
    private Map<String, String> deviceInfo = new HashMap<String, String>();
    // 用于格式化日期,作为日志文件名的一部分
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
    //存储路径
    private File crashDir;

    /** 保证只有一个CrashHandler实例 */
    private CrashHandler() {
    }

    /** 获取CrashHandler实例 ,单例模式 */
    public static CrashHandler getInstance() {
        // Double-checked creation: the outer test skips locking once the instance exists, and the
        // inner test stops two threads that both passed the outer one from each creating an
        // instance.
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    /** 初始化
     *
     * 注册Context对象, 获取系统默认的UncaughtException处理器,设置该CrashHandler为程序的默认处理器
     */
    public void init(Context ctx) {
        context = ctx;
        File cacheDir = StorageDirs.getCacheDirectory();
        crashDir = new File(cacheDir, "crash");
        if (!crashDir.exists()) {
            crashDir.mkdirs();
        }
        // The previous default is saved before it is replaced. Calling init a second time would
        // save this handler itself as the previous one.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 当UncaughtException发生时会转入该重写的方法来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            AppLog.logInfo("广告曝光", "crash:" + thread.getName());
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // handleCrash returns false only for a null throwable, so for any real exception the else
        // branch runs and the saved handler is not called.
        if (!handleCrash(ex) && defaultHandler != null) {
            //如果用户没有处理则让系统默认的异常处理器来处理
            defaultHandler.uncaughtException(thread, ex);
        } else {
            // Ad logging state is reset and released on every handled crash, whichever thread
            // failed.
            AdLogger.getInstance(GlobalApp.getAppContext()).updateTime(0L);
            AdLogger.release();
            Thread mainThread = Looper.getMainLooper().getThread();
            // Only a main-thread crash reports to analytics and ends the process. For any other
            // thread the method returns after the steps above, and the process keeps running.
            if (thread == mainThread) {
                //友盟统计异常
                try {
                    com.umeng.analytics.MobclickAgent.reportError(GlobalApp.getAppContext(), ex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Gives the error report one second before the process is killed.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    AppLog.logInfo("error : " + e.getMessage());
                }

                //退出程序
                try {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    com.umeng.analytics.MobclickAgent.onKillProcess(GlobalApp.getAppContext());
                    System.exit(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** 自定义错误处理,收集错误信息并保存日志文件.
     *
     * @return true：如果处理了该异常信息;否则返回false.
     */
    private boolean handleCrash(Throwable ex) {
        // A null throwable is left for the previous handler.
        if (ex == null) {
            return false;
        }
        //收集设备参数信息
        collectDeviceInfo(context);
        //保存日志文件
        writeCrashLog(ex);
        return true;
    }

    /** 收集设备参数信息 */
    private void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // Stores versionName (the text "null" when unset) and versionCode as strings. A failed
            // lookup is only logged, and device fields are still collected.
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logInfo("an error occured when collect package info" + e.getMessage());
        }
        // Each static field of Build is read by reflection. A field whose value is null throws on
        // toString and is skipped by its own catch, so the other fields are still recorded. Keys
        // repeat across crashes and overwrite earlier values in the shared map.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get(null).toString());
                AppLog.logInfo(field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                AppLog.logInfo("an error occured when collect crash info" + e.getMessage());
            }
        }
    }

    /** 保存错误信息到文件中 */
    private void writeCrashLog(Throwable ex) {
        // Writes key=value lines from deviceInfo in HashMap iteration order, then the stack trace.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key);
            sb.append("=");
            sb.append(value);
            sb.append("\n");
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        // 循环着把所有的异常信息写入writer中
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        sb.append(result);
        try {
            long timestamp = System.currentTimeMillis();
            String time = dateFormat.format(new Date());
            // The name combines the formatted local time with the millisecond count, which keeps
            // apart files written within the same second.
            String fileName = "crash-" + time + "-" + timestamp + ".log";
            FileOutputStream fos = new FileOutputStream(new File(crashDir, fileName));
            // The bytes use the platform default charset; a write failure is only logged.
            fos.write(sb.toString().getBytes());
            fos.close();
        } catch (Exception e) {
            // 保存日志文件时出错
            AppLog.logInfo("an error occured while writing file..." + e.getMessage());
        }
    }
}
