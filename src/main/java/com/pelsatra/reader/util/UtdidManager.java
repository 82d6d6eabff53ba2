/*
 * Holds two device ids, called old and new, in memory and keeps them in step with two stores:
 * AppPrefs and a JSON file named .app_cfg in the cache directory. init() registers the singleton
 * on the default EventBus and loads both ids from AppPrefs. When a message with what 2147483623
 * arrives, onBus fills each missing id from preferences, then from the file, and otherwise by
 * generating one, writing results back to the stores. When both ids end up non-empty and different
 * from defaultDeviceId, a message with what 2147483624 is posted.
 */
package com.pelsatra.reader.util;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.GlobalApp;
import com.ta.utdid2.device.UTDevice;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class UtdidManager {

    /**
     * Starting value of both ids, which hasValidDeviceId rejects; ids read from the file that
     * equal it are ignored too.
     */
    private static final String defaultDeviceId = "000000-000000";
    private static UtdidManager instance;

    private String oldDeviceId = defaultDeviceId;
    private String newDeviceId = defaultDeviceId;

    /**
     * Must run before the trigger message is posted, since onBus receives events only after
     * initUtdid registers the instance.
     */
    public static void init(Context context) {
        getInstance().initUtdid();
    }

    public static boolean hasValidDeviceId() {
        String old = getOldDeviceId();
        String newId = getNewDeviceId();
        // Both ids must pass. For example, old "ab12" with new "" gives false, as does either id
        // equal to defaultDeviceId.
        return !TextUtils.isEmpty(old) && !defaultDeviceId.equals(old)
                && !TextUtils.isEmpty(newId) && !defaultDeviceId.equals(newId);
    }

    public static String getOldDeviceId() {
        return getInstance().oldDeviceId;
    }

    public static String getNewDeviceId() {
        return getInstance().newDeviceId;
    }

    /**
     * Every static accessor goes through this, so the first call to getOldDeviceId creates the
     * instance even before init.
     */
    private static UtdidManager getInstance() {
        if (instance == null) {
            synchronized (UtdidManager.class) {
                if (instance == null) {
                    instance = new UtdidManager();
                }
            }
        }
        return instance;
    }

    private UtdidManager() {
    }

    private void initUtdid() {
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        // AppPrefs returns "" for a missing key. After a fresh install both fields are therefore
        // empty rather than defaultDeviceId, and hasValidDeviceId stays false until onBus fills
        // them.
        oldDeviceId = AppPrefs.getInstance().getOldDeviceId();
        newDeviceId = AppPrefs.getInstance().getNewDeviceId();
        // This log line dereferences GlobalApp.getUserInfo(), so user info must already be set
        // when init runs.
        AppLog.logInfo("UUID",
                "Utdid 初始化\nuid: " + GlobalApp.getUserInfo().uid + "\n旧deviceId：" + oldDeviceId + "\n新deviceId：" + newDeviceId);

        // 两个deviceId都有效时发送加载完成事件
        if (hasValidDeviceId()) {
            AppLog.logInfo("UUID", "Utdid 初始化成功，deviceId有效");
            // Posts the ready message at once when both stored ids are valid, without waiting for
            // onBus.
            org.greenrobot.eventbus.EventBus.getDefault().post(Message.obtain(null, 2147483624));
        }
    }


    /**
     * Delivered on the main thread. Only what 2147483623 is handled, and any other message is
     * ignored.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onBus(Message msg) {
        switch (msg.what) {
            case 2147483623: {
                Log.e("wyy", "权限获取 UtdidUtil onBus ");
                AppLog.logInfo("UUID", "初始化deviceId  after BUS_EVT_PATH_INITED");

                // 检查内存中是否已有数据
                boolean hasOldInMemory = !TextUtils.isEmpty(oldDeviceId) && !defaultDeviceId.equals(oldDeviceId);
                // Both flags are taken before either id changes, so the logs further down report
                // whether each id was missing from memory at entry.
                boolean hasNewInMemory = !TextUtils.isEmpty(newDeviceId) && !defaultDeviceId.equals(newDeviceId);

                // 处理旧deviceId
                if (hasOldInMemory) {
                    // 内存中有旧deviceId，更新SharedPrf和app_cfg缓存
                    AppPrefs.getInstance().setOldDeviceId(oldDeviceId);
                    cacheDeviceIds(oldDeviceId, newDeviceId);
                    AppLog.logInfo("UUID", "旧deviceId已存在，更新SharedPrf和app_cfg缓存  after BUS_EVT_PATH_INITED");
                } else {
                    // 尝试从SharedPrf获取
                    String cachedOld = AppPrefs.getInstance().getOldDeviceId();
                    // Any non-empty stored value is accepted here, without the defaultDeviceId
                    // check that the file value gets.
                    if (!TextUtils.isEmpty(cachedOld)) {
                        synchronized (this) {
                            oldDeviceId = cachedOld;
                        }
                        // 同时更新app_cfg缓存
                        cacheDeviceIds(oldDeviceId, newDeviceId);
                    } else {
                        // SharedPrf没有，再从app_cfg获取
                        String configOld = readOldDeviceIdFromConfig();
                        // A value taken from the file is copied into AppPrefs, but the file is not
                        // rewritten because it already holds that value.
                        if (!TextUtils.isEmpty(configOld) && !defaultDeviceId.equals(configOld)) {
                            synchronized (this) {
                                oldDeviceId = configOld;
                            }
                            AppLog.logInfo("UUID", "从app_cfg中读取旧deviceId，缓存到SharedPrf中");
                            // 缓存到SharedPrf
                            AppPrefs.getInstance().setOldDeviceId(configOld);
                        } else {
                            // SharedPrf和app_cfg都没有，重新生成
                            String newOld = generateOldDeviceId();
                            // Reached only when memory, preferences and file all lack a usable old
                            // id, and the generated id is stored in both places.
                            synchronized (this) {
                                oldDeviceId = newOld;
                            }
                            AppLog.logInfo("UUID", "app_cfg中无旧deviceId，生成旧deviceId: " + newOld + " 并缓存");
                            AppPrefs.getInstance().setOldDeviceId(newOld);
                            cacheDeviceIds(newOld, newDeviceId);
                        }
                    }
                }

                // 处理新deviceId
                if (hasNewInMemory) {
                    // 内存中有新deviceId，更新SharedPrf和app_cfg缓存
                    AppPrefs.getInstance().setNewDeviceId(newDeviceId);
                    cacheDeviceIds(oldDeviceId, newDeviceId);
                    AppLog.logInfo("UUID", "新deviceId已存在，更新SharedPrf和app_cfg缓存  after BUS_EVT_PATH_INITED");
                } else {
                    // 尝试从SharedPrf获取
                    String cachedNew = AppPrefs.getInstance().getNewDeviceId();
                    if (!TextUtils.isEmpty(cachedNew)) {
                        synchronized (this) {
                            newDeviceId = cachedNew;
                        }
                        // 同时更新app_cfg缓存
                        cacheDeviceIds(oldDeviceId, newDeviceId);
                    } else {
                        // SharedPrf没有，再从app_cfg获取
                        String configNew = readNewDeviceIdFromConfig();
                        if (!TextUtils.isEmpty(configNew) && !defaultDeviceId.equals(configNew)) {
                            synchronized (this) {
                                newDeviceId = configNew;
                            }
                            AppLog.logInfo("UUID", "从app_cfg中读取新deviceId，缓存到SharedPrf中");
                            // 缓存到SharedPrf
                            AppPrefs.getInstance().setNewDeviceId(configNew);
                        } else {
                            // SharedPrf和app_cfg都没有，重新生成
                            String newNew = generateNewDeviceId();
                            // generateNewDeviceId returns "" if the Utdid call throws. That empty
                            // id is still stored, so hasValidDeviceId stays false and no ready
                            // message is posted.
                            synchronized (this) {
                                newDeviceId = newNew;
                            }
                            AppLog.logInfo("UUID", "app_cfg中无新deviceId，生成新deviceId: " + newNew + " 并缓存");
                            AppPrefs.getInstance().setNewDeviceId(newNew);
                            cacheDeviceIds(oldDeviceId, newNew);
                        }
                    }
                }

                // 日志记录处理结果
                if (!hasOldInMemory) {
                    AppLog.logInfo("UUID", "旧deviceId为空，已重新生成");
                }
                if (!hasNewInMemory) {
                    AppLog.logInfo("UUID", "新deviceId为空，已重新生成");
                }

                // 检查是否可以发送完成事件
                if (hasValidDeviceId()) {
                    // Posted only if both ids are valid now; otherwise nothing is posted and the
                    // ids stay as resolved.
                    org.greenrobot.eventbus.EventBus.getDefault().post(Message.obtain(null, 2147483624));
                }

                break;
            }
        }
    }

    /**
     * 生成旧deviceId：imei_macAddress_17 的摘要
     */
    private static String generateOldDeviceId() {
        // Joins the IMEI (or ANDROID_ID), the MAC address and the suffix with underscores before
        // passing the result to ApiClient.md5. For example, "abc" and "0A:FF" become
        // "abc_0A:FF_17".
        String oldDeviceId = ApiClient.md5(DeviceInfoUtil.getImei() + "_" + DeviceInfoUtil.getMacAddress() + "_17");
        AppLog.logInfo("UUID", "生成旧deviceId: " + oldDeviceId);
        return oldDeviceId;
    }

    /**
     * 通过阿里Utdid生成新deviceId，失败时返回空串
     */
    private static String generateNewDeviceId() {
        String deviceId = "";
        try {
            // Any exception from UTDevice.getUtdid is printed and leaves the result as "".
            deviceId = UTDevice.getUtdid(GlobalApp.getAppContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.logInfo("UUID", "生成新deviceId: " + deviceId);
        return deviceId;
    }

    /**
     * 从app_cfg中读取旧deviceId
     * 
     * @return 旧deviceId，如果读取失败返回null
     */
    private static String readOldDeviceIdFromConfig() {
        try {
            // Parses the whole file and takes only the deviceId key, as the new-id reader does
            // with newDeviceId. A missing file, an exception or an empty value gives null.
            final String filePath = CachePaths.getDotCacheDir() + "/.app_cfg";
            if (FileHelper.fileExists(filePath)) {
                String content = FileHelper.readText(filePath, "utf-8");
                JSONObject json = JsonUtils.parseObject(content);
                String deviceId = JsonUtils.optString(json, "deviceId");
                if (!TextUtils.isEmpty(deviceId)) {
                    AppLog.logInfo("UUID", "从app_cfg中读取旧deviceId: " + deviceId);
                    return deviceId;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.logInfo("UUID", "从app_cfg中读取旧deviceId失败");
        return null;
    }

    /**
     * 从app_cfg中读取新deviceId
     * 
     * @return 新deviceId，如果读取失败返回null
     */
    private static String readNewDeviceIdFromConfig() {
        try {
            final String filePath = CachePaths.getDotCacheDir() + "/.app_cfg";
            if (FileHelper.fileExists(filePath)) {
                String content = FileHelper.readText(filePath, "utf-8");
                JSONObject json = JsonUtils.parseObject(content);
                String newDeviceId = JsonUtils.optString(json, "newDeviceId");
                if (!TextUtils.isEmpty(newDeviceId)) {
                    AppLog.logInfo("UUID", "从app_cfg中读取新deviceId: " + newDeviceId);
                    return newDeviceId;
                }
            }
            AppLog.logInfo("UUID", "从app_cfg中读取新deviceId失败");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 将两个deviceId缓存到app_cfg文件中
     * 
     * @param oldDeviceId 旧deviceId
     * @param newDeviceId 新deviceId
     */
    private static void cacheDeviceIds(String oldDeviceId, String newDeviceId) {
        try {
            final String filePath = CachePaths.getDotCacheDir() + "/.app_cfg";
            // Keys already in the file are kept: the current JSON is read, and only newDeviceId
            // and deviceId are set on it, so {"x":1} gains the two id keys and keeps "x".
            JSONObject json = null;

            // 读取现有配置
            if (FileHelper.fileExists(filePath)) {
                String content = FileHelper.readText(filePath, "utf-8");
                json = JsonUtils.parseObject(content);
            }
            // A missing file, or content that parses to null, starts from an empty object.
            if (json == null) {
                json = new JSONObject();
            }

            // 写入两个deviceId
            try {
                JsonUtils.putValue(json, "newDeviceId", newDeviceId);
                JsonUtils.putValue(json, "deviceId", oldDeviceId);

                // 写入文件
                byte[] data = json.toString().getBytes("utf-8");
                // The merged object, encoded as UTF-8 bytes, replaces the whole file content.
                FileHelper.writeBytes(filePath, data);
                AppLog.logInfo("UUID", "缓存deviceId到app_cfg文件: \n新deviceId: " + newDeviceId + "\n旧deviceId: " + oldDeviceId);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
