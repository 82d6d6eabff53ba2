/*
 * Butter Knife binding for one row of NoAdReadActivity's rule list. The constructor finds the
 * money, free-day and frame views in the row and stores them in the holder, and unbind clears them
 * again.
 */
package com.pelsatra.reader.user;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.library.radiusview.RadiusLinearLayout;
import com.pelsatra.reader.R;

/**
 * Binds one pay rule cell.
 */
public class NoAdReadActivity$NoAdHolder_ViewBinding implements Unbinder {
    private NoAdReadActivity.NoAdHolder target;

    @UiThread
    public NoAdReadActivity$NoAdHolder_ViewBinding(NoAdReadActivity.NoAdHolder target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the view is absent or of another type; the quoted text
        // names the field in that error.
        target.mMoney = Utils.findRequiredViewAsType(source, R.id.money, "field 'mMoney'", TextView.class);
        target.mFreeDay = Utils.findRequiredViewAsType(source, R.id.freeDay, "field 'mFreeDay'", TextView.class);
        target.mFrame = Utils.findRequiredViewAsType(source, R.id.frame, "field 'mFrame'", RadiusLinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        NoAdReadActivity.NoAdHolder target = this.target;
        // Because target is nulled below, a second unbind throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mMoney = null;
        target.mFreeDay = null;
        target.mFrame = null;
    }
}
