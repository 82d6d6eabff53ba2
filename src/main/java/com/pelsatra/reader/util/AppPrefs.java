/*
 * Keeps app-level state in one private preference file through a lazily created singleton. The
 * values kept are the recommended-book update time, whether built-in books still need importing,
 * the page-flip switch, the last shelf sync time and two device id strings. Each setter writes
 * through the BasePrefs helpers, which commit before returning, and the device id accessors also
 * log the value they read or write.
 */
package com.pelsatra.reader.util;

import com.fenbetec.ad.AdStatistics;

//存储 app 状态
public class AppPrefs extends BasePrefs {

    private final static String PREFS_NAME = "mfzs10AppPrefs";
    private static AppPrefs instance;

    /**
     * Double-checked locking creates the one instance on first call. The constructor opens the
     * preference file, so GlobalApp must already exist by then.
     */
    public static AppPrefs getInstance() {
        if (instance == null) {
            synchronized (AppPrefs.class) {
                if (instance == null) {
                    instance = new AppPrefs();
                }
            }
        }
        return instance;
    }

    private AppPrefs() {
        super(PREFS_NAME);
    }

    /** 阅读推荐书籍的服务器更新时间 */
    public int getReadRecommendUpdateTime() {
        return getIntOrDefault("read_recommend_book_server_update_time", 0);
    }

    public void setReadRecommendUpdateTime(int seconds) {
        putInt2("read_recommend_book_server_update_time", seconds);
    }

    public boolean isNeedImportBuiltinBooks() {
        // Defaults to true, so a fresh install reports that import is still needed until false is
        // stored.
        return getBoolean("need_import_builtin_books", true);
    }

    public void setNeedImportBuiltinBooks(boolean needImport) {
        putBooleanValue("need_import_builtin_books", Boolean.valueOf(needImport));
    }
    
    /** 是否开启翻页 */
    public boolean isFlipVolume() {
        // AdStatistics.isEnabled() gates the stored flag: when it is false this returns false
        // whatever was saved; otherwise an unsaved value counts as true. The key string must stay
        // as written, or stored values would no longer be found.
        return AdStatistics.isEnabled() && getBoolean("is_filp_volume", true);
    }

    public void setFlipVolume(boolean flags) {
        putBooleanValue("is_filp_volume", Boolean.valueOf(flags));
    }

    /** 上次同步书架最新时间戳 */
    public long getShelfSyncTime() {
        return getLongOrDefault("shelf_sync_time", 0);
    }

    public void updateShelfSyncTime() {
        long ts = DateUtil.currentTimeSeconds();
        putLong2("shelf_sync_time", ts);
    }

    public String getOldDeviceId() {
        // An empty string means no id was saved, and UtdidManager treats empty as absent.
        String deviceId = getStringOrDefault("device_id", "");
        AppLog.logInfo("UUID","从SharedPrf读取旧deviceId: " + deviceId);
        return deviceId;
    }

    public void setOldDeviceId(String deviceId) {
        AppLog.logInfo("UUID","从SharedPrf保存旧deviceId  :" + deviceId);
        putString2("device_id", deviceId);
    }


    public String getNewDeviceId() {
        String deviceId = getStringOrDefault("new_device_id", "");
        AppLog.logInfo("UUID","从SharedPrf读取新deviceId: " + deviceId);
        return deviceId;
    }

    public void setNewDeviceId(String deviceId) {
        AppLog.logInfo("UUID","从SharedPrf保存新deviceId: " + deviceId);
        putString2("new_device_id", deviceId);
    }
}
