// Stand-in for the iclicash ad SDK's request: InvokeADV delivers one plain stand-in ad (title,
// description, a placeholder image) to the content listener on the main looper.
package com.iclicash.advlib.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    private final ICliFactory factory;
    private ICliUtils.AdContentListener listener;

    AdRequest(ICliFactory factory) { this.factory = factory; }

    public void bindAdContentListener(ICliUtils.AdContentListener listener) { this.listener = listener; }

    /**
     * The formatId argument is ignored; the ad is built locally from the slot id, and with image
     * auto-download on it carries one solid-colour bitmap of at least 1x1.
     */
    public void InvokeADV(final String slotId, int formatId, final int width, final int height) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) return;
                ICliBundle bundle = new ICliBundle();
                bundle.DataContent = 1;
                bundle.img_extra_title = "Stand-in ad " + slotId;
                bundle.img_extra_desc = "A plain stand-in ad for slot " + slotId;
                bundle.bmpurlarr = new String[]{"android.resource://" + factory.activity.getPackageName() + "/drawable/default_banner"};
                if (factory.imageAutoDownload) {
                    Bitmap bmp = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
                    bmp.eraseColor(Color.rgb(200, 160, 60));
                    bundle.bmparr = new Bitmap[]{bmp};
                }
                listener.onContentDelivered(bundle);
            }
        });
    }
}
