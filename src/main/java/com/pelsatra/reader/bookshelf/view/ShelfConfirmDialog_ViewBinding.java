/*
 * Binds the confirm dialog's selected-count and delete text views to its fields and sends cancel
 * taps to its cancel method. unbind clears them once and throws if called again.
 */
package com.pelsatra.reader.bookshelf.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;

/**
 * Binds the delete confirmation's count and delete button; cancel only dismisses.
 */
public class ShelfConfirmDialog_ViewBinding implements Unbinder {
    private ShelfConfirmDialog target;
    /**
     * Kept only so unbind can remove the cancel listener, since cancel has no field on the dialog.
     */
    private View cancelView;

    @UiThread
    public ShelfConfirmDialog_ViewBinding(ShelfConfirmDialog target, View source) {
        this.target = target;

        target.mSelectNum = Utils.findRequiredViewAsType(source, R.id.selectNum, "field 'mSelectNum'", TextView.class);
        // Bound as a field only; no click is attached to it here.
        target.mDelete = Utils.findRequiredViewAsType(source, R.id.delete, "field 'mDelete'", TextView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.cancel, "method 'cancel'");
        cancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.cancel();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ShelfConfirmDialog target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mSelectNum = null;
        target.mDelete = null;
        // Removing the listener drops its hold on the dialog.
        cancelView.setOnClickListener(null);
        cancelView = null;
    }
}
