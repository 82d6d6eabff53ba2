/*
 * Extends the base activity binding with the list and refresh layout fields, binding after the
 * base and unbinding before it.
 */
package com.pelsatra.reader.common;

import android.support.annotation.UiThread;
import android.view.View;
import android.support.v7.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import butterknife.internal.Utils;

import com.pelsatra.reader.R;

/**
 * Binds BaseRecyclerActivity's own views after the base bindings.
 */
public class BaseRecyclerActivity_ViewBinding extends BaseActivity_ViewBinding {
    private BaseRecyclerActivity target;

    @UiThread
    public BaseRecyclerActivity_ViewBinding(BaseRecyclerActivity target, View source) {
        // Runs first so the base fields and the retry listener exist before the list views are
        // looked up.
        super(target, source);

        // Kept separately because the base class's target field is private.
        this.target = target;

        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.RecyclerView, "field 'mRecyclerView'", RecyclerView.class);
        target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.RefreshLayout, "field 'mRefreshLayout'", SmartRefreshLayout.class);
    }

    @Override
    public void unbind() {
        // Clears its own fields before super.unbind, which then throws on a repeated call through
        // the base check.
        BaseRecyclerActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;
        target.mRefreshLayout = null;

        super.unbind();
    }
}
