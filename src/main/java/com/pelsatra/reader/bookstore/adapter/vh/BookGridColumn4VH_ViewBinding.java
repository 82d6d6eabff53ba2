/*
 * Binds a grid section holder's grid, title and func link, and sends taps on the link to the
 * holder's func method. unbind clears the fields and removes that listener, once only.
 */
package com.pelsatra.reader.bookstore.adapter.vh;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;

/**
 * Binds a grid section's title, "more" link and grid; the link opens the whole recommend group.
 */
public class BookGridColumn4VH_ViewBinding implements Unbinder {
    private BookGridColumn4VH target;
    /**
     * Extra reference so unbind can detach the listener after the func field is null.
     */
    private View funcView;

    @UiThread
    public BookGridColumn4VH_ViewBinding(BookGridColumn4VH target, View source) {
        this.target = target;

        // A missing id or a wrong view type throws IllegalStateException naming the field.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        View view;
        // The func view is both the field, after a checked cast to TextView, and the debounced
        // click target.
        view = Utils.findRequiredView(source, R.id.func, "field 'func' and method 'func'");
        target.func = Utils.castView(view, R.id.func, "field 'func'", TextView.class);
        funcView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.func();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        BookGridColumn4VH target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.func = null;
        target.title = null;
        funcView.setOnClickListener(null);
        funcView = null;
    }
}
