/*
 * Fetches one ad-SDK splash ad per binding into the layout's ad container and passes its callbacks
 * on to registered AdListeners and to one AdPlanListener. bindAdData stores the plan, resets
 * requested and calls showSplash when the host BYSplashADView is visible on screen; otherwise the
 * host's later showSplash call starts it. The skip view stays hidden until the ad is presented,
 * shows a countdown from onADTick, and a tap on it, like the SDK's dismissal, reports onNoPlan to
 * the callback. The callback also receives onPlanReady when the ad is presented and onPlanFailed
 * when none comes.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.byteam.reader.R;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdPlanListener;
import com.fenbetec.ad.BYSplashADView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.SplashAdView;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.util.AdError;
import com.pelsatra.reader.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class GDTSDK_SplashAdView extends FrameLayout implements SplashAdView, SplashADListener {
    private Activity activity;
    /**
     * onADTick(4600) rounds 4.6 up to 5 and shows "跳过 5".
     */
    private static final String skipTextFormat = "跳过 %d";
    SplashAD splashAd;
    private List<AdListener> listeners = new ArrayList<>();
    private TextView skipView;
    private AdPlan adData;
    private BYSplashADView splashView;
    /**
     * Set by showSplash and cleared by bindAdData, so each binding fetches at most once.
     */
    private boolean requested;
    /**
     * Set by setOnSplashAdCallback; it receives skip, dismissal, ready and failure events.
     */
    private AdPlanListener skipCallback;

    public GDTSDK_SplashAdView(@NonNull Activity context) {
        super(context);
        LayoutInflater.from(context)
                .inflate(R.layout.layout_gdt_splash_ad, this);
        activity = context;
        skipView = findViewById(R.id.skip_view);
        // Hidden until onADPresent makes it visible.
        skipView.setVisibility(GONE);
        skipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (skipCallback != null) {
                    skipCallback.onNoPlan();
                }
            }
        });
    }

    @Override
    public void bindAdData(@NonNull AdPlan adPlan) {
        this.adData = adPlan;
        requested = false;
        if (adData == null || splashView == null) return;
        // The fetch starts here only if the host is visible on screen; otherwise a later
        // showSplash() call starts it.
        if (splashView.isVisibleOnScreen()) showSplash();
    }

    @Override
    public AdPlan getADData() {
        return adData;
    }

    @Override
    public void showSplash() {
        // Returns when plan or host is missing, the host isn't on screen, or this binding already
        // fetched.
        if (adData == null || splashView == null || !splashView.isVisibleOnScreen() || requested) {
            return;
        }
        // The skip view is handed to the SDK along with this view as the listener for the
        // callbacks below.
        splashAd = new SplashAD(activity, skipView, "0", adData.adMediaId, this, 5000);
        LoadAdParams loadAdParams = new LoadAdParams();
        loadAdParams.setLoginAppId("testAppId");
        loadAdParams.setLoginOpenid("testOpenId");
        loadAdParams.setUin("testUin");
        splashAd.setLoadAdParams(loadAdParams);
        // The SDK fetches the ad and shows it inside this layout's ad container.
        splashAd.fetchAndShowIn((ViewGroup) findViewById(R.id.ad_main_container));
        requested = true;
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoading(adData);
        }
    }

    @Override
    public void show() {

    }

    @Override
    public void onPause() {

    }


    @Override
    public synchronized void addListener(@NonNull AdListener listener) {
        if (listeners == null) listeners = new ArrayList<>();
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public synchronized void removeListener(@NonNull AdListener listener) {
        if (listeners != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public boolean isLoaded() {
        // Always false.
        return false;
    }

    @Override
    public synchronized void onResume() {
        // Resuming drops every registered listener; later SDK events then reach only the
        // AdPlanListener.
        listeners.clear();
    }

    @Override
    public void destroy() {

    }

    @Override
    public void setAdView(BYSplashADView adView) {
        this.splashView = adView;
    }

    @Override
    public void setOnSplashAdCallback(AdPlanListener callback) {
        this.skipCallback = callback;
    }

    @Override
    public void bindCallback(AdPlanListener callback) {
        this.skipCallback = null;
    }

    @Override
    public View getRealView() {
        return this;
    }

    @Override
    public void onADDismissed() {
        // Dismissal is reported the same way as a tap on the skip view.
        if (skipCallback != null) {
            skipCallback.onNoPlan();
        }
    }

    @Override
    public void onNoAD(AdError adError) {
        if (splashView != null) {
            AppLog.logError("GDT :: " + splashView.getAdPosition() + " :: onNoAD :: " + adError.getErrorMsg());
        }

        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            AdListener adListener = listeners.get(i);
            adListener.onAdError(adData, adError.getErrorCode(), adError.getErrorMsg());
        }

        // The callback hears of the failure after every listener has.
        if (skipCallback != null) {
            skipCallback.onPlanFailed();
        }
    }

    @Override
    public void onADPresent() {
        // The skip control appears only once an ad is actually on screen.
        skipView.setVisibility(VISIBLE);

        if (splashView != null) {
            AppLog.logInfo("GDT :: " + splashView.getAdPosition() + " :: onADPresent");
        }

        // The callback is told the plan is ready before listeners get onAdShow.
        if (skipCallback != null) {
            skipCallback.onPlanReady(adData);
        }

        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            AdListener adListener = listeners.get(i);
            adListener.onAdShow(adData);
        }

        if (splashView != null) {
            AppLog.logInfo("GDT :: " + splashView.getAdPosition() + " :: onExposed");
        }
    }

    @Override
    public void onADClicked() {
        if (splashView != null) {
            AppLog.logInfo("GDT :: " + splashView.getAdPosition() + " :: onADClicked");
        }

        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            AdListener adListener = listeners.get(i);
            adListener.onAdPlay(adData);
        }
    }

    @Override
    public void onADTick(long l) {
        // The remaining time in milliseconds is rounded to whole seconds for the countdown text.
        skipView.setText(String.format(skipTextFormat, Math.round(l / 1000f)));
    }

    @Override
    public void onADExposure() {

        if (splashView != null) {
            AppLog.logInfo("GDT :: " + splashView.getAdPosition() + " :: onADExposure");
        }

        // Each listener gets onAdLoaded and then onAdClose before the next listener is called.
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            AdListener adListener = listeners.get(i);
            adListener.onAdLoaded(adData);
            adListener.onAdClose(adData);
        }
    }

}
