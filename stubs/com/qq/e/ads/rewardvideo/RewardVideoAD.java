// Stand-in for the GDT (Tencent ads) SDK's reward video: it loads on the main looper and plays to
// completion when shown, but rewards only after a test's own call to setRewardVerified(true).
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class RewardVideoAD {
    private static boolean sRewardVerified;
    private final RewardVideoADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean shown;
    private long expireTimestamp;

    public RewardVideoAD(Activity activity, String appId, String posId, RewardVideoADListener listener) { this.listener = listener; }

    /** For tests only: whether the next finished videos earn their reward (default: not verified). */
    public static void setRewardVerified(boolean verified) { sRewardVerified = verified; }

    public void loadAD() {
        handler.post(new Runnable() {
            public void run() {
                shown = false;
                expireTimestamp = SystemClock.elapsedRealtime() + 30 * 60 * 1000;
                listener.onADLoad();
                listener.onVideoCached();
            }
        });
    }

    /**
     * No video screen opens here. Every callback fires in one go on the next main-looper turn,
     * while the real SDK plays the video and reports as it plays.
     */
    public void showAD() {
        shown = true;
        handler.post(new Runnable() {
            public void run() {
                listener.onADShow();
                listener.onADExpose();
                listener.onVideoComplete();
                if (sRewardVerified) listener.onReward();
                listener.onADClose();
            }
        });
    }

    public boolean hasShown() { return shown; }

    public long getExpireTimestamp() { return expireTimestamp; }
}
