/*
 * Version checks that decide how screens handle runtime permissions and the display cutout.
 * hasNotch reads the cutout from the window's root insets on Android 9 and later.
 * needsFixedNotchPadding tells older versions to pad instead, and setDisplayInNotch chooses
 * whether the window lays out into the cutout area.
 */
package com.pelsatra.reader.util.notch;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/** System version checks: runtime permissions and the screen notch (display cutout). */
public class RomUtils {

    /** Dangerous permissions are granted at run time from Android 6.0. */
    public static boolean isPermissionCheckNeeded() {
        return Build.VERSION.SDK_INT >= 23;
    }

    /** Whether the screen has a cutout; known from Android 9 once the window is attached. */
    public static boolean hasNotch(Window window) {
        if (Build.VERSION.SDK_INT < 28) {
            return false;
        }
        View decor = window.getDecorView();
        // Root insets are null until the decor view is attached, which then reads as no notch.
        WindowInsets insets = decor.getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        // An empty rect list means no cutout, even when the cutout object exists.
        return cutout != null && !cutout.getBoundingRects().isEmpty();
    }

    /** Before Android 9 content cannot be laid out into the notch, so a fixed top padding is used instead. */
    public static boolean needsFixedNotchPadding() {
        return Build.VERSION.SDK_INT < 28;
    }

    public static void setDisplayInNotch(Window window, boolean inNotch) {
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // SHORT_EDGES lets content extend into the cutout on the short screen edges, while
            // DEFAULT leaves it to the system; earlier versions leave the window unchanged.
            lp.layoutInDisplayCutoutMode = inNotch ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            window.setAttributes(lp);
        }
    }
}
