/*
 * Looks up a discovery row's cover, title and description views once per holder, stores them in
 * the holder's fields and clears them on unbind.
 */
package com.pelsatra.reader.finder.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;

/**
 * Binds one discovery row.
 */
public class FinderAdapter$FinderViewHolder_ViewBinding implements Unbinder {
    private FinderAdapter.FinderViewHolder target;

    @UiThread
    public FinderAdapter$FinderViewHolder_ViewBinding(FinderAdapter.FinderViewHolder target, View source) {
        this.target = target;

        // Each lookup throws, naming the field, if the row layout lacks the id or the view is of
        // another type.
        target.mCover = Utils.findRequiredViewAsType(source, R.id.cover, "field 'mCover'", ImageView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
        target.mDesc = Utils.findRequiredViewAsType(source, R.id.desc, "field 'mDesc'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        FinderAdapter.FinderViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes any later unbind throw rather than run twice.
        this.target = null;

        target.mCover = null;
        target.mTitle = null;
        target.mDesc = null;
    }
}
