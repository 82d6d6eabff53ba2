/*
 * Sets the window's system UI visibility flags on its decor view. setImmersive writes a whole new
 * flag set. setNavigationVisible and setStatusBarDark go through setUiFlag, which changes only the
 * named bits and keeps the rest. Screen sizes come from the system display metrics.
 */
package com.pelsatra.reader.util;

import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;

/** Screen size and the window's system bars. */
public class DisplayUtils {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /** Full screen: hides the navigation bar, and the status bar too unless showStatusBar. */
    public static void setImmersive(Window window, boolean showStatusBar) {
        // Replaces every existing flag, including the light status bar bit set by
        // setStatusBarDark, so that call has to come after this one.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // With showStatusBar, LAYOUT_FULLSCREEN is left out, so content is laid out below the
        // status bar.
        if (!showStatusBar) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    public static void setNavigationVisible(Window window, boolean visible) {
        setUiFlag(window, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, !visible);
    }

    /** Dark status bar icons (on a light bar) when dark is true. */
    public static void setStatusBarDark(Window window, boolean dark) {
        // The light status bar flag exists only from API 23; older versions keep light icons.
        if (Build.VERSION.SDK_INT >= 23) {
            setUiFlag(window, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, dark);
        }
    }

    private static void setUiFlag(Window window, int flag, boolean on) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Sets or clears just these bits; for example, with HIDE_NAVIGATION already on, clearing
        // LIGHT_STATUS_BAR leaves it on.
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }
}
