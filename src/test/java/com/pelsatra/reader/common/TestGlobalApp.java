/*
 * Clears statics and wipes storage before GlobalApp's own startup runs, turning any failure there
 * into an IllegalStateException so that a test never starts on leftover state.
 */
package com.pelsatra.reader.common;

import com.pelsatra.reader.FreshProcess;

/**
 * The application in tests (robolectric.properties): Robolectric makes a new application for each test while
 * statics stay, so they are cleared first and the storage the app keeps outside the per-test folders is wiped, as a
 * new process on a new device would find them.
 */
public class TestGlobalApp extends GlobalApp {

    @Override
    public void onCreate() {
        try {
            FreshProcess.reset();
            FreshProcess.wipeStorage(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
