package com.pelsatra.reader.common;

import com.pelsatra.reader.catalog.EventSubscriber;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.log.StaticsLogService;
import com.pelsatra.reader.util.UtdidManager;

import org.greenrobot.eventbus.EventBus;

import butterknife.internal.DebouncingOnClickListener;

import java.lang.reflect.Field;

/**
 * The application in tests (robolectric.properties): Robolectric makes a new application for each test while
 * statics stay, so the event bus, the singletons onCreate registers on it and the user start afresh, as in a new
 * process, and ButterKnife's click debounce (re-enabled by a post that the old test's looper drops) is on again.
 */
public class TestGlobalApp extends GlobalApp {

    @Override
    public void onCreate() {
        try {
            for (Class<?> c : new Class<?>[]{EventBus.class, UtdidManager.class, EventSubscriber.class, StaticsLogService.class,
                    UserAccount.class}) {
                Field f = c.getDeclaredField(c == EventBus.class ? "defaultInstance" : "instance");
                f.setAccessible(true);
                f.set(null, null);
            }
            Field clicks = DebouncingOnClickListener.class.getDeclaredField("enabled");
            clicks.setAccessible(true);
            clicks.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
