// Stand-in for the Pangle (bytedance) ad SDK's feed ad: a native ad that also gives a view.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

public class TTFeedAd extends TTNativeAd {
    private View adView;

    TTFeedAd(Context context, AdSlot slot) { super(context, slot); }

    public interface VideoAdListener {
        void onVideoLoad(TTFeedAd ad);
        void onVideoError(int errorCode, int extraCode);
        void onVideoAdStartPlay(TTFeedAd ad);
        void onVideoAdPaused(TTFeedAd ad);
        void onVideoAdContinuePlay(TTFeedAd ad);
    }

    public View getAdView() {
        if (adView == null) adView = TTAdNative.adView(context, slot);
        return adView;
    }

    /** The stand-in's ad is a still image, so no video event follows. */
    public void setVideoAdListener(VideoAdListener listener) { }
}
