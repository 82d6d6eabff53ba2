package com.fenbetec.ad.listener;

import com.fenbetec.ad.AdPlan;

public interface AdListener {

    /**
     * RewardVideoAdController passes the SDK error code as adCode and the error message as code.
     */
    void onAdError(AdPlan view, int adCode, String code);

    void onAdShow(AdPlan view);

    void onAdPlay(AdPlan view);

    void onAdLoaded(AdPlan view);

    void onAdLoading(AdPlan view);

    /**
     * 广告曝光
     * @param view
     */
    void onAdExposure(AdPlan view);

    /**
     * 广告点击事件
     *
     * @param view
     */
    void onAdClick(AdPlan view);

    /**
     * 广告关闭事件
     * @param view
     */
    void onAdClose(AdPlan view);
}
