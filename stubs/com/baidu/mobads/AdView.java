// Stand-in for the Baidu mobads banner view: once given its listener it shows one plain stand-in
// ad and reports ready and shown on the main looper; a tap reports a click.
package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public class AdView extends TextView {
    private d_2 listener;

    public AdView(Context context, String placeId) {
        super(context);
        setText("Stand-in ad " + placeId);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(150, 80, 60));
        setOnClickListener(new OnClickListener() { public void onClick(View v) { if (listener != null) listener.b(new JSONObject()); } });
    }

    public void setListener(d_2 l) {
        listener = l;
        // Reports ready and shown as soon as a listener is set, with no network load, so failure
        // is never reported.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) return;
                listener.a(AdView.this);
                if (listener != null) listener.a(new JSONObject());
            }
        });
    }

    /** Destroys the banner. */
    public void a() { listener = null; }
}
