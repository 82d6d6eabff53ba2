// Stand-in for the TUIA "Lion" ad SDK's entry point.
package com.check.ox.sdk;

import android.content.Context;

public class LionSDK {
    static Context sContext;

    public static void init(Context context) { sContext = context.getApplicationContext(); }
}
