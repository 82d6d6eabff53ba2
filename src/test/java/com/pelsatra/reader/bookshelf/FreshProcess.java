package com.pelsatra.reader.bookshelf;

import android.os.HandlerThread;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric runs every test of the JVM in one class loader, so the app's static state (event bus
 * subscribers, singletons, the shelf sync thread) outlives a test, while a device starts each
 * process clean. reset, from @Before in a test class marked @LazyApplication(ON) (before the
 * application is created) and from @After, clears that state as a new process would find it;
 * wipeStorage removes what the app keeps outside its per-test folders (device ids, caches, databases).
 */
public final class FreshProcess {
    private static final List<String> CLASSES = Arrays.asList(
            "org.greenrobot.eventbus.EventBus", "com.pelsatra.reader.common.GlobalApp", "com.pelsatra.reader.entity.UserAccount",
            "com.pelsatra.reader.util.UtdidManager", "com.pelsatra.reader.util.SettingsPrefs", "com.pelsatra.reader.util.AppPrefs",
            "com.pelsatra.reader.util.CacheFilePrefs", "com.pelsatra.reader.database.ShelfDatabase", "com.pelsatra.reader.database.RecordDatabase",
            "com.pelsatra.reader.database.CacheDatabase", "com.pelsatra.reader.database.SearchDatabase", "com.pelsatra.reader.database.DatabaseManager",
            "com.pelsatra.reader.bookshelf.BookShelfManager",
            "com.pelsatra.reader.catalog.EventSubscriber", "com.fenbetec.ad.AdLogger", "com.fenbetec.ad.AdSdkInitializer",
            "com.pelsatra.reader.common.CrashHandler", "com.pelsatra.reader.common.view.FirstRunDialog", "com.pelsatra.reader.jpush.JPushReceiver");
    /** Statics whose first value is not the type's default. */
    private static final List<String> KEEP = Arrays.asList("sDebugEnabled", "TAG");

    private FreshProcess() {
    }

    public static void wipeStorage() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        com.pelsatra.reader.util.FileHelper.deleteRecursive(app.getExternalFilesDir(null).getParentFile());
        com.pelsatra.reader.util.FileHelper.deleteRecursive(app.getDatabasePath("SHELF").getParentFile());
    }

    public static void reset() throws Exception {
        Field debounce = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        debounce.setAccessible(true);
        debounce.set(null, true);
        for (String name : CLASSES) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m) || KEEP.contains(f.getName())) continue;
                f.setAccessible(true);
                Object old = f.get(null);
                if (old instanceof HandlerThread) ((HandlerThread) old).quit();
                if (old instanceof java.util.Map) {
                    ((java.util.Map<?, ?>) old).clear();
                    continue;
                }
                Class<?> t = f.getType();
                f.set(null, t == boolean.class ? false : t == int.class ? 0 : t == long.class ? 0L : t.isPrimitive() ? f.get(null) : null);
            }
        }
    }
}
