/*
 * Helpers for the app's process, screen state and lists. getTopActivity asks AppUtil first and
 * falls back to the activity manager's running tasks only when AppUtil knows no activity.
 * getProcessName matches this pid against the running processes, and isMainProcess compares the
 * result with the package name. partition and formatWordCount are plain list and text formatting.
 */
package com.pelsatra.reader.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/** Process, screen and list helpers. */
public class ListUtil {

    /** Class name of the activity in front, or null when none is known. */
    public static String getTopActivity(Context context) {
        Activity top = AppUtil.getTopActivity();
        if (top != null) {
            return top.getClass().getName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) asks only for the front task; a null anywhere along the way gives
        // null.
        List<ActivityManager.RunningTaskInfo> tasks = am == null ? null : am.getRunningTasks(1);
        return tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null
                ? null : tasks.get(0).topActivity.getClassName();
    }

    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Process.myPid identifies this process among those listed.
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        // Falls back to the manifest's process name, which defaults to the package name.
        return context.getApplicationInfo().processName;
    }

    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(getProcessName(context));
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Reports the screen as on when there is no power manager.
        return pm == null || pm.isInteractive();
    }

    /** Consecutive sublists of at most size items each (the last may be shorter). */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        // Each sublist is copied, so later changes to the input do not reach the parts. Null or
        // empty input gives an empty list, and 10 items with size 4 give parts of 4, 4 and 2.
        for (int i = 0; list != null && i < list.size(); i += size) {
            parts.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return parts;
    }

    /** A word count as shown under books: below 10000 as is, else in 万 with one decimal, e.g. 123456 → "12.3万". */
    public static String formatWordCount(int count) {
        if (count < 10000) {
            return String.valueOf(count);
        }
        // 99999 gives 9.9999, printed as "10.0万".
        return String.format(java.util.Locale.US, "%.1f万", count / 10000f);
    }
}
