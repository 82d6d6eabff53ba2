/*
 * Shows the rule for earning ad-free time by watching a video, with a single button that dismisses
 * it. The content is inflated in the constructor with the minute count filled in, then placed into
 * the window in show(), after super.show(). It is then given a half-strength dim, a transparent
 * background, 80% of the screen width and immersive mode turned off.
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

public class RewardAdRuleDialog extends AlertDialog {

    private View contentView;

    public RewardAdRuleDialog(Context context, int config) {
        super(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_reward_ad_rule_dialog, null);
        TextView textView = contentView.findViewById(R.id.minute);
        // The config argument is shown as the number of minutes, on a second line after the line
        // break.
        textView.setText("完成观看视频\n可免广告"+config+"分钟");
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
        // Set after super.show(), so this layout replaces the one the AlertDialog built while
        // showing.
        window.setContentView(contentView);
        window.setDimAmount(0.5f);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (DisplayUtils.getScreenWidth() * 0.8f);
        window.setAttributes(params);
        DisplayUtils.setImmersive(window, false);
    }
}
