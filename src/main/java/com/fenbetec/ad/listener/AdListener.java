package com.fenbetec.ad.listener;

import com.fenbetec.ad.AdPlan;

public interface AdListener {

    /**
     * RewardVideoAdController passes the SDK error code as adCode and the error message as message.
     */
    void onAdError(AdPlan plan, int adCode, String message);

    void onAdShow(AdPlan plan);

    void onAdPlay(AdPlan plan);

    void onAdLoaded(AdPlan plan);

    void onAdLoading(AdPlan plan);

    /**
     * 广告曝光
     * @param plan
     */
    void onAdExposure(AdPlan plan);

    /**
     * 广告点击事件
     *
     * @param plan
     */
    void onAdClick(AdPlan plan);

    /**
     * 广告关闭事件
     * @param plan
     */
    void onAdClose(AdPlan plan);
}
