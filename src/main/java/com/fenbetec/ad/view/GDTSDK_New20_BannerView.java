/*
 * Displays one ad-SDK banner at a time inside a container of an inflated layout and passes the
 * SDK's banner callbacks on to the registered AdListeners. bindAdData stores the plan, clears
 * adLoaded and calls load() only when an AdView set through setAdView reports isShowing. load()
 * replaces any earlier banner with a new one, sizes it and requests it; adLoaded then blocks
 * further requests until the next bind. The debugMode value, also returned by getAdType, changes
 * this flow in load(), onNoAD and onADReceive. destroy releases the banner, empties the listeners,
 * cancels delayed callbacks and sets destroyed, which onNoAD and onADReceive check before
 * notifying.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.byteam.reader.R;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.FeedAdView;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GDTSDK_New20_BannerView extends ConstraintLayout implements FeedAdView, UnifiedBannerADListener {

    /**
     * Created lazily, only on the debug-mode-3 paths, bound to the main looper; destroy removes
     * anything still posted on it.
     */
    private Handler handler;
    /**
     * Set only by destroy and never reset, so once true the no-ad and receive callbacks log
     * instead of notifying.
     */
    private boolean destroyed = false;
    private Activity activity;
    private UnifiedBannerView bannerView;
    private List<AdListener> listeners;
    /**
     * True once load() has issued a request, or skipped one in debug mode 2; bindAdData clears it,
     * and load() returns early while it is set.
     */
    private boolean adLoaded;
    private AdPlan adPlan;
    private AdView adView;

    /**
     * Zero by default, which gives the normal flow; the values 1, 2 and 3 each change one step, as
     * commented where they are tested.
     */
    private int debugMode;
    private ViewGroup container;


    public GDTSDK_New20_BannerView(@NonNull Activity context) {
        super(context);
        activity = context;
        // Inflating with this view as root attaches the layout's children to it, so the container
        // lookup below must come after this call.
        LayoutInflater.from(activity)
                .inflate(R.layout.layout_new20_gdt_ad_banner, this);
        container = findViewById(R.id.gdt_bannerContainer);
    }

    @Override
    public boolean isVisible() {
        // True as soon as both plan and AdView are set; it does not depend on whether an ad has
        // arrived.
        return this.adPlan != null && this.adView != null;
    }

    @Override
    public int getAdType() {
        return debugMode;
    }

    @Override
    public void setDebugMode(int mode) {
        this.debugMode = mode;
    }

    @Override
    public void bindAdData(@NonNull AdPlan adPlan) {
        this.adPlan = adPlan;
        adLoaded = false;
        // Without an AdView the plan is only stored; a later load() call, once the AdView is set
        // and showing, starts the request.
        if (this.adPlan == null || this.adView == null) return;
        if (adView.isShowing()) load();
    }

    @Override
    public void load() {
        // Returns silently when any input is missing, when the host isn't showing, or when this
        // binding already requested; a destroyed view has a null activity and stops here.
        if (this.adPlan == null || this.adView == null || !adView.isShowing() || adLoaded || activity == null) {
            return;
        }

        // debug mode 2: report loading without requesting an ad
        if (getAdType() == 2) {
            if (listeners != null) {
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdLoading(adPlan);
                }
            }
            // Marks the binding as loaded so repeat load() calls stop at the guard even though no
            // SDK request exists.
            adLoaded = true;
            return;
        }

        // Extra key/value pairs handed to the banner constructor.
        Map<String, String> extraInfo = new HashMap<>();
        extraInfo.put("tag_b1", "value_b1");
        extraInfo.put("tag_b2", "value_b2");
        // The old banner is detached from the container before it is destroyed, so the container
        // never holds a destroyed view.
        if (bannerView != null) {
            container.removeView(bannerView);
            bannerView.destroy();
        }
        // A new UnifiedBannerView is built on each successful pass, after the one before it is
        // removed and destroyed; destroy() releases the last one.
        bannerView = new UnifiedBannerView(
                activity, "0", adPlan.adMediaId, this, extraInfo);
        // 0：不使用SDK的自动刷新
        bannerView.setRefresh(0);
        // Height is 50 dp in pixels; at a density of 3 that is 150 px, and the width becomes
        // round(150 × 6.4) = 960 px.
        int dpHeight = DensityUtil.dpToPx(50.0f);
        // 640:100 宽高比
        int dpWidth = Math.round(dpHeight * 6.4f);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dpWidth, dpHeight);
        // The fixed-size banner is centred in the container whatever the container's own size.
        layoutParams.gravity = Gravity.CENTER;
        container.addView(bannerView, layoutParams);

        try {
            bannerView.loadAD();
            // adLoaded is set only after loadAD returns; if loadAD throws it stays false, so a
            // later load() retries and first removes this banner.
            adLoaded = true;
            if (listeners != null) {
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdLoading(adPlan);
                }
            }
            // debug mode 1: simulate an error after the request
            if (getAdType() == 1) {
                if (listeners != null) {
                    for (int i = 0; listeners != null && i < listeners.size(); i++) {
                        listeners.get(i).onAdError(adPlan, 0, "debug error");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listeners != null) {
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adPlan, 0, "ad error");
                }
            }
        }
    }


    @Override
    public boolean isLoaded() {
        // Reports that a request was issued for the current binding, not that an ad was received.
        return adLoaded;
    }

    @Override
    public void destroy() {
        // The banner is destroyed but not removed from the container here.
        if (bannerView != null) {
            bannerView.destroy();
        }
        bannerView = null;
        if (listeners != null) listeners.clear();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        // destroyed and a null activity together stop both the SDK callbacks and any later load().
        destroyed = true;
        activity = null;
        adView = null;
    }

    @Override
    public void addListener(@NonNull AdListener listener) {
        // The list is created on first use; an equal listener already present is not added twice.
        if (listeners == null) listeners = new ArrayList<>();
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(@NonNull AdListener listener) {
        if (listeners != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void setAdView(AdView adView) {
        // Must be set before bindAdData for the bind to start loading by itself.
        this.adView = adView;
    }

    @Override
    public AdPlan getADData() {
        return adPlan;
    }

    @Override
    public View getRealView() {
        return this;
    }

    @Override
    public void show() {

    }

    /**
     * Notifies each listener with the SDK's code and message, and nothing when the error object is
     * null.
     */
    @Override
    public void onNoAD(final AdError adError) {
        // debug mode 3: deliver the callback after a delay
        if (getAdType() == 3) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            // 120000 ms delays the notification by two minutes on the main thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked inside the runnable because the view may be destroyed during the
                    // delay.
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
                        return;
                    }

                    if (adError != null) {
                        for (int i = 0; listeners != null && i < listeners.size(); i++) {
                            AdListener adListener = listeners.get(i);
                            adListener.onAdError(adPlan, adError.getErrorCode(), adError.getErrorMsg());
                        }
                    }
                }
            }, 120000L);
        } else {
            if (destroyed) {
                AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
                return;
            }

            if (adError != null) {
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    AdListener adListener = listeners.get(i);
                    adListener.onAdError(adPlan, adError.getErrorCode(), adError.getErrorMsg());
                }
            }
        }
    }

    /**
     * Listeners get onAdLoaded in one pass and onAdShow in a second, so every listener sees loaded
     * before any sees show.
     */
    @Override
    public void onADReceive() {
        // debug mode 3: deliver the callback after a delay
        if (getAdType() == 3) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        handler = null;
                        AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
                        return;
                    }

                    for (int i = 0; listeners != null && i < listeners.size(); i++) {
                        AdListener adListener = listeners.get(i);
                        adListener.onAdLoaded(adPlan);
                    }
                    for (int i = 0; listeners != null && i < listeners.size(); i++) {
                        AdListener adListener = listeners.get(i);
                        adListener.onAdShow(adPlan);
                    }
                }
            }, 120000L);
        } else {
            if (destroyed) {
                AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
                return;
            }

            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                AdListener adListener = listeners.get(i);
                adListener.onAdLoaded(adPlan);
            }

            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                AdListener adListener = listeners.get(i);
                adListener.onAdShow(adPlan);
            }
        }
    }

    @Override
    public void onADExposure() {

        // The SDK's exposure event is reported to listeners through onAdClose; after destroy the
        // list is empty, so nothing is sent.
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            AdListener adListener = listeners.get(i);
            adListener.onAdClose(adPlan);
        }
    }

    @Override
    public void onADClicked() {

        // The click is logged only when an AdView is set; listeners are told through onAdPlay
        // either way.
        if (adView != null) {
            AppLog.logInfo("GDT :: " + adView.getAdPosition() + " :: 点击 :: " + bannerView);
        }

        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            AdListener adListener = listeners.get(i);
            adListener.onAdPlay(adPlan);
        }
    }

    @Override
    public void onADLeftApplication() {

    }

    @Override
    public void onADOpenOverlay() {

    }

    @Override
    public void onADCloseOverlay() {

    }

    @Override
    public void onADClosed() {

    }
}
