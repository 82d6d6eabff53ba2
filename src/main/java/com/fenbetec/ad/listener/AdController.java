package com.fenbetec.ad.listener;

import android.support.annotation.NonNull;

import com.fenbetec.ad.AdPlan;

/**
 * 广告控制器，用于广告控制管理
 */
public interface AdController {

    /**
     * 获得广告方案
     *
     * @return
     */
    AdPlan getAdData();
    /**
     * 添加广告控制监听器
     * @param adListener
     */
    void addListener(@NonNull AdListener adListener);

    /**
     * 设置DEBUG模式
     * @param debugMode
     */
    void setDebugMode(boolean debugMode);

    /**
     * 请求广告内容
     */
    void requestAd();

    /**
     * 移除监听器
     * @param adListener
     */
    void removeListener(@NonNull AdListener adListener);

    /**
     * 释放资源
     */
    void destroy();

    /**
     * 广告播放
     */
    void showAd();

    /**
     * 是否准备好播放
     * @return
     */
    boolean isReady();

    /**
     * 是否正在加载中
     * @return
     */
    boolean isLoading();

    /**
     * 通知暂停
     */
    void onPause();

    /**
     * 通知恢复
     */
    void onResume();

    /**
     * In RewardVideoAdController, debug mode makes requestAd report onAdError with code 0 and
     * message "debug-error" right after the real load starts.
     */
    boolean isDebugMode();
}
