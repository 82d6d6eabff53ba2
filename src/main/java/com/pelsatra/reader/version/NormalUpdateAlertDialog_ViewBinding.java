/*
 * ButterKnife binding for NormalUpdateAlertDialog. The constructor looks up the no and yes buttons
 * in the source view and gives each a debouncing listener that calls no() or yes() on the dialog.
 * It keeps both views so unbind can remove the listeners and clear the references. unbind may run
 * only once.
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
 * Binds NormalUpdateAlertDialog's "later" button to no() and its update button to yes(). The
 * dialog looks its views up itself, so only the click handlers are bound here.
 */
public class NormalUpdateAlertDialog_ViewBinding implements Unbinder {
    private NormalUpdateAlertDialog target;

    private View noView;
    private View yesView;

    @UiThread
    public NormalUpdateAlertDialog_ViewBinding(final NormalUpdateAlertDialog target, View source) {
        this.target = target;

        // The lookup throws an exception naming the method when the layout lacks the view.
        View view = Utils.findRequiredView(source, R.id.no, "method 'no'");
        noView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.no();
            }
        });
        // The same local is reused for the second button; each listener captures the final target
        // itself.
        view = Utils.findRequiredView(source, R.id.yes, "method 'yes'");
        yesView = view;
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
        // Because target is cleared first, a second call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        // Removing the listeners stops clicks from reaching a dialog that is no longer bound.
        noView.setOnClickListener(null);
        noView = null;
        yesView.setOnClickListener(null);
        yesView = null;
    }
}
