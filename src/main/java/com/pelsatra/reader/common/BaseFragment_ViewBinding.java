/*
 * Binds BaseFragment's four shared views from the source view it is given and routes taps on the
 * retry view to BaseFragment.retry; unbind clears the fields and the listener, and works once.
 */
package com.pelsatra.reader.common;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;
import com.pelsatra.reader.view.TitleBar;

/**
 * Binds BaseFragment's views from activity_a_base_layout and its retry click. Subclass bindings
 * extend this one and call super first.
 */
public class BaseFragment_ViewBinding implements Unbinder {
    private BaseFragment target;

    private View retryView;

    @UiThread
    public BaseFragment_ViewBinding(final BaseFragment target, View source) {
        this.target = target;

        target.mLoadView = Utils.findRequiredViewAsType(source, R.id.loadView, "field 'mLoadView'", FrameLayout.class);
        target.mLoadPic = Utils.findRequiredViewAsType(source, R.id.loadImage, "field 'mLoadPic'", ImageView.class);
        target.mErrorView = Utils.findRequiredViewAsType(source, R.id.errorView, "field 'mErrorView'", LinearLayout.class);
        target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.titleBar, "field 'mTitleBar'", TitleBar.class);
        View view;
        view = Utils.findRequiredView(source, R.id.retry, "method 'retry'");
        retryView = view;
        // Debounced, so repeated taps before the first is handled run retry once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.retry();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // Nulling this.target first makes any later unbind throw rather than clear fields twice.
        BaseFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLoadView = null;
        target.mLoadPic = null;
        target.mErrorView = null;
        target.mTitleBar = null;

        // Dropping the listener stops the retry view keeping the fragment reachable.
        retryView.setOnClickListener(null);
        retryView = null;
    }
}
