/*
 * Provides a single-list screen: it supplies the recycler layout and forwards BaseActivity's
 * initView, initData and onRetry to hooks a subclass overrides. Every hook is empty here, so a
 * subclass that overrides none shows an empty list.
 */
package com.pelsatra.reader.common;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;

import butterknife.BindView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.pelsatra.reader.R;

/**
 * BaseRecyclerActivity: a BaseActivity showing one list in a refresh layout. Its hooks run in
 * this order: initViews (views), initTitleAndAdapter (title, adapter, first load); a retry
 * calls refresh, which by default calls onRefresh.
 */
public abstract class BaseRecyclerActivity extends BaseActivity {

    /** This activity, for the list's adapters and layout managers. */
    public Context mContext = this;
    /** The title typeface of the list screens. */
    public Typeface mTypeface = PrefKeys.SONG_TYPEFACE;
    /**
     * Filled by BaseRecyclerActivity_ViewBinding; null before binding and again after unbind.
     */
    @BindView(R.id.RecyclerView)
    public RecyclerView mRecyclerView;
    @BindView(R.id.RefreshLayout)
    public SmartRefreshLayout mRefreshLayout;

    @Override
    public int getLayoutId() {
        return R.layout.activity_a_recyclerview;
    }

    @Override
    public void initView() {
        initViews();
    }

    public void initViews() {
    }

    @Override
    public void initData() {
        initTitleAndAdapter();
    }

    public void initTitleAndAdapter() {
    }

    @Override
    public void onRetry() {
        // Routes through refresh so a subclass that overrides refresh changes both pull-to-refresh
        // and retry.
        refresh();
    }

    public void refresh() {
        onRefresh();
    }

    public void onRefresh() {
    }
}
