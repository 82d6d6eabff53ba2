/*
 * Defines the splash view returned by AdViewFactory.createSplashView, which attaches a
 * BYSplashADView through setAdView. Besides AdListener registration, it accepts an AdPlanListener
 * through two separate methods, bindCallback and setOnSplashAdCallback.
 */
package com.fenbetec.ad.listener;

import android.support.annotation.NonNull;
import android.view.View;

import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdPlanListener;
import com.fenbetec.ad.BYSplashADView;

public interface SplashAdView {

    void addListener(@NonNull AdListener adListener);

    void removeListener(@NonNull AdListener adListener);

    void bindAdData(@NonNull AdPlan adData);

    void show();

    void destroy();

    View getRealView();

    boolean isLoaded();

    void setAdView(BYSplashADView adView);

    void showSplash();

    void bindCallback(AdPlanListener adPlanListener);

    void setOnSplashAdCallback(AdPlanListener adPlanListener);

    void onPause();

    void onResume();

    AdPlan getADData();
}
