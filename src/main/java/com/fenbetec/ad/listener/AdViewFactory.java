/*
 * Maps an AdPlan's adCid and adType pair to a concrete ad view implementation. createSplashView
 * handles only adType 0, and only for adCid 2, 1 and 4. createView covers the banner, feed,
 * content, insert, shelf and page-end types for adCid 1 to 5. Both factories attach the supplied
 * container through setAdView and return null for any pair they do not know. isSupported and
 * getViewMode answer lookups over the same ids without creating a view, and each keeps its own
 * table separate from createView's.
 */
package com.fenbetec.ad.listener;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.BYSplashADView;
import com.fenbetec.ad.view.BDSDKFeed_Horizontal_ReadInsertAdView;
import com.fenbetec.ad.view.BDSDKFeed_PageEnd_BannerView;
import com.fenbetec.ad.view.BDSDKFeed_ReadAdView;
import com.fenbetec.ad.view.BDSDKFeed_Vertical_ReadInsertAdView;
import com.fenbetec.ad.view.BDSDK_BannerView;
import com.fenbetec.ad.view.BDSDK_Feed_BannerView;
import com.fenbetec.ad.view.BDSDK_Feed_ShelfAdView;
import com.fenbetec.ad.view.BDSDK_SplashAdView;
import com.fenbetec.ad.view.DGFeed_BannerView;
import com.fenbetec.ad.view.DGFeed_Horizontal_ReadInsertAdView;
import com.fenbetec.ad.view.DGFeed_ReadAdView;
import com.fenbetec.ad.view.GDTFeed_BannerView;
import com.fenbetec.ad.view.GDTFeed_Horizontal_ReadInsertAdView;
import com.fenbetec.ad.view.GDTFeed_PageEnd_BannerView;
import com.fenbetec.ad.view.GDTFeed_ShelfADView;
import com.fenbetec.ad.view.GDTFeed_Vertical_ReadInsertAdView;
import com.fenbetec.ad.view.GDTSDK_BannerView;
import com.fenbetec.ad.view.GDTSDK_Horizontal_ReadInsertAdView;
import com.fenbetec.ad.view.GDTSDK_New20_BannerView;
import com.fenbetec.ad.view.GDTSDK_ReadAdView;
import com.fenbetec.ad.view.GDTSDK_SplashAdView;
import com.fenbetec.ad.view.GDTSDK_StoreAdView;
import com.fenbetec.ad.view.TTFeed_BannerView;
import com.fenbetec.ad.view.TTFeed_ExpressADView;
import com.fenbetec.ad.view.TTFeed_Horizontal_ReadInsertAdView;
import com.fenbetec.ad.view.TTFeed_PageEnd_BannerView;
import com.fenbetec.ad.view.TTFeed_ReadAdView;
import com.fenbetec.ad.view.TTFeed_ReadAdViewV2;
import com.fenbetec.ad.view.TTFeed_ShelfAdView;
import com.fenbetec.ad.view.TTFeed_StoreAdView;
import com.fenbetec.ad.view.TTFeed_Vertical_ReadInsertAdView;
import com.fenbetec.ad.view.TTSDK_BannerView;
import com.fenbetec.ad.view.TTSDK_SplashAdView;
import com.fenbetec.ad.view.TUIASDK_FloatAdView;

public class AdViewFactory {

    /**
     * 创建开屏广告View，仅支持 adType = 0
     */
    public static SplashAdView createSplashView(@NonNull Activity activity,@NonNull BYSplashADView adView, @NonNull AdPlan adData) {
        // Starts as null so that any unmatched pair falls through to the null return.
        SplashAdView view = null;
        // A null plan returns null rather than throwing, despite the @NonNull annotation.
        if (adData != null) {
            if (adData.adCid == 2 /** 头条广告 */) {
                if (adData.adType == 0 /**开屏*/)
                    view = new TTSDK_SplashAdView(activity);
            } else if (adData.adCid == 1 /** 广点通广告 */) {
                if (adData.adType == 0 /**开屏*/)
                    view = new GDTSDK_SplashAdView(activity);
            } else if (adData.adCid == 4) {
                if (adData.adType == 0 /** 开屏 */) {
                    view = new BDSDK_SplashAdView(activity);
                }
            }
        }
        // The splash container is attached only when a view was actually created.
        if (view != null)
            view.setAdView(adView);
        return view;
    }


