// Stand-in for the tab indicator library's indicator interface (a MagicIndicator fork, not
// served). An indicator is a View laid over the titles; it gets their bounds and the pager's scroll.
package com.library.indicator.buildins.commonnavigator.abs;

import android.graphics.Rect;

import java.util.List;

public interface IPagerIndicator {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    /** The bounds of each title view, in the order of the titles. */
    void onPositionDataProvide(List<Rect> titleBounds);
}
