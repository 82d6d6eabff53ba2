/*
 * Measures and empties the app's cache. cacheDirs picks the internal cache folder, plus the
 * external one when it is a different folder. getCacheSize adds up file lengths through sizeOf,
 * and formatSize turns the total into the menu text. clearCache deletes everything inside those
 * folders, then recreates the json and book folders that CachePaths builds under StorageDirs, so
 * later cache writes still find them. Every method touches the file system.
 */
package com.pelsatra.reader.user.cache;

import android.content.Context;

import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.FileHelper;

import java.io.File;
import java.util.Locale;

/**
 * The app's cache as the side menu shows and clears it: the internal and external cache folders
 * (page JSON caches, downloaded chapters, images). Call off the main thread.
 */
public class CacheManager {

    /**
     * Sums each cache folder; a folder that cannot be listed counts as 0.
     */
    public static long getCacheSize() {
        long size = 0;
        for (File dir : cacheDirs()) {
            size += sizeOf(dir);
        }
        return size;
    }

    /** 0 → "0K"; 1536 → "1.50K"; 3 MB → "3.00M". */
    public static String formatSize(long size) {
        if (size <= 0) return "0K";
        // A size just under a megabyte stays in K: 1048575 bytes is 1023.999…, printed as
        // "1024.00K".
        if (size < 1024L * 1024) return String.format(Locale.US, "%.2fK", size / 1024.0);
        if (size < 1024L * 1024 * 1024) return String.format(Locale.US, "%.2fM", size / 1024.0 / 1024);
        return String.format(Locale.US, "%.2fG", size / 1024.0 / 1024 / 1024);
    }

    /** Empties the cache folders and recreates the app's own (json pages, chapters). */
    public static void clearCache() {
        for (File dir : cacheDirs()) {
            // Only the folders' contents are deleted; the cache folders themselves stay.
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                FileHelper.deleteRecursive(files[i]);
            }
        }
        // getCachePath("") is the json folder itself.
        new File(CachePaths.getCachePath("")).mkdirs();
        new File(CachePaths.getBookCacheDir()).mkdirs();
    }

    private static File[] cacheDirs() {
        Context context = GlobalApp.getAppContext();
        File external = context.getExternalCacheDir();
        // When the external cache is missing or is the same folder as the internal one, only one
        // entry is returned, so nothing is counted or cleared twice.
        return external == null || external.equals(context.getCacheDir())
                ? new File[]{context.getCacheDir()} : new File[]{context.getCacheDir(), external};
    }

    private static long sizeOf(File file) {
        // Recurses through subfolders; listFiles gives null for an entry it cannot list, which
        // then adds 0.
        if (file.isFile()) return file.length();
        long size = 0;
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            size += sizeOf(files[i]);
        }
        return size;
    }
}
