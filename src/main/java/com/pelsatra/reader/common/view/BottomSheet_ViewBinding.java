/*
 * Binds BottomSheet's item group and cancel view and routes cancel taps to BottomSheet.cancel;
 * unbind clears them and may run only once.
 */
package com.pelsatra.reader.common.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.library.radiusview.RadiusLinearLayout;
import com.pelsatra.reader.R;

/**
 * Binds BottomSheet's item group and cancel button from layout_bottom_sheet.
 */
public class BottomSheet_ViewBinding implements Unbinder {
    private BottomSheet target;

    private View cancelView;

    @UiThread
    public BottomSheet_ViewBinding(final BottomSheet target, View source) {
        this.target = target;

        target.mItemGroup = Utils.findRequiredViewAsType(source, R.id.ItemGroup, "field 'mItemGroup'", RadiusLinearLayout.class);
        View view;
        // One lookup serves both the field and the click; castView then throws if the view is not
        // a TextView.
        view = Utils.findRequiredView(source, R.id.cancel, "field 'mCancel' and method 'cancel'");
        target.mCancel = Utils.castView(view, R.id.cancel, "field 'mCancel'", TextView.class);
        cancelView = view;
        // Debounced, so a double tap calls cancel once.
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
        // this.target is nulled before fields are cleared, so a second unbind throws.
        BottomSheet target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mItemGroup = null;
        target.mCancel = null;

        // Removing the listener stops the cancel view holding the sheet.
        cancelView.setOnClickListener(null);
        cancelView = null;
    }
}
