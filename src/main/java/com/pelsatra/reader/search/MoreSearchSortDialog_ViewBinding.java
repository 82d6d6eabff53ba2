/*
 * Looks up the dialog's list, refresh layout and back-to-top image in the given source view and
 * assigns them to the dialog's fields. No listeners are attached, so unbind only nulls those
 * fields, and it may run once.
 */
package com.pelsatra.reader.search;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

/**
 * Binds the search rank dialog's list, refresh layout and back-to-top button.
 */
public class MoreSearchSortDialog_ViewBinding implements Unbinder {
    private MoreSearchSortDialog target;

    /**
     * There is no one-argument form, so the caller supplies the root view to search.
     */
    @UiThread
    public MoreSearchSortDialog_ViewBinding(MoreSearchSortDialog target, View source) {
        this.target = target;

        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.RecyclerView, "field 'mRecyclerView'", RecyclerView.class);
        target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.RefreshLayout, "field 'mRefreshLayout'", SmartRefreshLayout.class);
        target.mBackTop = Utils.findRequiredViewAsType(source, R.id.backTop, "field 'mBackTop'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MoreSearchSortDialog target = this.target;
        // A second unbind throws here rather than doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;
        target.mRefreshLayout = null;
        target.mBackTop = null;
    }
}
