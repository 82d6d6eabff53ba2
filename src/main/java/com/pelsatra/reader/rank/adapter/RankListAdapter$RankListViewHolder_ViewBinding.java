/*
 * Fills a rank row holder's cover, rank image, title, description and two rounded label views from
 * its item view. Unbind empties those fields so the holder no longer points at the views.
 */
package com.pelsatra.reader.rank.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.library.radiusview.RadiusTextView;
import com.pelsatra.reader.R;

/**
 * Binds one row of a rank list.
 */
public class RankListAdapter$RankListViewHolder_ViewBinding implements Unbinder {
    private RankListAdapter.RankListViewHolder target;

    @UiThread
    public RankListAdapter$RankListViewHolder_ViewBinding(RankListAdapter.RankListViewHolder target, View source) {
        this.target = target;

        // Each required lookup throws if the row layout has no view with this id or the view is
        // not of the named class; the field name goes into the message.
        target.mCover = Utils.findRequiredViewAsType(source, R.id.cover, "field 'mCover'", ImageView.class);
        target.mRank = Utils.findRequiredViewAsType(source, R.id.rank, "field 'mRank'", ImageView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
        target.mDesc = Utils.findRequiredViewAsType(source, R.id.desc, "field 'mDesc'", TextView.class);
        target.mSort = Utils.findRequiredViewAsType(source, R.id.sort, "field 'mSort'", RadiusTextView.class);
        target.mFinish = Utils.findRequiredViewAsType(source, R.id.finish, "field 'mFinish'", RadiusTextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        RankListAdapter.RankListViewHolder target = this.target;
        // A second unbind throws because target was already nulled.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCover = null;
        target.mRank = null;
        target.mTitle = null;
        target.mDesc = null;
        target.mSort = null;
        target.mFinish = null;
    }
}
