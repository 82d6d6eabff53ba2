/*
 * Binds BaseFragmentActivity's five shared views from the given source view and nulls them on
 * unbind. Unlike the BaseActivity binding it wires no retry click, so the retry view has no
 * listener from here.
 */
package com.pelsatra.reader.common;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;
import com.pelsatra.reader.view.TitleBar;

/**
 * Binds BaseFragmentActivity's views from activity_a_base_layout.
 */
public class BaseFragmentActivity_ViewBinding implements Unbinder {
    private BaseFragmentActivity target;

    @UiThread
    public BaseFragmentActivity_ViewBinding(BaseFragmentActivity target) {
        // Uses the decor view, so the content view must be set before this runs.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public BaseFragmentActivity_ViewBinding(BaseFragmentActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or of the wrong type, so the layout must carry
        // all five.
        target.mLoadView = Utils.findRequiredViewAsType(source, R.id.loadView, "field 'mLoadView'", FrameLayout.class);
        target.mLoadPic = Utils.findRequiredViewAsType(source, R.id.loadImage, "field 'mLoadPic'", ImageView.class);
        target.mErrorView = Utils.findRequiredViewAsType(source, R.id.errorView, "field 'mErrorView'", LinearLayout.class);
        target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.titleBar, "field 'mTitleBar'", TitleBar.class);
        target.mNightMask = Utils.findRequiredView(source, R.id.nightMask, "field 'mNightMask'");
    }

    @Override
    @CallSuper
    public void unbind() {
        // Throws on a second call, because this.target is nulled on the first.
        BaseFragmentActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLoadView = null;
        target.mLoadPic = null;
        target.mErrorView = null;
        target.mTitleBar = null;
        target.mNightMask = null;
    }
}
