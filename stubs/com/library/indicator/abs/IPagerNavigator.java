// Stand-in for the tab indicator library's navigator interface (a MagicIndicator fork, not served):
// what MagicIndicator passes on from the pager, and the rebuild the app asks for.
package com.library.indicator.abs;

public interface IPagerNavigator {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void notifyDataSetChanged();
}
