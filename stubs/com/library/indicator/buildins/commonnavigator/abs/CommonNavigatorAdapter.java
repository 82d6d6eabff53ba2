// Stand-in for the tab indicator library's CommonNavigatorAdapter (a MagicIndicator fork, not
// served): gives CommonNavigator its titles and its indicator.
package com.library.indicator.buildins.commonnavigator.abs;

import android.content.Context;

public abstract class CommonNavigatorAdapter {
    public abstract int getCount();

    public abstract IPagerTitleView getTitleView(Context context, int index);

    public abstract IPagerIndicator getIndicator(Context context);
}
