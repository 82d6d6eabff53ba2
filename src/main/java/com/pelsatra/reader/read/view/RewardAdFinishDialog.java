/*
 * Shows a notice with the number of ad-free minutes earned and a single button that dismisses it.
 * The content is inflated once in the constructor and placed into the window in show(), after
 * super.show(). It is then given a half-strength dim, a transparent background, 80% of the screen
 * width and immersive mode turned off.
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
import android.widget.TextView;

import com.pelsatra.reader.R;
import com.pelsatra.reader.util.DisplayUtils;

/**
 * 激励视频达标提示框
 */
public class RewardAdFinishDialog extends AlertDialog {

    private View contentView;

    public RewardAdFinishDialog(Context context, int minute) {
        super(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_reward_ad_finish_dialog, null);
        TextView textView = contentView.findViewById(R.id.minute);
        // The minute count is inserted as given; a value of 30 shows 30 in the sentence.
        textView.setText("已获得免广告"+minute+"分钟福利!");
        contentView.findViewById(R.id.IKnow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        // Without a window the dialog is closed instead of being shown unstyled.
        if (window == null) {
            dismiss();
            return;
        }
        window.setContentView(contentView);
        window.setDimAmount(0.5f);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        // For example, a 720-pixel-wide screen gives a 576-pixel dialog.
        params.width = (int) (DisplayUtils.getScreenWidth() * 0.8f);
        window.setAttributes(params);
        DisplayUtils.setImmersive(window, false);
    }
}
