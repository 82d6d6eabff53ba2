/*
 * Tracks the front activity for the whole app. init registers lifecycle callbacks once per
 * Application. The callbacks point a weak reference at the latest created or resumed activity and
 * clear it when that activity is destroyed. getTopActivity reads the reference, so it returns null
 * until init has run and some activity exists.
 */
package com.pelsatra.reader.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/** Keeps the application and follows which activity is in front (read by ListUtil.getTopActivity). */
public class AppUtil {

    private static Application app;
    /**
     * Weak, so a tracked activity can still be garbage collected; starts empty.
     */
    private static WeakReference<Activity> top = new WeakReference<>(null);

    public static void init(Application application) {
        // Calling init again with the same application does not register a second set of
        // callbacks.
        if (app == application) {
            return;
        }
        app = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Set on creation too, so an activity counts as top before its first resume.
                top = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                top = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only the tracked activity clears it; destroying a background activity leaves the
                // front one in place.
                if (top.get() == activity) {
                    top = new WeakReference<>(null);
                }
            }
        });
    }

    static Activity getTopActivity() {
        return top.get();
    }
}
