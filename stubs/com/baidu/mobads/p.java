// Stand-in for the Baidu mobads splash ad (under the shrunken name the code uses): puts one plain
// stand-in ad into the container on the main looper, reports it present, dismisses it after the
// splash time.
package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class p {
    private static int sMaxSeconds = 3;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private r listener;

    public p(final Context context, final ViewGroup container, r l, final String placeId, boolean canClick) {
        listener = l;
        handler.post(new Runnable() {
            public void run() {
                if (listener == null) return;
                TextView view = new TextView(context);
                view.setText("Stand-in ad " + placeId);
                view.setGravity(Gravity.CENTER);
                view.setTextColor(Color.WHITE);
                view.setBackgroundColor(Color.rgb(150, 80, 60));
                // Taps always report a click because canClick is ignored, whereas Baidu's splash
                // honours it.
                view.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (listener != null) listener.c(); } });
                container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                listener.a();
                handler.postDelayed(new Runnable() { public void run() { if (listener != null) listener.b(); } }, Math.min(sMaxSeconds, 3) * 1000L);
            }
        });
    }

    /** Sets the longest splash time in seconds. */
    public static void b(int seconds) { sMaxSeconds = seconds; }

    /** Destroys the splash; nothing more is reported. */
    public void a() { listener = null; handler.removeCallbacksAndMessages(null); }
}
