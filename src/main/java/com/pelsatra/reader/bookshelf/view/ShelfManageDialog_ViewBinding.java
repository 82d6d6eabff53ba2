/*
 * Binds the manage dialog's title bar, grid and four text buttons to its fields, and sends taps on
 * delete, top, detail and share to the dialog method of the same name. Every view is required, so
 * the layout must contain all six ids. unbind may run only once: it clears the fields, then
 * detaches each listener through the view references kept here.
 */
package com.pelsatra.reader.bookshelf.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;
import com.pelsatra.reader.view.MainTitleBar;

/**
 * Binds the manage sheet's grid and its four action buttons.
 */
public class ShelfManageDialog_ViewBinding implements Unbinder {
    private ShelfManageDialog target;
    /**
     * One kept view per button, so unbind can still reach each button after the dialog's fields
     * are nulled.
     */
    private View deleteView;
    private View topView;
    private View detailView;
    private View shareView;

    @UiThread
    public ShelfManageDialog_ViewBinding(ShelfManageDialog target, View source) {
        this.target = target;

        target.mMainTitleBar = Utils.findRequiredViewAsType(source, R.id.MainTitleBar, "field 'mMainTitleBar'", MainTitleBar.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.RecyclerView, "field 'mRecyclerView'", RecyclerView.class);
        View view;
        // Each button is looked up once and serves both as its field, after a checked cast, and as
        // the click target; the other three buttons follow the same pattern.
        view = Utils.findRequiredView(source, R.id.delete, "field 'mDelete' and method 'delete'");
        target.mDelete = Utils.castView(view, R.id.delete, "field 'mDelete'", TextView.class);
        deleteView = view;
        // Taps that arrive before the main thread has run its next queued task are ignored, so a
        // quick double tap calls delete only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.delete();
            }
        });
        view = Utils.findRequiredView(source, R.id.top, "field 'mTop' and method 'top'");
        target.mTop = Utils.castView(view, R.id.top, "field 'mTop'", TextView.class);
        topView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.top();
            }
        });
        view = Utils.findRequiredView(source, R.id.detail, "field 'mDetail' and method 'detail'");
        target.mDetail = Utils.castView(view, R.id.detail, "field 'mDetail'", TextView.class);
        detailView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.detail();
            }
        });
        view = Utils.findRequiredView(source, R.id.share, "field 'mShare' and method 'share'");
        target.mShare = Utils.castView(view, R.id.share, "field 'mShare'", TextView.class);
        shareView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.share();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ShelfManageDialog target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is nulled before the fields, so a second unbind throws IllegalStateException
        // instead of running the cleanup again.
        this.target = null;

        target.mMainTitleBar = null;
        target.mRecyclerView = null;
        target.mDelete = null;
        target.mTop = null;
        target.mDetail = null;
        target.mShare = null;
        // The listeners hold the dialog, so they are removed from every button.
        deleteView.setOnClickListener(null);
        deleteView = null;
        topView.setOnClickListener(null);
        topView = null;
        detailView.setOnClickListener(null);
        detailView = null;
        shareView.setOnClickListener(null);
        shareView = null;
    }
}
