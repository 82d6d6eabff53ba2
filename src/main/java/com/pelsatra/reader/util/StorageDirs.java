/*
 * A single method choosing the folder that CachePaths builds every cache path under.
 */
package com.pelsatra.reader.util;

import android.content.Context;

import com.pelsatra.reader.common.GlobalApp;

import java.io.File;

/** The app's cache directory: on external storage when it is there, else in internal storage. */
public class StorageDirs {

    public static File getCacheDirectory() {
        Context context = GlobalApp.getAppContext();
        File dir = context.getExternalCacheDir();
        // The external cache is null when that storage is unavailable, and internal storage is
        // used then.
        return dir != null ? dir : context.getCacheDir();
    }
}
