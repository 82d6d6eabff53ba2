/*
 * Builds every cache path from one root, the folder StorageDirs picks, with the json and book
 * subfolders under it; getDotCacheDir sits in the app's files folder instead. initDirs creates the
 * three folders and then posts an EventBus message, so listeners act only once the folders exist.
 * The named getters all resolve to files inside the json folder, so CacheManager.clearCache
 * removes them all.
 */
package com.pelsatra.reader.util;

import android.content.Context;
import android.os.Message;

import com.pelsatra.reader.common.GlobalApp;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

/** Paths of the app's cache files: page JSON caches, book chapters and the hidden config folder. */
public class CachePaths {

    /** Creates the cache folders, then posts message 2147483623 (paths ready), on which UtdidManager loads the device ids. */
    public static void initDirs() {
        new File(getCachePath("")).mkdirs();
        new File(getBookCacheDir()).mkdirs();
        new File(getDotCacheDir()).mkdirs();
        // Posted last, after the folders exist, so a listener that uses the paths on this message
        // can rely on them.
        EventBus.getDefault().post(Message.obtain(null, 2147483623));
    }

    private static String root() {
        // Evaluated on every call, so paths follow whichever cache folder StorageDirs returns at
        // that moment.
        return StorageDirs.getCacheDirectory().getPath();
    }

    /** Hidden folder in the app's files (kept when the cache is cleared), holding .app_cfg. */
    public static String getDotCacheDir() {
        Context context = GlobalApp.getAppContext();
        File files = context.getExternalFilesDir(null);
        // Falls back to internal files storage when external storage is unavailable.
        return new File(files != null ? files : context.getFilesDir(), ".config").getPath();
    }

    public static String getBookCacheDir() {
        return root() + "/book";
    }

    public static String getBookRefactorCacheDir() {
        return root() + "/BookRefactor";
    }

    /** The JSON cache file for key. */
    public static String getCachePath(String key) {
        // An empty key yields the json folder itself, which is how initDirs and clearCache create
        // it.
        return root() + "/json/" + key;
    }

    public static String getSearch140CachePath() {
        return getCachePath("search_140");
    }

    public static String getSearchSort120CachePath() {
        return getCachePath("search_sort_120");
    }

    public static String getHotBookStorePath() {
        return getCachePath("book_store_hot");
    }

    public static String getBoyBookStorePath() {
        return getCachePath("book_store_boy");
    }

    public static String getGirlBookStorePath() {
        return getCachePath("book_store_girl");
    }

    public static String getBookShelfCachePath() {
        return getCachePath("book_shelf");
    }

    public static String getFinderCachePath() {
        return getCachePath("finder");
    }

    public static String getSortListCachePath(int sid) {
        // Each sort id has its own file; for example, sid 3 gives json/sort_list_3.
        return getCachePath("sort_list_" + sid);
    }

    public static String getBoyBookRankPath() {
        return getCachePath("rank_boy");
    }

    public static String getGirlBookRankPath() {
        return getCachePath("rank_girl");
    }
}
