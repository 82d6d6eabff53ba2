/*
 * ButterKnife binding for FinderFragment: the constructor looks up three views in the fragment's
 * root and stores them in its fields, and unbind clears them again. The base class binds and
 * clears the shared fragment views, so its work runs first on bind and last on unbind.
 */
package com.pelsatra.reader.finder;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.Utils;

import com.pelsatra.reader.R;
import com.pelsatra.reader.common.BaseFragment_ViewBinding;
import com.pelsatra.reader.view.MainTitleBarWithSearchBox;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * Binds the discovery tab's search title bar, list and refresh layout on top of the base fragment's views.
 */
public class FinderFragment_ViewBinding extends BaseFragment_ViewBinding {
    private FinderFragment target;

    @UiThread
    public FinderFragment_ViewBinding(FinderFragment target, View source) {
        super(target, source);

        this.target = target;

        // findRequiredViewAsType throws when the id is absent or the view is of another type,
        // naming the field in the message.
        target.mMainTitleBar = Utils.findRequiredViewAsType(source, R.id.MainTitleBar, "field 'mMainTitleBar'", MainTitleBarWithSearchBox.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.RecyclerView, "field 'mRecyclerView'", RecyclerView.class);
        target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.RefreshLayout, "field 'mRefreshLayout'", RefreshLayout.class);
    }

    @Override
    public void unbind() {
        FinderFragment target = this.target;
        // A second unbind throws instead of quietly doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mMainTitleBar = null;
        target.mRecyclerView = null;
        target.mRefreshLayout = null;

        super.unbind();
    }
}
