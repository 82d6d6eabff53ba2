/*
 * Shows a bottom-aligned dialog listing rows from an ItemAdapter, with thin separators and a
 * cancel button. ButterKnife binds mItemGroup and mCancel from the inflated layout in the
 * constructor. setItems fills the group, and show installs the layout at 90% of the screen width.
 */
package com.pelsatra.reader.common.view;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.library.radiusview.RadiusLinearLayout;
import com.pelsatra.reader.R;
import com.pelsatra.reader.util.DensityUtil;
import com.pelsatra.reader.util.DisplayUtils;

public class BottomSheet extends AlertDialog {
    @BindView(R.id.ItemGroup)
    RadiusLinearLayout mItemGroup;
    @BindView(R.id.cancel)
    TextView mCancel;
    private View contentView;

    public BottomSheet(Context context) {
        super(context, R.style.BottomSheetDialogStyle);
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_bottom_sheet, null);
        ButterKnife.bind(this, contentView);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Bound to the cancel button and also overrides Dialog.cancel, so both paths only dismiss.
     */
    @Override
    @OnClick(R.id.cancel)
    public void cancel() {
        dismiss();
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        // Set after super.show so this layout replaces what AlertDialog installs.
        window.setContentView(contentView);
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        // For example, a 1080 px wide screen gives a 972 px wide sheet.
        lp.width = (int) (0.9f * DisplayUtils.getScreenWidth());
        window.setAttributes(lp);
    }

    /**
     * Appends rows, so calling it twice adds a second set. Each row dismisses the sheet before
     * reporting its position, and the method returns this for chaining.
     */
    public BottomSheet setItems(@NonNull final ItemAdapter adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i);
            final int position = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    adapter.onItemClick(position);
                }
            });
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            mItemGroup.addView(view, new LinearLayout.LayoutParams(-1, -2));
            // Separators go only between rows: 3 rows get 2 separators, and a single row gets
            // none.
            if (i != adapter.getCount() - 1) {
                View separate = new View(getContext());
                separate.setBackgroundColor(0xfff2f2f2);
                mItemGroup.addView(separate, new LinearLayout.LayoutParams(-1, DensityUtil.dpToPx(1.0f)));
            }
        }
        return this;
    }

    public interface ItemAdapter {
        int getCount();

        View getView(int position);

        void onItemClick(int position);
    }
}
