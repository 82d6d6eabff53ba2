/*
 * Shows a two-button prompt whose cancel and add buttons run listeners supplied by the caller. The
 * layout is inflated in the constructor but placed into the window only in show(), after
 * super.show(). It is then styled with a half-strength dim, a transparent background so the
 * layout's own shape shows, and a width of 80% of the screen.
 */
package com.pelsatra.reader.read.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.pelsatra.reader.R;
import com.pelsatra.reader.util.DisplayUtils;

public class AddShelfTipDialog extends AlertDialog {

    private View contentView;

    public AddShelfTipDialog(Context context, View.OnClickListener cancelListener, View.OnClickListener addListener) {
        super(context);
        // Taps outside the dialog don't close it, and the buttons don't dismiss it on their own,
        // so the listeners must dismiss it.
        setCanceledOnTouchOutside(false);
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_add_shelf_tip_dialog, null);
        contentView.findViewById(R.id.cancel).setOnClickListener(cancelListener);
        contentView.findViewById(R.id.add).setOnClickListener(addListener);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        // Without a window there is nothing to style, so the dialog is closed instead of being
        // shown half-built.
        if (window == null) {
            dismiss();
            return;
        }
        // The content is set after super.show(), so it replaces the layout the AlertDialog built
        // while showing.
        window.setContentView(contentView);
        window.setDimAmount(0.5f);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        // For example, a 1080-pixel-wide screen gives 864.
        params.width = (int) (DisplayUtils.getScreenWidth() * 0.8f);
        window.setAttributes(params);
        DisplayUtils.setNavigationVisible(window, true);
        DisplayUtils.setStatusBarDark(window, false);
    }
}
