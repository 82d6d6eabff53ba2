/*
 * Adds the RefreshWebView field on top of the base activity binding and points the retry view at
 * onRetryClick instead of retry.
 */
package com.pelsatra.reader.common;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;
import com.pelsatra.reader.view.webview.RefreshWebView;

/**
 * Binds BaseWebActivity's web view and its retry click after the base bindings; this retry listener
 * replaces the base one on the same view.
 */
public class BaseWebActivity_ViewBinding extends BaseActivity_ViewBinding {
    private BaseWebActivity target;

    private View retryView;

    @UiThread
    public BaseWebActivity_ViewBinding(final BaseWebActivity target, View source) {
        super(target, source);

        this.target = target;

        target.mRefreshWebView = Utils.findRequiredViewAsType(source, R.id.RefreshWebView, "field 'mRefreshWebView'", RefreshWebView.class);
        View view;
        // Same retry id as the base binding: the setOnClickListener below replaces the listener
        // super installed.
        view = Utils.findRequiredView(source, R.id.retry, "method 'onRetryClick'");
        retryView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRetryClick();
            }
        });
    }

    @Override
    public void unbind() {
        BaseWebActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRefreshWebView = null;

        // Clears the listener on the view both bindings share; super.unbind clears it again
        // without harm.
        retryView.setOnClickListener(null);
        retryView = null;

        // Runs last, so base fields stay bound while this binding's fields are cleared.
        super.unbind();
    }
}
