/*
 * Holds the banner view for the discovery list's header holder while it is bound, and drops the
 * reference on unbind so the holder no longer points at the view.
 */
package com.pelsatra.reader.finder.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;
import com.pelsatra.reader.view.AutoRollViewPager;

/**
 * Binds the discovery banner.
 */
public class FinderAdapter$FinderHeaderHolder_ViewBinding implements Unbinder {
    private FinderAdapter.FinderHeaderHolder target;

    @UiThread
    public FinderAdapter$FinderHeaderHolder_ViewBinding(FinderAdapter.FinderHeaderHolder target, View source) {
        this.target = target;

        // Throws if the inflated header has no bannerView of type AutoRollViewPager.
        target.mAutoRollBanner = Utils.findRequiredViewAsType(source, R.id.bannerView, "field 'mAutoRollBanner'", AutoRollViewPager.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        FinderAdapter.FinderHeaderHolder target = this.target;
        // Unbinding twice is an error; the first call nulls target, so the second is caught here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mAutoRollBanner = null;
    }
}
