/*
 * Reads and sets the reading window's brightness, converting between the window's 0..1 float and
 * the 0..255 scale.
 */
package com.pelsatra.reader.util;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

/** The reading screen's own brightness, on the system scale 0..255. */
public class BrightnessUtils {

    /** The window's brightness if one was set, else the system's. */
    public static int getBrightness(Activity activity) {
        float own = activity.getWindow().getAttributes().screenBrightness;
        // A negative value means the window has no brightness of its own; 0.5 gives round(127.5) =
        // 128.
        if (own >= 0) {
            return Math.round(own * 255);
        }
        // 128 is returned when the system setting cannot be read.
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
    }

    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Clamped to 1..255, so 0 becomes 1/255 and 300 becomes 1.0; the window never gets a
        // brightness of 0.
        lp.screenBrightness = Math.max(1, Math.min(255, brightness)) / 255f;
        activity.getWindow().setAttributes(lp);
    }
}
