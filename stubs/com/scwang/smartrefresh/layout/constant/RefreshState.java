// Stand-in for SmartRefreshLayout v1 (com.scwang.smartrefresh.layout), which no registry serves:
// the states of a refresh layout that the app's code reads.
package com.scwang.smartrefresh.layout.constant;

/**
 * The library's finish and released states are missing here.
 */
public enum RefreshState {
    None, PullDownToRefresh, PullUpToLoad, ReleaseToRefresh, ReleaseToLoad, ReleaseToTwoLevel, Refreshing, Loading
}
