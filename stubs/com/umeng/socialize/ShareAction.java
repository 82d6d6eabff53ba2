// Stand-in for Umeng share's share builder (com.umeng.socialize.ShareAction, not served): hands the
// web page (title, description, link) as text to the platform's app and reports to the listener,
// on the main thread: onStart, then onResult once the app took it, or onError when there is no
// such app.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMWeb media;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb media) {
        this.media = media;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onStart(platform);
                Throwable error = null;
                StringBuilder text = new StringBuilder();
                if (media.getTitle() != null) text.append(media.getTitle()).append('\n');
                if (media.getDescription() != null) text.append(media.getDescription()).append('\n');
                text.append(media.toUrl());
                // WEIXIN and WEIXIN_CIRCLE build the same intent here, while Umeng sends one to a
                // chat and the other to Moments.
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text.toString()).setPackage(platform.getPackageName());
                if (!UMShareAPI.get(activity).isInstall(activity, platform)) {
                    error = new ActivityNotFoundException("no app for " + platform);
                } else {
                    try {
                        activity.startActivity(send);
                    } catch (ActivityNotFoundException e) {
                        error = e;
                    }
                }
                if (listener == null) return;
                // onResult comes once WeChat has opened, not when the share is done, and onCancel
                // never comes, while Umeng reports how the user's share ended.
                if (error == null) listener.onResult(platform);
                else listener.onError(platform, error);
            }
        });
    }
}
