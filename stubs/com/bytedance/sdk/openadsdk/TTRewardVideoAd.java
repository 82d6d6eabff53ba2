// Stand-in for the Pangle (bytedance) ad SDK's reward video: playing it shows and completes the
// video, but the reward is verified only after a test's own call to setRewardVerified(true).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTRewardVideoAd {
    private static boolean sRewardVerified;
    private final AdSlot slot;
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(AdSlot slot) { this.slot = slot; }

    /** For tests only: whether the next finished videos verify their reward (default: not verified). */
    public static void setRewardVerified(boolean verified) { sRewardVerified = verified; }

    public interface RewardAdInteractionListener {
        void onAdShow();
        void onAdVideoBarClick();
        void onAdClose();
        void onVideoComplete();
        void onVideoError();
        void onRewardVerify(boolean verify, int amount, String name);
        void onSkippedVideo();
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) { this.listener = listener; }

    public void setDownloadListener(TTAppDownloadListener listener) { }

    public void showRewardVideoAd(Activity activity) {
        TTAdNative.MAIN.post(new Runnable() {
            public void run() {
                RewardAdInteractionListener l = listener;
                if (l == null) return;
                // All callbacks fire at once with no video shown and the activity ignored, whereas
                // Pangle plays the video and waits for the user.
                l.onAdShow();
                l.onVideoComplete();
                l.onRewardVerify(sRewardVerified, slot.rewardAmount, slot.rewardName);
                l.onAdClose();
            }
        });
    }
}
