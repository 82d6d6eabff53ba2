/*
 * Finds a category card's cover, title and CardView inside the item view once per holder and
 * stores them in the holder's fields; unbind sets them back to null.
 */
package com.pelsatra.reader.rank.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;

/**
 * Binds one category card.
 */
public class SortAdapter$SortViewHolder_ViewBinding implements Unbinder {
    private SortAdapter.SortViewHolder target;

    @UiThread
    public SortAdapter$SortViewHolder_ViewBinding(SortAdapter.SortViewHolder target, View source) {
        this.target = target;

        target.mCover = Utils.findRequiredViewAsType(source, R.id.cover, "field 'mCover'", ImageView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
        // Throws if the card layout lacks a CardView with this id.
        target.mCardView = Utils.findRequiredViewAsType(source, R.id.CardView, "field 'mCardView'", CardView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SortAdapter.SortViewHolder target = this.target;
        // Unbinding twice is rejected with an exception.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCover = null;
        target.mTitle = null;
        target.mCardView = null;
    }
}
