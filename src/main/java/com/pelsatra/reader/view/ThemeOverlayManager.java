/*
 * Adds one full-size View to the activity's decor view the first time night mode is found on. It
 * keeps that view and only toggles its visibility on later refresh calls. create builds a manager
 * and refreshes at once. release detaches the view and drops the activity, after which refresh
 * does nothing.
 */
package com.pelsatra.reader.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.pelsatra.reader.read.view.ReadSettings;

/**
 * Night mode for screens without the base night mask: a dim layer laid over the whole window,
 * shown while ReadSettings says night mode. It lets touches through.
 */
public class ThemeOverlayManager {

    private Activity activity;
    private View overlay;

    private ThemeOverlayManager(Activity activity) {
        this.activity = activity;
    }

    public static ThemeOverlayManager create(Activity activity) {
        ThemeOverlayManager manager = new ThemeOverlayManager(activity);
        manager.refresh();
        return manager;
    }

    /** Shows or hides the layer after a night mode change. */
    public void refresh() {
        if (activity == null) {
            return;
        }
        boolean night = ReadSettings.isNightMode();
        // Nothing is added while night mode is off, so a day-mode screen never gets the layer.
        if (night && overlay == null) {
            overlay = new View(activity);
            overlay.setBackgroundColor(0x80000000);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (overlay != null) {
            overlay.setVisibility(night ? View.VISIBLE : View.GONE);
            // Raised again on each refresh so views added to the decor later do not cover it.
            overlay.bringToFront();
        }
    }

    public void release() {
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
        activity = null;
    }
}