    /**
     * 通过广告方案的 adCid 和 adType 判断应该创建什么类型的View
     */
    public static FeedAdView createView(@NonNull Activity activity, @NonNull AdView adView, @NonNull AdPlan adData) {
        // Starts as null so that unlisted adType values and unknown adCid values return null.
        FeedAdView view = null;
        if (adData != null) {
            if (adData.adCid == 2 /**头条广告*/) {
                // In the adCid 2 table, adTypes 1 and 3 both give TTSDK_BannerView. adType 10 and
                // any unlisted type give null. Types 13 and 14 go through the TTFeed_ExpressADView
                // static builders instead of a constructor.
                switch (adData.adType) {
                    case 1:
                        view = new TTSDK_BannerView(activity);
                        break;
                    case 2:/** 信息流 */
                        view = new TTFeed_BannerView(activity);
                        break;
                    case 3:
                        view = new TTSDK_BannerView(activity);
                        break;
                    case 4:
                        view = new TTFeed_StoreAdView(activity);
                        break;
                    case 5:/** 内容 */
                        view = new TTFeed_ReadAdView(activity);
                        break;
                    case 7:/** 内容 */
                        view = new TTFeed_ReadAdViewV2(activity);
                        break;
                    case 8:/** 横版插入 */
                        view = new TTFeed_Horizontal_ReadInsertAdView(activity);
                        break;
                    case 9:/** 竖版插入 */
                        view = new TTFeed_Vertical_ReadInsertAdView(activity);
                        break;
                    case 10:
                        break;
                    case 11:/** 书架广告 */
                        view = new TTFeed_ShelfAdView(activity);
                        break;
                    case 12:/**翻页*/
                        view = new TTFeed_PageEnd_BannerView(activity);
                        break;
                    case 13:/**SDK2.0*/
                        view = TTFeed_ExpressADView.createBanner(activity);
                        break;
                    case 14:/**SDK2.0*/
                        view = TTFeed_ExpressADView.createFeed(activity);
                        break;
                    default:
                        break;
                }
            } else if (adData.adCid == 1 /** 广点通广告 */ ){
                // In the adCid 1 table, adTypes 3 through 8 fall through to one shared
                // GDTSDK_ReadAdView. Types 11, 14 and anything above 17 give null.
                switch (adData.adType) {
                    case 1:
                        view = new GDTSDK_BannerView(activity);
                        break;
                    case 2:
                        view = new GDTSDK_StoreAdView(activity);
                        break;
                    case 3:/** 内容 */
                    case 4:/** 内容 */
                    case 5:/** 内容 */
                    case 6:/** 内容 */
                    case 7:/** 内容 */
                    case 8:/** 内容 */
                        view = new GDTSDK_ReadAdView(activity);
                        break;
                    case 9:/** 横版插入 */
                        view = new GDTFeed_Horizontal_ReadInsertAdView(activity);
                        break;
                    case 10:/** 竖版插入 */
                        view = new GDTFeed_Vertical_ReadInsertAdView(activity);
                        break;
                    case 12:/** 横版插入 */
                        view = new GDTSDK_Horizontal_ReadInsertAdView(activity);
                        break;
                    case 13:
                        view = new GDTFeed_BannerView(activity);
                        break;
                    case 15:
                        view = new GDTFeed_ShelfADView(activity);
                        break;
                    case 16:
                        view = new GDTFeed_PageEnd_BannerView(activity);
                        break;
                    case 17:
                        view = new GDTSDK_New20_BannerView(activity);
                        break;
                    default:
                        break;
                }
            } else if (adData.adCid == 3 /** TUIA */) {
                // adCid 3 yields a view only for adType 0.
                if (adData.adType == 0) {
                    view = new TUIASDK_FloatAdView(activity);
                }
            } else if (adData.adCid == 4 /** 百度广告 */) {
                // The adCid 4 table covers adTypes 2 through 8. adType 0 for this adCid is handled
                // only by createSplashView, so it gives null here.
                switch (adData.adType ) {
                    case 2:
                        view = new BDSDKFeed_ReadAdView(activity);
                        break;
                    case 3:
                        view = new BDSDK_BannerView(activity);
                        break;
                    case 4:/**横插*/
                        view = new BDSDKFeed_Horizontal_ReadInsertAdView(activity);
                        break;
                    case 5:/**竖插*/
                        view = new BDSDKFeed_Vertical_ReadInsertAdView(activity);
                        break;
                    case 6:/**书架*/
                        view = new BDSDK_Feed_ShelfAdView(activity);
                        break;
                    case 7:/**banner*/
                        view = new BDSDK_Feed_BannerView(activity);
                        break;
                    case 8:/**翻页*/
                        view = new BDSDKFeed_PageEnd_BannerView(activity);
                        break;
                    default:
                        break;
                }
            } else if (adData.adCid == 5) {
                // For adCid 5, each constructor call is wrapped so that an exception is printed
                // and leaves view null, and the method returns null instead of throwing.
                switch (adData.adType ) {
                    case 0:
                        try{
                            view = new DGFeed_BannerView(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        try{
                            view = new DGFeed_ReadAdView(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:/**横插*/
                        try{
                            view = new DGFeed_Horizontal_ReadInsertAdView(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Only the container is wired here. The plan is not bound and no load is started, so the
        // caller must do both.
        if (view != null)
            view.setAdView(adView);
        return view;

    }

    /**
     * Needs a non-null plan and answers from its own table. For adCid 2 it accepts types 0, 2, 4,
     * 5 and 6; for adCid 1, types 3 to 8; for adCid 4, only type 2. Every other adCid, including 3
     * and 5, gives false.
     */
    public static boolean isSupported(AdPlan adData) {
        if (adData.adCid == 2 /**头条广告*/) {
            return adData.adType == 5 || adData.adType == 4 ||
                    adData.adType == 2 || adData.adType == 6 || adData.adType == 0;
        } else if (adData.adCid == 1 /**GDT广告*/) {
            return adData.adType == 5 || adData.adType == 6
                    || adData.adType == 7 || adData.adType == 8
                    || adData.adType == 4 || adData.adType == 3;
        } else if (adData.adCid == 4 /** 百度广告 */) {
            return adData.adType == 2;
        }
        return false;
    }

    /**
     * The layout category returned by getViewMode. Only adCid 2 with adType 10 yields
     * AD_VIEW_MODE_FULL.
     */
    public static enum AdViewMode {
        AD_VIEW_MODE_HORIZIONTAL,
        AD_VIEW_MODE_VERTICAL,
        AD_VIEW_MODE_FULL,
        AD_VIEW_MODE_UNSPECIFIED,
    }

    /**
     * Only the insert types listed here map to an orientation. For example, adCid 1 with adType 9
     * or 12 is horizontal and with 10 is vertical, while adCid 1 with adType 3 reaches the
     * UNSPECIFIED return.
     */
    public static AdViewMode getViewMode(AdPlan adData) {
        if (adData.adCid == 2) {
            if (adData.adType == 8) {
                return AdViewMode.AD_VIEW_MODE_HORIZIONTAL;
            } else if (adData.adType == 9) {
                return AdViewMode.AD_VIEW_MODE_VERTICAL;
            } else if (adData.adType == 10) {
                return AdViewMode.AD_VIEW_MODE_FULL;
            }
        } else if (adData.adCid == 1) {
            if (adData.adType == 12 || adData.adType == 9) {
                return AdViewMode.AD_VIEW_MODE_HORIZIONTAL;
            } else if (adData.adType == 10) {
                return AdViewMode.AD_VIEW_MODE_VERTICAL;
            }
        } else if (adData.adCid == 4) {
            if (adData.adType == 4) {
                return AdViewMode.AD_VIEW_MODE_HORIZIONTAL;
            } else if (adData.adType == 5) {
                return AdViewMode.AD_VIEW_MODE_VERTICAL;
            }
        } else if (adData.adCid == 5) {
            if (adData.adType == 2) {
                return AdViewMode.AD_VIEW_MODE_HORIZIONTAL;
            }
        }

        // Reached by every pair not listed above, including any adCid other than 1, 2, 4 and 5.
        return AdViewMode.AD_VIEW_MODE_UNSPECIFIED;
    }
}
