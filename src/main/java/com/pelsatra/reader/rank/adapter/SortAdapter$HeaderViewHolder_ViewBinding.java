/*
 * Attaches click listeners to four buttons of the category page header, calling the holder's
 * collect, finish, update and pursue methods; no view is stored on the holder itself. Each button
 * is kept here so unbind can detach its listener, and unbind must run at most once.
 */
package com.pelsatra.reader.rank.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;

/**
 * Wires the four rank buttons of the category page header.
 */
public class SortAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
    private SortAdapter.HeaderViewHolder target;
    private View collectView;
    private View finishView;
    private View updateView;
    private View pursueView;

    @UiThread
    public SortAdapter$HeaderViewHolder_ViewBinding(SortAdapter.HeaderViewHolder target, View source) {
        this.target = target;

        View view;
        // The description names only the method, since no field receives this view; a missing id
        // throws with that text.
        view = Utils.findRequiredView(source, R.id.collect, "method 'collect'");
        collectView = view;
        // The debouncing listener ignores rapid repeat clicks, so a double tap runs collect once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.collect();
            }
        });
        view = Utils.findRequiredView(source, R.id.finish, "method 'finish'");
        finishView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.finish();
            }
        });
        view = Utils.findRequiredView(source, R.id.update, "method 'update'");
        updateView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.update();
            }
        });
        view = Utils.findRequiredView(source, R.id.pursue, "method 'pursue'");
        pursueView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.pursue();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        SortAdapter.HeaderViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling target first means a second unbind throws.
        this.target = null;

        // Removing each listener ends the link from the views back to the holder.
        collectView.setOnClickListener(null);
        collectView = null;
        finishView.setOnClickListener(null);
        finishView = null;
        updateView.setOnClickListener(null);
        updateView = null;
        pursueView.setOnClickListener(null);
        pursueView = null;
    }
}
