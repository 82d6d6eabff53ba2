// Stand-in for SmartRefreshLayout v1's combined refresh and load-more callback (not served).
package com.scwang.smartrefresh.layout.listener;

public interface OnRefreshLoadMoreListener extends OnRefreshListener, OnLoadMoreListener {
}
