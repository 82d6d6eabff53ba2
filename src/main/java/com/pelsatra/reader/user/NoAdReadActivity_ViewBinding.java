/*
 * Butter Knife binding for NoAdReadActivity. It runs the base bindings, stores the rule list, and
 * sends clicks on the Wx and Ali buttons to target.Wx() and target.ali(). The button views are
 * kept so unbind can detach their listeners.
 */
package com.pelsatra.reader.user;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;
import com.pelsatra.reader.common.BaseActivity_ViewBinding;

/**
 * Binds NoAdReadActivity's rule list and its two pay buttons after the base bindings.
 */
public class NoAdReadActivity_ViewBinding extends BaseActivity_ViewBinding {
    private NoAdReadActivity target;

    private View wxView;
    private View aliView;

    @UiThread
    public NoAdReadActivity_ViewBinding(NoAdReadActivity target) {
        // With no view given, the activity's decor view is searched, so the content view must
        // already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public NoAdReadActivity_ViewBinding(final NoAdReadActivity target, View source) {
        super(target, source);

        this.target = target;

        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.RecyclerView, "field 'mRecyclerView'", RecyclerView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.Wx, "method 'Wx'");
        wxView = view;
        // The debouncing listener ignores a second click in quick succession, so a double tap
        // starts one payment.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.Wx();
            }
        });
        view = Utils.findRequiredView(source, R.id.Ali, "method 'ali'");
        aliView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.ali();
            }
        });
    }

    @Override
    public void unbind() {
        NoAdReadActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;

        // The listeners capture target, so they are removed before the base unbind so that they no
        // longer refer to the activity.
        wxView.setOnClickListener(null);
        wxView = null;

        aliView.setOnClickListener(null);
        aliView = null;

        super.unbind();
    }
}
