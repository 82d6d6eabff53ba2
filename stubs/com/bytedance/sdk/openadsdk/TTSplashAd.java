// Stand-in for the Pangle (bytedance) ad SDK's splash ad: shows its view, then its time runs out
// after three seconds unless it is tapped.
package com.bytedance.sdk.openadsdk;

import android.view.View;

public class TTSplashAd {
    private final View view;

    TTSplashAd(View view) { this.view = view; }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);
        void onAdShow(View view, int type);
        /**
         * Nothing here ever calls onAdSkip, unlike the Pangle SDK, whose splash view reports its
         * skip button.
         */
        void onAdSkip();
        void onAdTimeOver();
    }

    public View getSplashView() { return view; }

    public void setSplashInteractionListener(final AdInteractionListener listener) {
        final Runnable timeOver = new Runnable() { public void run() { listener.onAdTimeOver(); } };
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { TTAdNative.MAIN.removeCallbacks(timeOver); listener.onAdClicked(v, 1); }
        });
        TTAdNative.MAIN.post(new Runnable() { public void run() { listener.onAdShow(view, 1); } });
        TTAdNative.MAIN.postDelayed(timeOver, 3000);
    }
}
