/*
 * Connects a NavigatorVH to its layout by looking up the required recyclerView under the given
 * source view; unbind clears that reference again so the holder no longer points at the view.
 */
package com.pelsatra.reader.bookstore.adapter.vh;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;

/**
 * Binds the navigator section's row of entries.
 */
public class NavigatorVH_ViewBinding implements Unbinder {
    private NavigatorVH target;

    @UiThread
    public NavigatorVH_ViewBinding(NavigatorVH target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        NavigatorVH target = this.target;
        // unbind works only once: this.target is nulled after the check, so a second call throws
        // instead of silently passing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
    }
}
