// Stand-in for the GDT (Tencent ads) SDK's express ad view: render() shows the stand-in ad's title
// and reports render success and exposure on the main looper; a tap reports a click.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class NativeExpressADView extends TextView {
    private NativeExpressAD.NativeExpressADListener listener;
    private final BoundData data;

    NativeExpressADView(Context context, String posId, NativeExpressAD.NativeExpressADListener l) {
        super(context);
        listener = l;
        data = new BoundData("Stand-in ad " + posId);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(60, 130, 90));
        setMinHeight(120);
        setOnClickListener(new OnClickListener() { public void onClick(View v) { if (listener != null) listener.onADClicked(NativeExpressADView.this); } });
    }

    /** What the ad shows. */
    public static class BoundData {
        private final String title;

        BoundData(String title) { this.title = title; }

        public String getTitle() { return title; }
    }

    public BoundData getBoundData() { return data; }

    /**
     * Rendering always succeeds here and onRenderFail is never called. Exposure is reported at
     * once, not when the ad actually comes on screen as in the real SDK.
     */
    public void render() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) return;
                setText(data.getTitle());
                listener.onRenderSuccess(NativeExpressADView.this);
                if (listener != null) listener.onADExposure(NativeExpressADView.this);
            }
        });
    }

    public void destroy() { listener = null; }
}
