/*
 * Polls every five seconds on the main thread until both of the user's timed privileges, vipEnd
 * and readVipEnd, have passed, comparing each in seconds against DateUtil.currentTimeSeconds().
 * scheduleExpiryCheck starts polling only when either end falls within the next seven days. The
 * shared static expiryCheck runnable reposts itself until both ends have passed. It then zeroes
 * readVipEnd, saves the user and posts a Message to the default EventBus.
 */
package com.fenbetec.ad;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.UiThread;

import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.util.DateUtil;

public class RewardTimer {

    /**
     * Handler.postDelayed takes milliseconds, so polls run five seconds apart.
     */
    private static final long CHECK_INTERVAL_MS = 5000;
    private static final Runnable expiryCheck = new Runnable() {
        @Override
        public void run() {

            // Both ends must have passed; if only one has, the else branch keeps polling. For
            // example, with vipEnd already past and readVipEnd 30 seconds ahead, about six more
            // polls run before this branch is taken.
            if (GlobalApp.getUserInfo().vipEnd <= DateUtil.currentTimeSeconds() &&
                    GlobalApp.getUserInfo().readVipEnd <= DateUtil.currentTimeSeconds()) {

                UserAccount user = GlobalApp.getUserInfo();
                if (user != null && user.readVipEnd <= DateUtil.currentTimeSeconds()) {
                    user.readVipEnd = 0;
                    UserAccount.saveUser();
                }

                Handler handler = new Handler(Looper.getMainLooper());
                handler.removeCallbacks(expiryCheck);

                Message message = Message.obtain();
                // Subscribers on the default EventBus match on this what code to react to the
                // expiry.
                message.what = 2147483633;
                org.greenrobot.eventbus.EventBus.getDefault().post(message);
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(expiryCheck, CHECK_INTERVAL_MS);
            }
        }
    };

    @UiThread
    public static void scheduleExpiryCheck() {
        cancelExpiryCheck();

        long delay = GlobalApp.getUserInfo().vipEnd - DateUtil.currentTimeSeconds();
        long readDelay = GlobalApp.getUserInfo().readVipEnd - DateUtil.currentTimeSeconds();
        // 7 * 24 * 3600 is 604800 seconds. An end that has already passed (delay <= 0) starts no
        // polling, and neither does one more than a week away.
        if ((delay > 0 && delay <= 7 * 24 * 3600)
                || (readDelay > 0 && readDelay <= 7 * 24 * 3600)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(expiryCheck, CHECK_INTERVAL_MS);
        }
    }

    public static void cancelExpiryCheck() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.removeCallbacks(expiryCheck);
    }
}
