/*
 * Exposes a general key/value store over the preference file named "cache_file", where callers
 * choose their own keys and each public method forwards to the matching BasePrefs helper. The
 * read* methods and isFlagSet fix the default (0, "", 0L or false), while the get* methods take
 * the default from the caller.
 */
package com.pelsatra.reader.util;

import android.content.SharedPreferences;

//其他状态信息的缓存
public class CacheFilePrefs extends BasePrefs {

    private static CacheFilePrefs instance;

    /**
     * Lazily creates the one instance under a class lock. The return inside the lock and the one
     * after it yield the same object.
     */
    public static CacheFilePrefs getInstance() {
        if (instance == null) {
            synchronized (CacheFilePrefs.class) {
                if (instance == null) {
                    instance = new CacheFilePrefs("cache_file");
                }
                return instance;
            }
        }
        return instance;
    }

    protected CacheFilePrefs(String preferencesName) {
        super(preferencesName);
    }

    /***存储int 类型的数据*/
    public void setInt(String key, int value) {
        putInt2(key, value);
    }

    //请使用defValue 参数中设置默认值
    public int getInt(String key,int defValue) {
        return getIntOrDefault(key, defValue);
    }


    /***获取int 存储的数据*/
    public int readInt(String key) {
        return getIntOrDefault(key, 0);
    }

    public void setString(String key, String value) {
        putString2(key, value);
    }

    //请使用defValue 参数中设置默认值
    public String getString(String key, String defValue) {
        return getStringOrDefault(key, defValue);
    }

    public String readString(String key) {
        return getStringOrDefault(key, "");
    }

    //设置 boolean
    public void setBoolean(String key, boolean flag) {
        putBooleanValue(key, flag);
    }

    //获取bool 值
    public boolean readBoolean(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public boolean isFlagSet(String key){
        return getBoolean(key, false);
    }

    public void setLong(String key, long value) {
        putLong2(key, value);
    }


    //获取 long 值，defValue 为默认值
    public long getLong(String key, long defValue) {
        return getLongOrDefault(key, defValue);
    }

    public long readLong(String key) {
        return getLongOrDefault(key, 0L);
    }

    public void deleteKey(String key) {
        // Removal and clearCache go through apply(), unlike the setters, so they return before the
        // file is rewritten.
        removeKey(key);
    }

    /**
     * Hands out the underlying SharedPreferences, so callers can edit it directly without these
     * helpers.
     */
    public SharedPreferences getPreferences() {
        return getPrefs();
    }

    public void clearCache(){
        clearAll();
    }
}
