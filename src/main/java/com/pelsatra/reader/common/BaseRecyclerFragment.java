/*
 * Gives BaseFragment a fixed list layout, whose RecyclerView and SmartRefreshLayout are bound when
 * BaseFragment.createView runs ButterKnife.
 */
package com.pelsatra.reader.common;

import android.support.v7.widget.RecyclerView;

import butterknife.BindView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.pelsatra.reader.R;

/**
 * BaseRecyclerFragment
 */

public abstract class BaseRecyclerFragment extends BaseFragment {

    @Override
    public int getLayoutId(){
        return R.layout.activity_a_recyclerview;
    }

    /**
     * Null until createView binds the views.
     */
    @BindView(R.id.RecyclerView)
    public RecyclerView mRecyclerView;
    @BindView(R.id.RefreshLayout)
    public SmartRefreshLayout mRefreshLayout;
}
