/*
 * Process-wide singleton that keeps the application context and starts the crash handler with it.
 */
package com.pelsatra.reader.common;

import android.content.Context;

/**
 * The process's environment, set up first thing in GlobalApp.onCreate: the application context
 * and the crash handler that writes crash logs.
 */
public class AppEnvironment {

    private static final AppEnvironment INSTANCE = new AppEnvironment();
    private Context context;

    private AppEnvironment() {
    }

    public static AppEnvironment getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Stores the application context rather than the caller's, so an activity passed in is not
        // held for the life of the process.
        this.context = context.getApplicationContext();
        CrashHandler.getInstance().init(this.context);
    }
}
