// Stand-in for the Pangle (bytedance) ad SDK's banner: a view that reports its show and its taps.
package com.bytedance.sdk.openadsdk;

import android.view.View;

public class TTBannerAd {
    private final View view;

    TTBannerAd(View view) { this.view = view; }

    public interface AdInteractionListener { void onAdClicked(View view, int type); void onAdShow(View view, int type); }

    public View getBannerView() { return view; }

    public void setBannerInteractionListener(final AdInteractionListener listener) {
        view.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { listener.onAdClicked(v, 1); } });
        // Show is reported as soon as the listener is set, not on display as in Pangle.
        TTAdNative.MAIN.post(new Runnable() { public void run() { listener.onAdShow(view, 1); } });
    }
}
