/*
 * Reads app identifiers once, on first use of the class, and serves them through static getters.
 * The static block reads the UMENG_APPKEY and SVN_CODE manifest meta-data, and fills the channel,
 * book and chapter fields through keyed calls that take the app context. Nothing re-reads these
 * values later.
 */
package com.pelsatra.reader.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelsatra.reader.common.GlobalApp;

public class AppInfo {
    /**
     * String.valueOf on a missing meta-data entry gives the text "null", not a null reference.
     */
    private static String umengAppKey = null;
    private static String channel = null;
    private static String bookId = null;
    private static String chapterId = null;
    private static String bookName = null;
    private static int svnCode = 0;

    static{
        try {
            final GlobalApp context = GlobalApp.getInstance();
            // If getApplicationInfo throws NameNotFoundException, no assignment has run yet, so
            // every field keeps its null or 0 default.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaDataBundle = applicationInfo.metaData;
            umengAppKey = String.valueOf(metaDataBundle.get("UMENG_APPKEY"));
            channel = com.d.a.a.i.b(GlobalApp.getAppContext(), "channel");
            bookId = com.d.a.a.i.b(GlobalApp.getAppContext(), "bookId");
            chapterId = com.d.a.a.i.b(GlobalApp.getAppContext(), "chapterId");
            bookName = com.d.a.a.i.b(GlobalApp.getAppContext(), "bookName");
            svnCode = metaDataBundle.getInt("SVN_CODE", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty or unset channel is reported as the literal text "null", so callers never get null
     * or "".
     */
    public static String getChannel() {
        return TextUtils.isEmpty(channel) ? "null" : channel;
    }

    public static String getUmengAppKey() {
        return umengAppKey;
    }

    public static String getBookId() {
        return bookId;
    }

    public static String getBookName() {
        return bookName;
    }

    public static String getChapterId() {
        return chapterId;
    }

    public static int getSvnCode() {
        return svnCode;
    }
}
