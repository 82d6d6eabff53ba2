/*
 * From Android 5.0 on, applyImmersive makes the status bar transparent and lets content extend
 * under it, and getStatusBarHeight gives the height to pad by.
 */
package com.pelsatra.reader.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** Draws screens under a transparent status bar; the base screens then pad their title bar by its height. */
public class ImmersiveUtils {

    public static boolean isImmersiveNeeded() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static void applyImmersive(Activity activity) {
        if (!isImmersiveNeeded()) {
            return;
        }
        Window window = activity.getWindow();
        // A translucent status flag would override the colour set below, so it is cleared first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // setStatusBarColor takes effect only with this flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // Replaces all UI flags with these two; the status bar stays visible while the layout
        // starts at the top of the screen.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public static int getStatusBarHeight() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // 24dp is used when the system has no status_bar_height dimension.
        return id > 0 ? res.getDimensionPixelSize(id) : DensityUtil.dpToPx(24);
    }
}
