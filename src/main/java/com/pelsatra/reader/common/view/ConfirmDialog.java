/*
 * Shows a two-button alert and runs the caller's action only after the dialog closes on the
 * positive button.
 */
package com.pelsatra.reader.common.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Asks the user to confirm an action; "确定" runs it, "取消" only closes.
 */
public class ConfirmDialog {

    private ConfirmDialog() {
    }

    public static AlertDialog show(Activity activity, String message, final View.OnClickListener onConfirm) {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", null)
                .create();
        dialog.show();
        // Set after show because getButton returns the button only once the dialog is shown; a
        // listener on the button replaces the default handling, which would otherwise dismiss on
        // its own.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, since this listener takes over the automatic close; a null
                // onConfirm makes the button only close.
                dialog.dismiss();
                if (onConfirm != null) {
                    onConfirm.onClick(v);
                }
            }
        });
        return dialog;
    }
}
