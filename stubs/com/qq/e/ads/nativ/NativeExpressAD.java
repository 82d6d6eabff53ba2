// Stand-in for the GDT (Tencent ads) SDK's express ad loader: loadAD answers, on the main looper,
// with plain stand-in ad views.
package com.qq.e.ads.nativ;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NativeExpressAD {
    private final Activity activity;
    private final String posId;
    private final NativeExpressADListener listener;

    public NativeExpressAD(Activity activity, ADSize size, String appId, String posId, NativeExpressADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public interface NativeExpressADListener {
        void onNoAD(AdError error);
        void onADLoaded(List<NativeExpressADView> ads);
        void onRenderFail(NativeExpressADView view);
        void onRenderSuccess(NativeExpressADView view);
        void onADExposure(NativeExpressADView view);
        void onADClicked(NativeExpressADView view);
        void onADClosed(NativeExpressADView view);
        void onADLeftApplication(NativeExpressADView view);
        void onADOpenOverlay(NativeExpressADView view);
        void onADCloseOverlay(NativeExpressADView view);
    }

    public void loadAD(final int count) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                List<NativeExpressADView> ads = new ArrayList<>();
                // Every load succeeds here with at least one view, even for a count of zero, and
                // onNoAD is never called. The real SDK fetches over the network and can fail.
                for (int i = 0; i < Math.max(1, count); i++) ads.add(new NativeExpressADView(activity, posId, listener));
                listener.onADLoaded(ads);
            }
        });
    }
}
