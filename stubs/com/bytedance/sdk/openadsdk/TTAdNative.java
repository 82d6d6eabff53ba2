// Stand-in for the Pangle (bytedance) ad SDK's loader: each request answers, on the main looper,
// with one plain stand-in ad (title, description, a placeholder image, a view), or with an error
// when the slot has no code id.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TTAdNative {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Context context;

    TTAdNative(Context context) { this.context = context; }

    public interface BannerAdListener { void onError(int code, String msg); void onBannerAdLoad(TTBannerAd ad); }

    public interface FeedAdListener { void onError(int code, String msg); void onFeedAdLoad(List<TTFeedAd> ads); }

    public interface SplashAdListener { void onError(int code, String msg); void onTimeout(); void onSplashAdLoad(TTSplashAd ad); }

    public interface NativeExpressAdListener { void onError(int code, String msg); void onNativeExpressAdLoad(List<TTNativeExpressAd> ads); }

    public interface RewardVideoAdListener { void onError(int code, String msg); void onRewardVideoCached(); void onRewardVideoAdLoad(TTRewardVideoAd ad); }

    public void loadBannerAd(final AdSlot slot, final BannerAdListener listener) {
        MAIN.post(new Runnable() { public void run() { if (noCodeId(slot)) listener.onError(NO_CODE_ID, "no code id"); else listener.onBannerAdLoad(new TTBannerAd(adView(context, slot))); } });
    }

    public void loadFeedAd(final AdSlot slot, final FeedAdListener listener) {
        MAIN.post(new Runnable() {
            public void run() {
                if (noCodeId(slot)) { listener.onError(NO_CODE_ID, "no code id"); return; }
                List<TTFeedAd> ads = new ArrayList<>();
                // At least one ad is made even when adCount is zero or less, and every requested
                // ad comes back, whereas Pangle may return fewer ads than asked.
                for (int i = 0; i < Math.max(1, slot.adCount); i++) ads.add(new TTFeedAd(context, slot));
                listener.onFeedAdLoad(ads);
            }
        });
    }

    /**
     * timeoutMs is ignored and onTimeout never fires, whereas Pangle calls onTimeout when the
     * splash does not load in time.
     */
    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, int timeoutMs) {
        MAIN.post(new Runnable() { public void run() { if (noCodeId(slot)) listener.onError(NO_CODE_ID, "no code id"); else listener.onSplashAdLoad(new TTSplashAd(adView(context, slot))); } });
    }

    public void loadBannerExpressAd(final AdSlot slot, final NativeExpressAdListener listener) {
        MAIN.post(new Runnable() {
            public void run() { if (noCodeId(slot)) listener.onError(NO_CODE_ID, "no code id"); else listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(adView(context, slot)))); }
        });
    }

    public void loadNativeExpressAd(final AdSlot slot, final NativeExpressAdListener listener) {
        MAIN.post(new Runnable() {
            public void run() {
                if (noCodeId(slot)) { listener.onError(NO_CODE_ID, "no code id"); return; }
                List<TTNativeExpressAd> ads = new ArrayList<>();
                for (int i = 0; i < Math.max(1, slot.adCount); i++) ads.add(new TTNativeExpressAd(adView(context, slot)));
                listener.onNativeExpressAdLoad(ads);
            }
        });
    }

    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        MAIN.post(new Runnable() {
            public void run() {
                if (noCodeId(slot)) { listener.onError(NO_CODE_ID, "no code id"); return; }
                listener.onRewardVideoAdLoad(new TTRewardVideoAd(slot));
                listener.onRewardVideoCached();
            }
        });
    }

    /** A request without the slot's code id is answered with an error. */
    static final int NO_CODE_ID = -1;

    /**
     * A missing code id is the only error here, whereas Pangle also reports network and no-fill
     * errors.
     */
    static boolean noCodeId(AdSlot slot) { return slot.codeId == null || slot.codeId.isEmpty(); }

    static String title(AdSlot slot) { return "Stand-in ad " + slot.codeId; }

    static String imageUrl(Context context) { return "android.resource://" + context.getPackageName() + "/drawable/default_banner"; }

    /** The view the SDK gives: a plain coloured box with the ad's title. */
    static View adView(Context context, AdSlot slot) {
        TextView view = new TextView(context);
        view.setText(title(slot));
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(70, 110, 160));
        return view;
    }
}
