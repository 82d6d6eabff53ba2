/*
 * Thin wrapper over SharedPreferences: getPrefs opens a file by name from the app context, and
 * each put method opens an editor and commits it.
 */
package com.pelsatra.reader.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsatra.reader.common.GlobalApp;

/** Reads and writes of a named SharedPreferences file; getters give "", 0 or false when a key is missing. */
public class SharedPrefsUtils {

    /**
     * MODE_PRIVATE keeps the file to this app.
     */
    public static SharedPreferences getPrefs(String name) {
        return GlobalApp.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(SharedPreferences prefs, String key) {
        return prefs.getString(key, "");
    }

    public static int getInt(SharedPreferences prefs, String key) {
        return prefs.getInt(key, 0);
    }

    public static boolean getBoolean(SharedPreferences prefs, String key) {
        return prefs.getBoolean(key, false);
    }

    public static void putString(SharedPreferences prefs, String key, String value) {
        // commit writes to disk before returning, so these calls block the calling thread; the
        // success result is dropped.
        prefs.edit().putString(key, value).commit();
    }

    public static void putInt(SharedPreferences prefs, String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }
}
