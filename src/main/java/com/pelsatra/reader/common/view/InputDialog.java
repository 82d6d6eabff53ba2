/*
 * Shows a single-line text field in an alert and passes the edited text to the callback on the
 * positive button.
 */
package com.pelsatra.reader.common.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * Edits one line of text, starting from the current value; "确定" hands the text to the callback.
 */
public class InputDialog {

    public interface Callback {
        void onConfirm(String content);
    }

    private InputDialog() {
    }

    public static AlertDialog show(Activity activity, String text, final Callback callback) {
        final EditText editText = new EditText(activity);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setSingleLine(true);
        editText.setText(text);
        // Puts the cursor after the existing text so typing continues from the end.
        editText.setSelection(editText.getText().length());
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(editText)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Called without a null check, so callback must not be null.
                        callback.onConfirm(editText.getText().toString());
                    }
                })
                .create();
        // The dialog is already showing when returned; the caller may keep it to dismiss it.
        dialog.show();
        return dialog;
    }
}
