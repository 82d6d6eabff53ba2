/*
 * Wraps one private SharedPreferences file, opened by name at construction, with typed read and
 * write helpers for subclasses. Writes of single values use commit(), which writes to disk before
 * returning. clearAll and removeKey use apply(), which returns at once and writes in the
 * background.
 */
package com.pelsatra.reader.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsatra.reader.common.GlobalApp;

/**
 * Shared preferences storage class for loading/saving data using SharedPreferences object.
 */
public class BasePrefs {

    private SharedPreferences prefs;

    protected BasePrefs(String preferencesName) {
        prefs = GlobalApp.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    // SharedPreferences 适配

    protected void putBooleanValue(String name, Boolean v) {
        // The Boolean is unboxed for putBoolean, so a null argument throws.
        prefs.edit().putBoolean(name, v).commit();
    }

    protected boolean getBoolean(String name, boolean defaultValue) {
        return prefs.getBoolean(name, defaultValue);
    }

    protected boolean getBooleanOrFalse(String name) {
        return prefs.getBoolean(name, false);
    }

    protected void putString2(String name, String value) {
        prefs.edit().putString(name, value).commit();
    }

    protected String getStringOrNull(String name) {
        return prefs.getString(name, null);
    }

    protected String getStringOrDefault(String name, String defValue) {
        return prefs.getString(name, defValue);
    }

    protected void putInt2(String name, int value) {
        prefs.edit().putInt(name, value).commit();
    }

    /*
     * Returns 0 if not found.
     */

    protected int getIntOrZero(String name) {
        return prefs.getInt(name, 0);
    }

    protected int getIntOrDefault(String name, int defValue) {
        return prefs.getInt(name, defValue);
    }

    protected long getLongOrDefault(String name, long defValue) {
        return prefs.getLong(name, defValue);
    }

    protected void putLong2(String name, long value) {
        prefs.edit().putLong(name, value).commit();
    }

    protected void clearAll() {
        // With apply(), reads made right after this call already see the cleared values in memory,
        // even before the disk write finishes.
        prefs.edit().clear().apply();
    }

    protected void removeKey(String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * Gives subclasses the raw object for reads or edits that the typed helpers do not cover.
     */
    protected SharedPreferences getPrefs() {
        return prefs;
    }

}
