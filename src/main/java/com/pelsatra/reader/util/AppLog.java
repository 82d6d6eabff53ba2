/*
 * Mirrors Android log output into a text file on external storage, appending to it. toggleFileLog
 * flips the file flag and copies it into GlobalApp.sInitialized. logInfo and logError check that
 * shared flag before they emit anything, so logcat output and file output both follow it. Each log
 * call turns an empty tag into "GlobalApp", writes to Log, and then passes "tag - message" to
 * appendToFile. appendToFile writes only while file logging is on and storage can be used.
 */
package com.pelsatra.reader.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.pelsatra.reader.common.GlobalApp;

import java.io.File;
import java.io.IOException;

public class AppLog {

    private static boolean fileLogEnabled = false;

    public static boolean isFileLogEnabled() {
        return fileLogEnabled;
    }

    public static void toggleFileLog() {
        fileLogEnabled = !fileLogEnabled;
        GlobalApp.sInitialized = fileLogEnabled;
    }

    /**
     * Returns null unless external storage is mounted and its root is writable; any exception
     * while resolving the path also yields null.
     */
    public static File getLogFile() {
        String externalStorageState = Environment.getExternalStorageState();
        try {
            if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
                File externalStorageDirectory = Environment.getExternalStorageDirectory();
                if (externalStorageDirectory != null && externalStorageDirectory.canWrite()) {
                    return org.apache.commons.io.FileUtils.getFile(externalStorageDirectory, "Squirrel", "17.txt");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void appendToFile(String message) {
        if (!fileLogEnabled) {
            return;
        }
        File logFile = getLogFile();
        if (logFile == null || message == null) {
            return;
        }
        try {
            // The final true appends rather than overwrites, and each message is written as UTF-8
            // followed by a newline.
            org.apache.commons.io.FileUtils.writeStringToFile(logFile, message + "\n", "UTF-8", true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when no log location is available, so having nothing to delete counts as
     * success.
     */
    public static boolean deleteLogFile() {
        File logFile = getLogFile();
        if (logFile != null) {
            return org.apache.commons.io.FileUtils.deleteQuietly(logFile);
        }
        return true;
    }

    private static String resolveTag(String tag) {
        return TextUtils.isEmpty(tag) ? "GlobalApp" : tag;
    }

    public static void logInfo(String tag, Object message) {
        if (GlobalApp.sInitialized) {
            final String safeTag = resolveTag(tag);
            Log.i(safeTag, String.valueOf(message));
            appendToFile(safeTag + " - " + message);
        }
    }

    public static void logError(String tag, Object message) {
        if (GlobalApp.sInitialized) {
            final String safeTag = resolveTag(tag);
            Log.e(safeTag, String.valueOf(message));
            appendToFile(safeTag + " - " + message);
        }
    }

    public static void logInfo(Object message) {
        logInfo("GlobalApp", message);
    }

    public static void logError(Object message) {
        logError("GlobalApp", message);
    }
}
