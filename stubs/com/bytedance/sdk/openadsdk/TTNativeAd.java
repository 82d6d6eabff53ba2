// Stand-in for the Pangle (bytedance) ad SDK's native ad: a title, a description, one placeholder
// image; registering its views reports the show, and a tap on the click view reports a click.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

public class TTNativeAd {
    final Context context;
    final AdSlot slot;

    TTNativeAd(Context context, AdSlot slot) { this.context = context; this.slot = slot; }

    public interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);
        void onAdCreativeClick(View view, TTNativeAd ad);
        void onAdShow(TTNativeAd ad);
    }

    public String getTitle() { return TTAdNative.title(slot); }

    public String getDescription() { return "A plain stand-in ad for slot " + slot.codeId; }

    public String getButtonText() { return "View"; }

    public List<TTImage> getImageList() { return Collections.singletonList(new TTImage(TTAdNative.imageUrl(context))); }

    public int getImageMode() { return 3; }

    /**
     * Only clickView reacts and onAdCreativeClick never fires, whereas Pangle also takes creative
     * views and reports the show once the container is visible.
     */
    public void registerViewForInteraction(ViewGroup container, final View clickView, final AdInteractionListener listener) {
        if (listener == null) return;
        clickView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { listener.onAdClicked(v, TTNativeAd.this); }
        });
        TTAdNative.MAIN.post(new Runnable() { public void run() { listener.onAdShow(TTNativeAd.this); } });
    }
}
