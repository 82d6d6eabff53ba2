/*
 * ButterKnife binding for ForceUpdateAlertDialog. The constructor finds the yes button in the
 * inflated source view and attaches a debouncing listener that calls target.yes(). unbind detaches
 * that listener and drops both references, and it may run only once.
 */
package com.pelsatra.reader.version;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;

/**
 * Binds ForceUpdateAlertDialog's install button to yes(). The dialog looks its views up itself,
 * so only the click handler is bound here.
 */
public class ForceUpdateAlertDialog_ViewBinding implements Unbinder {
    private ForceUpdateAlertDialog target;

    private View yesView;

    @UiThread
    public ForceUpdateAlertDialog_ViewBinding(final ForceUpdateAlertDialog target, View source) {
        this.target = target;

        // Throws with this description when the layout has no view with id yes.
        View view = Utils.findRequiredView(source, R.id.yes, "method 'yes'");
        yesView = view;
        // The debouncing listener ignores clicks that arrive right after one it has handled.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.yes();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // A second call throws here, since target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        yesView.setOnClickListener(null);
        yesView = null;
    }
}
