/*
 * Reaches through the context's private fields with reflection, from the LoadedApk to its receiver
 * resource and on to its white list, and adds the app's package name there.
 */
package com.pelsatra.reader.util;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Huawei ROMs cap the broadcast receivers an app may register unless the package is on the
 * LoadedApk receiver white list; this puts the app on it. Any reflection failure leaves things as they are.
 */
public class HuaweiCompat {

    public static void applyFix(Context baseContext) {
        try {
            // Each step may fail on a ROM without these fields; the exception jumps to the catch
            // and nothing is changed.
            Object loadedApk = field(baseContext, "mPackageInfo");
            Object receiverResource = field(loadedApk, "mReceiverResource");
            Object whiteList = field(receiverResource, "mWhiteList");
            // Only a List is changed; null or any other type is left alone.
            if (whiteList instanceof List) {
                ((List<String>) whiteList).add(baseContext.getPackageName());
            }
        } catch (Throwable e) {
            // Throwable covers errors as well as exceptions; a failure is only logged.
            AppLog.logInfo("HuaweiCompat", e);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks up the class hierarchy, since the field may be declared in a superclass of the
        // runtime class.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
