package com.pelsatra.reader.common;

import com.pelsatra.reader.catalog.EventSubscriber;
import com.pelsatra.reader.log.StaticsLogService;
import com.pelsatra.reader.util.UtdidManager;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * The application in tests (robolectric.properties): Robolectric makes a new application for each test while
 * statics stay, so the event bus and the singletons onCreate registers on it start afresh, as in a new process.
 */
public class TestGlobalApp extends GlobalApp {

    @Override
    public void onCreate() {
        try {
            for (Class<?> c : new Class<?>[]{EventBus.class, UtdidManager.class, EventSubscriber.class, StaticsLogService.class}) {
                Field f = c.getDeclaredField(c == EventBus.class ? "defaultInstance" : "instance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
