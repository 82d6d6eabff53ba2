/*
 * Confirmation dialog for deleting shelf books: it shows the selected count and, when the delete
 * view is tapped, dismisses itself and then runs the supplied listener. The layout is inflated and
 * bound in the constructor but only installed on the window in show().
 */
package com.pelsatra.reader.bookshelf.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelsatra.reader.R;
import com.pelsatra.reader.util.DisplayUtils;

public class ShelfConfirmDialog extends AlertDialog
{
    private View contentView;

    @BindView(R.id.selectNum)
    public TextView mSelectNum;
    @BindView(R.id.delete)
    public TextView mDelete;

    public ShelfConfirmDialog(Context context, int selectNum, final View.OnClickListener listener)
    {
        super(context);

        setCancelable(true);
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_book_shelf_confirm_dialog, null);
        ButterKnife.bind(this, contentView);

        mSelectNum.setText(String.valueOf(selectNum));
        mDelete.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // Dismissing first means the listener runs while the dialog is already closing;
                // with a null listener the tap just closes it.
                dismiss();
                if (listener != null)
                    listener.onClick(v);
            }
        });
    }

    @Override
    public void show()
    {
        super.show();
        Window window = getWindow();
        // Set after super.show() so this layout replaces the one AlertDialog installs when shown;
        // the transparent background and full screen width let the layout draw its own frame.
        window.setContentView(contentView);
        window.setWindowAnimations(R.style.DialogAlphaAnim);
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = DisplayUtils.getScreenWidth();
        window.setAttributes(params);
    }

    @OnClick(R.id.cancel)
    @Override
    public void cancel()
    {
        // Only dismisses, so the cancel view and back presses close the dialog without running the
        // base cancel() path or any cancel listener.
        dismiss();
    }
}
