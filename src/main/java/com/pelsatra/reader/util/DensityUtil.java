/*
 * Converts sizes with the system display metrics, so results follow the device screen rather than
 * any activity's configuration.
 */
package com.pelsatra.reader.util;

import android.content.res.Resources;

/** dp/sp/px conversions with the screen's density, rounded to whole pixels. */
public class DensityUtil {

    public static int dpToPx(float dp) {
        // Rounded, so at density 1.5, 3dp becomes round(4.5) = 5px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(float px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static int spToPx(float sp) {
        // scaledDensity includes the user's font size setting.
        return Math.round(sp * Resources.getSystem().getDisplayMetrics().scaledDensity);
    }
}
