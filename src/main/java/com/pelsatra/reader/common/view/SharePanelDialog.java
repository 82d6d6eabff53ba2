/*
 * Shows a bottom share panel with WeChat chat, WeChat moments and copy-link buttons for a prepared
 * UMWeb. The static showSharePanel builds and shows it. Each WeChat button checks that WeChat is
 * installed, records shareType and platform, dismisses and calls share2, which runs a UMeng
 * ShareAction. Its listener reports a successful share through ReportHelper.uploadShare with
 * shareId, itemId and shareType. Copying the link only puts shareMedia.toUrl() on the clipboard
 * and reports nothing.
 */
package com.pelsatra.reader.common.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ReportHelper;
import com.pelsatra.reader.read.view.ReadSettings;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.DisplayUtils;
import com.pelsatra.reader.util.ToastUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class SharePanelDialog extends AlertDialog {

    /**
     * Inflated once in the constructor; show sets it as the window content.
     */
    private final View panelView;

    private Activity activity;
    private SHARE_MEDIA platform;
    private int itemId;
    private int shareId;
    private UMWeb shareMedia;
    /**
     * Set by the button just clicked (2 for chat, 3 for moments) and read later by listener when a
     * share succeeds, so it must be assigned before share2 runs.
     */
    private int shareType;

    /**
     * The only way to create the dialog, since the constructor is private.
     */
    public static void showSharePanel(Activity activity, int itemId, int shareId, UMWeb shareMedia) {
        new SharePanelDialog(activity, itemId, shareId, shareMedia).show();
    }

    private SharePanelDialog(final Activity activity, int itemId, int shareId, final UMWeb shareMedia) {
        super(activity);
        this.activity = activity;
        this.itemId = itemId;
        this.shareId = shareId;
        this.shareMedia = shareMedia;
        setCancelable(true);
        panelView = LayoutInflater.from(activity).inflate(R.layout.layout_share_panel, null);

        panelView.findViewById(R.id.wx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Without WeChat installed, the panel stays open and only a toast is shown.
                    if (UMShareAPI.get(activity).isInstall(activity, SHARE_MEDIA.WEIXIN)) {
                        dismiss();
                        shareType = 2;
                        platform = SHARE_MEDIA.WEIXIN;
                        share2();
                    } else {
                        ToastUtil.showIconToast(2, "您未安装微信！");
                    }
                } catch (Exception e) {
                    // Exceptions only reach AppLog.logInfo; the user sees nothing.
                    AppLog.logInfo(e.getMessage());
                }
            }
        });

        panelView.findViewById(R.id.wxc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Moments sharing is gated by the same WEIXIN install check, then sends to
                    // WEIXIN_CIRCLE.
                    if (UMShareAPI.get(activity).isInstall(activity, SHARE_MEDIA.WEIXIN)) {
                        dismiss();
                        shareType = 3;
                        platform = SHARE_MEDIA.WEIXIN_CIRCLE;
                        share2();
                    } else {
                        ToastUtil.showIconToast(2, "您未安装微信！");
                    }
                } catch (Exception e) {
                    AppLog.logInfo(e.getMessage());
                }
            }
        });

        panelView.findViewById(R.id.link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // A null clipboard manager returns with no toast, after the panel is already
                // dismissed.
                if (clipboardManager == null) {
                    return;
                }
                // The clip label is null, so only the URL text is copied.
                ClipData clipData = ClipData.newPlainText(null, shareMedia.toUrl());
                clipboardManager.setPrimaryClip(clipData);
                ToastUtil.showIconToast(1, "复制链接成功！");
            }
        });

        // Shows an overlay view when ReadSettings reports night mode, and hides it otherwise.
        panelView.findViewById(R.id.night_cover_view_id).setVisibility(ReadSettings.isNightMode() ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses the platform field set by the calling button, and listener receives the outcome.
     */
    private void share2() {

        new ShareAction(activity)
                .setPlatform(platform)
                .withMedia(shareMedia)
                .setCallback(listener)
                .share();
    }

    /**
     * An inner instance created with the dialog, so its callbacks read this dialog's shareId,
     * itemId, shareType and shareMedia even after dismiss.
     */
    private UMShareListener listener = new UMShareListener() {

        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            ToastUtil.showToast("分享成功！");
            // Only successful shares are reported; errors and cancels just show a toast.
            ReportHelper.uploadShare(shareId, itemId, shareType, shareMedia.toUrl());
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            ToastUtil.showToast("分享失败！");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            ToastUtil.showToast("分享取消！");
        }
    };

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        window.setContentView(panelView);
        window.setGravity(Gravity.BOTTOM);
        // Full screen width at the bottom, with a transparent window background so only the panel
        // layout is drawn.
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = DisplayUtils.getScreenWidth();
        window.setAttributes(lp);
    }

}
