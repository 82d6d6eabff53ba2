/*
 * Process-wide settings stored in the "global_settings" preference file, built on BasePrefs.
 * getInstance creates the single instance lazily under a class lock. The accessors forward to
 * BasePrefs, and the one-argument getters supply fixed defaults of 0, "", false and 0L.
 */
package com.pelsatra.reader.util;

import android.content.SharedPreferences;

public class SettingsPrefs extends BasePrefs {

    private static SettingsPrefs instance;

    /**
     * The second null check inside the lock stops two threads that both saw null from creating
     * separate instances.
     */
    public static SettingsPrefs getInstance() {
        if (instance == null) {
            synchronized (SettingsPrefs.class) {
                if (instance == null) {
                    instance = new SettingsPrefs("global_settings");
                }
                return instance;
            }
        }
        return instance;
    }

    protected SettingsPrefs(String prefsName) {
        super(prefsName);
    }

    public void putInt3(String key, int value) {
        super.putInt2(key, value);
    }

    public int getIntOrDefault2(String key, int defaultValue) {
        return super.getIntOrDefault(key, defaultValue);
    }

    public int getInt(String key) {
        return super.getIntOrDefault(key, 0);
    }

    public void putString3(String key, String value) {
        super.putString2(key, value);
    }

    public String getStringOrDefault2(String key, String defaultValue) {
        return super.getStringOrDefault(key, defaultValue);
    }

    public String getString(String key) {
        return super.getStringOrDefault(key, "");
    }

    public void putBoolean2(String key, boolean value) {
        super.putBooleanValue(key, value);
    }

    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        return super.getBoolean(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return super.getBoolean(key, false);
    }

    public void putLong3(String key, long value) {
        super.putLong2(key, value);
    }

    public long getLongOrDefault2(String key, long defaultValue) {
        return super.getLongOrDefault(key, defaultValue);
    }

    public long getLong(String key) {
        return super.getLongOrDefault(key, 0L);
    }

    public void remove2(String key) {
        super.removeKey(key);
    }

    /**
     * Exposes the underlying SharedPreferences, so callers can read or edit keys outside these
     * wrappers.
     */
    public SharedPreferences getPreferences() {
        return super.getPrefs();
    }
    /**
     * Writes the same "isForceLogin" key that isForceLogin reads.
     */
    public void setForceLogin(boolean isForce) {
        super.putBooleanValue("isForceLogin", isForce);
    }

    /**
     * Returns true while no value has been stored, so force-login is on until setForceLogin(false)
     * is called.
     */
    public boolean isForceLogin() {
        return super.getBoolean("isForceLogin", true);
    }
}
