// Stand-in for the Pangle (bytedance) ad SDK's express ad: render() hands its view over, then shows.
package com.bytedance.sdk.openadsdk;

import android.view.View;

public class TTNativeExpressAd {
    private final View view;
    private ExpressAdInteractionListener listener;

    TTNativeExpressAd(View view) { this.view = view; }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);
        void onAdShow(View view, int type);
        void onRenderFail(View view, String msg, int code);
        void onRenderSuccess(View view, float width, float height);
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { if (TTNativeExpressAd.this.listener != null) TTNativeExpressAd.this.listener.onAdClicked(v, 1); }
        });
    }

    public void render() {
        TTAdNative.MAIN.post(new Runnable() {
            public void run() {
                if (listener == null) return;
                // Reports a width and height of 0 and never calls onRenderFail, whereas Pangle
                // gives the rendered size or a render failure.
                listener.onRenderSuccess(view, 0, 0);
                listener.onAdShow(view, 1);
            }
        });
    }

    public void destroy() { listener = null; }
}
