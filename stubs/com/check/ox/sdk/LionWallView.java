// Stand-in for the TUIA "Lion" ad SDK's floating ad view: loadAd shows one plain stand-in ad and
// reports it received and exposed on the main looper; a tap reports a click.
package com.check.ox.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class LionWallView extends TextView {
    private LionListener listener;

    public LionWallView(Context context) { this(context, null); }

    public LionWallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(200, 90, 140));
        setOnClickListener(new OnClickListener() { public void onClick(View v) { if (listener != null) listener.onAdClick(); } });
    }

    public void setAdListener(LionListener listener) { this.listener = listener; }

    public void loadAd(final int slotId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) return;
                setText("Ad " + slotId);
                listener.onReceiveAd();
                if (listener != null) listener.onAdExposure();
            }
        });
    }

    public void destroy() { listener = null; }
}
