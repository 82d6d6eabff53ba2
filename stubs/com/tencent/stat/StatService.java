// Stand-in for Tencent MTA's statistics service (com.tencent.stat.StatService, not served): the
// calls are accepted and nothing is sent anywhere.
package com.tencent.stat;

import android.app.Application;
import android.content.Context;

public class StatService {
    public static void setContext(Context context) {
    }

    public static void registerActivityLifecycleCallbacks(Application application) {
    }

    public static void flushDataToDB(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
