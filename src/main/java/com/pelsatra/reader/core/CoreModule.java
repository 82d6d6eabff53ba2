/*
 * Opens the app's databases eagerly at startup so later callers find them ready; any other process
 * of the app returns at once and opens nothing.
 */
package com.pelsatra.reader.core;

import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.database.CacheDatabase;
import com.pelsatra.reader.database.DatabaseManager;
import com.pelsatra.reader.util.ListUtil;

/**
 * The app's data layer, set up in GlobalApp.onCreate before the shelf manager starts: opens the
 * shelf, record and cache databases, in the main process only.
 */
public class CoreModule {

    public static void init() {
        if (!ListUtil.isMainProcess(GlobalApp.getAppContext())) {
            return;
        }
        // The returned handles are dropped; these calls are here for their effect of getting each
        // database opened now.
        DatabaseManager.getShelfDatabase();
        DatabaseManager.getRecordDatabase();
        // getWritableDatabase makes SQLiteOpenHelper create or upgrade the file now, not on first
        // use.
        CacheDatabase.getInstance().getWritableDatabase();
    }
}
