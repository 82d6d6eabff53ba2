// Stand-in for the tab indicator library's title view interface (a MagicIndicator fork, not
// served). A title view is a View; CommonNavigator tells it how selected it is.
package com.library.indicator.buildins.commonnavigator.abs;

public interface IPagerTitleView {
    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);

    /** The pager moves from this title to the next one; percent goes from 0 to 1. */
    void onLeave(int index, int totalCount, float leavePercent);

    /** The pager moves onto this title from the one before; percent goes from 0 to 1. */
    void onEnter(int index, int totalCount, float enterPercent);
}
