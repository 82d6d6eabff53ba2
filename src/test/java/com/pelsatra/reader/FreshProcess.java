/*
 * Returns the app's static state to what a newly started process would hold, so Robolectric tests
 * that share one class loader don't see each other's singletons, buses or threads. reset works
 * through set by reflection on static fields. It nulls instances and restores flags, then empties
 * the database helper map and stops the shelf sync thread. wipeStorage deletes the whole external
 * app folder and the databases folder of the given context.
 */
package com.pelsatra.reader;

import android.os.HandlerThread;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric runs every test of the JVM in one class loader, so the app's static state (event bus
 * subscribers, singletons, the shelf sync thread) outlives a test, while a device starts each
 * process clean. reset (called by TestGlobalApp before each application starts) clears that state
 * as a new process would find it;
 * wipeStorage removes what the app keeps outside its per-test folders (device ids, caches, databases).
 */
public final class FreshProcess {
    /** The singletons the app keeps in a static field named instance, set up again by a new process. */
    private static final List<String> SINGLETONS = Arrays.asList(
            "com.pelsatra.reader.entity.UserAccount", "com.pelsatra.reader.util.UtdidManager",
            "com.pelsatra.reader.catalog.EventSubscriber", "com.pelsatra.reader.log.StaticsLogService",
            "com.pelsatra.reader.util.SettingsPrefs", "com.pelsatra.reader.util.AppPrefs", "com.pelsatra.reader.util.CacheFilePrefs",
            "com.pelsatra.reader.database.ShelfDatabase", "com.pelsatra.reader.database.RecordDatabase",
            "com.pelsatra.reader.database.CacheDatabase", "com.pelsatra.reader.database.SearchDatabase",
            "com.pelsatra.reader.common.CrashHandler");

    private FreshProcess() {
    }

    public static void wipeStorage(android.content.Context app) {
        com.pelsatra.reader.util.FileHelper.deleteRecursive(app.getExternalFilesDir(null).getParentFile());
        // Any database name gives a path inside the databases folder, so its parent is that folder
        // and every database file goes, not only SHELF.
        com.pelsatra.reader.util.FileHelper.deleteRecursive(app.getDatabasePath("SHELF").getParentFile());
    }

    public static void reset() throws Exception {
        set("butterknife.internal.DebouncingOnClickListener", "enabled", true);
        set("org.greenrobot.eventbus.EventBus", "defaultInstance", null);
        for (String name : SINGLETONS) {
            set(name, "instance", null);
        }
        set("com.pelsatra.reader.common.GlobalApp", "sInForeground", false);
        set("com.pelsatra.reader.common.GlobalApp", "sBackgroundState", 0);
        set("com.pelsatra.reader.jpush.JPushReceiver", "registered", false);
        com.pelsatra.reader.common.view.FirstRunDialog.reset();
        // The map is emptied in place, so helpers opened for the previous application are dropped
        // while the field keeps its map.
        Field helpers = Class.forName("com.pelsatra.reader.database.DatabaseManager").getDeclaredField("helpers");
        helpers.setAccessible(true);
        ((java.util.Map<?, ?>) helpers.get(null)).clear();
        Field sync = Class.forName("com.pelsatra.reader.bookshelf.BookShelfManager").getDeclaredField("syncThread");
        sync.setAccessible(true);
        // Quitting stops the old thread's looper; only nulling the field would leave it running
        // into the next test.
        if (sync.get(null) != null) ((HandlerThread) sync.get(null)).quit();
        sync.set(null, null);
    }

    /**
     * Passing null as the receiver works because every target is static; a renamed class or field
     * throws, so the test fails instead of keeping old state.
     */
    private static void set(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
