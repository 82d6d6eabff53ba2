/*
 * Defines the non-splash ad view that AdViewFactory.createView returns after it calls setAdView.
 * Its methods bind an AdPlan, load and show the ad, report isLoaded and visibility, register
 * AdListeners and forward pause, resume and destroy.
 */
package com.fenbetec.ad.listener;

import android.support.annotation.NonNull;
import android.view.View;

import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdView;

/**
 * 广告数据和View的承载
 */
public interface FeedAdView {

    int STATE_0 = 0;

    int STATE_1 = 1;

    int STATE_2 = 2;

    int STATE_3 = 3;


    /**
     * 添加广告监听器
     * @param adListener
     */
    void addListener(@NonNull AdListener adListener);

    /**
     * 移除广告监听器
     * @param adListener
     */
    void removeListener(@NonNull AdListener adListener);

    /**
     * 绑定广告数据
     * @param adData
     */
    void bindAdData(@NonNull AdPlan adData);

    /**
     * 加载广告数据
     */
    void load();

    /**
     * 获取加载好的数据的实体View
     * @return
     */
    View getRealView();

    /**
     * 是否加载完毕
     * @return
     */
    boolean isLoaded();

    /**
     * 展示广告
     */
    void show();

    /**
     * 销毁广告
     */
    void destroy();

    void onPause();

    void onResume();

    /**
     * 设置广告容器
     */
    void setAdView(AdView adView);

    /**
     * 是否可见
     */
    boolean isVisible();

    /**
     * Takes an int mode, unlike the boolean used by AdController.setDebugMode.
     */
    void setDebugMode(int mode);

    int getAdType();

    AdPlan getADData();
}
