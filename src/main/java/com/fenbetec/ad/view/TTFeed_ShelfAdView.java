/*
 * A ConstraintLayout for shelf slots that requests feed ads, queues them and shows one at a time
 * as a title over a cover image. bindAdData stores the plan and then either sends a request or
 * takes the next queued ad through load. onFeedAdLoad and onError answer the request, and
 * handleAdList fills the queue and calls load while nothing is shown. load renders only when an
 * AdView is set and showing, and at most once per bind, since adShown blocks it until the next
 * bindAdData. SDK events go to the AdListener list, and the debug mode from setDebugMode changes
 * request and callback timing.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.byteam.reader.R;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.fenbetec.ad.AdLogger;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdSdkInitializer;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.FeedAdView;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TTFeed_ShelfAdView extends ConstraintLayout implements TTAdNative.FeedAdListener, TTAppDownloadListener,
    TTNativeAd.AdInteractionListener, FeedAdView {

  private AdPlan adData;
  private List<AdListener> listeners;
  private TTAdNative ttAdNative;
  /**
   * Ads waiting to be shown, oldest first; handleAdList appends whole batches and load removes one
   * per render.
   */
  private Queue<TTFeedAd> adQueue = new LinkedList<>();
  private AdSlot adSlot;
  /**
   * Set by the first non-empty batch and never reset; isVisible depends on it.
   */
  private boolean hasAdData = false;
  private boolean destroyed = false;
  /**
   * Cleared by bindAdData and set when load renders, which limits each bind to one shown ad.
   */
  private boolean adShown;
  private AdView adView;

  private TTFeedAd currentAd;
  /**
   * Guards loadAd against a second pending request; handleAdList and notifyError reset it.
   */
  private volatile boolean loading = false;
  /**
   * 1 reports an error right after requesting, 2 reports loading without requesting, 3 delays SDK
   * results by 120000 ms.
   */
  private int debugMode;
  private Handler handler;

  private Activity activity;

  private TextView titleView;
  private ImageView imageView;

  public TTFeed_ShelfAdView(@NonNull Activity context) {
    super(context);
    this.activity = context;
    // The layout is inflated into this view, so findViewById resolves its title and image.
    LayoutInflater.from(context).inflate(R.layout.layout_tt_feed_shelf_ad, this);
    titleView = (TextView) findViewById(R.id.tv_native_ad_title);
    imageView = (ImageView) findViewById(R.id.iv_native_image);
  }

  @Override
  public void bindAdData(@NonNull AdPlan adPlan) {
    this.adData = adPlan;
    adShown = false;
    if (adData == null || adView == null) {
      return;
    }
    // Queued ads are used before any new request is sent.
    if (adQueue.isEmpty()) {
      loadAd();
    } else {
      load();
    }
  }

  @Override
  public void load() {
    // Without a showing AdView, or with an ad already shown for this bind, the call does nothing.
    if (adData == null || adView == null || !this.adView.isShowing() || adShown) {
      return;
    }
    // An empty queue yields null, and that case sends a new request instead.
    currentAd = adQueue.poll();
    if (currentAd != null) {
      this.setVisibility(VISIBLE);
      titleView.setText(currentAd.getTitle());
      // Title and cover are set before the interaction is registered and listeners hear onAdShow.
      bindCover(currentAd);
      registerInteraction(currentAd);
      adShown = true;
      if (listeners != null) {
        for (int i = 0; i < listeners.size(); ++i) {
          listeners.get(i).onAdShow(adData);
        }
      }
    } else {
      loadAd();
    }
  }

  @Override
  public boolean isLoaded() {
    return adShown;
  }

  @Override
  public void destroy() {
    // Listeners, pending delayed posts and the activity are dropped; queued ads and the SDK
    // objects stay, and destroyed makes later callbacks return early.
    this.currentAd = null;
    this.adView = null;
    if (listeners != null) {
      listeners.clear();
    }
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    handler = null;
    destroyed = true;
    activity = null;
  }

  @Override
  public synchronized void addListener(@NonNull AdListener listener) {
    if (listeners == null) {
      listeners = new ArrayList<>();
    }
    // A duplicate add is ignored.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  @Override
  public synchronized void removeListener(@NonNull AdListener listener) {
    if (listeners == null || !listeners.contains(listener)) {
      return;
    }
    listeners.remove(listener);
  }

  @Override
  public void setAdView(AdView adView) {
    this.adView = adView;
  }

  @Override
  public AdPlan getADData() {
    return adData;
  }

  @Override
  public void show() {
    // 广告会自动曝光
  }

  @Override
  public void onPause() {

  }

  /**
   * Only the first image is fetched, and only when it is valid, so bindCover finds the same URL
   * ready.
   */
  private void preloadImage(@NonNull TTFeedAd ttFeedAd) {
    List<TTImage> tmp = ttFeedAd.getImageList();
    if (tmp == null || tmp.isEmpty()) {
      return;
    }
    TTImage tmpImg = tmp.get(0);
    if (tmpImg != null && tmpImg.isValid()) {
      AppLog.logError("MiserAD", "预加载：" + ttFeedAd.getTitle() + " url:" + tmpImg.getImageUrl());
      ImageLoader.preloadImage(getContext(), tmpImg.getImageUrl(), R.drawable.default_banner);
    }
  }

  @Override
  public boolean isVisible() {
    return adData != null && adView != null && hasAdData;
  }

  @Override
  public int getAdType() {
    return debugMode;
  }

  @Override
  public void setDebugMode(int mode) {
    this.debugMode = mode;
  }

  private void handleAdList(List<TTFeedAd> ads) {
    // Reset first so that an empty result still lets the next loadAd send a request.
    loading = false;
    if (ads == null || ads.isEmpty()) {
      if (listeners != null) {
        for (int i = 0; i < listeners.size(); ++i) {
          listeners.get(i).onAdError(adData, 0, "no ad data");
        }
      }
    } else {
      adQueue.addAll(ads);
      hasAdData = true;
      // Runs over every queued ad, including those from earlier batches.
      for (TTFeedAd ad : adQueue) {
        preloadImage(ad);
      }
      if (listeners != null) {
        for (int i = 0; i < listeners.size(); ++i) {
          listeners.get(i).onAdLoaded(adData);
        }
      }
      // Logged only on success; an empty batch reaches listeners as an error with code 0.
      AdLogger.log("adPosId:" + adData.adPosId + " onFeedAdLoad success.");
      // load still returns early unless the AdView is showing.
      if (!adShown) {
        load();
      }
    }
  }

  @Override
  public void onFeedAdLoad(final List<TTFeedAd> ads) {
    // 调试用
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
          handleAdList(ads);
        }
      }, 120000);
      return;
    }
    if (destroyed) {
      AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
      return;
    }
    handleAdList(ads);
  }

  @Override
  public void onError(final int code, final String msg) {
    // 调试用
    if (getAdType() == 3) {
      if (handler == null) {
        handler = new Handler(Looper.getMainLooper());
      }
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (destroyed) {
            handler = null;
            AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
            return;
          }
          notifyError(code, msg);
        }
      }, 120000);
      return;
    }
    if (destroyed) {
      AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
      return;
    }
    notifyError(code, msg);
  }

  private void notifyError(int code, String msg) {
    loading = false;
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); ++i) {
        listeners.get(i).onAdError(adData, code, msg);
      }
    }
  }

  @Override
  public void onIdle() {

  }

  @Override
  public void onAdShow(TTNativeAd ttNativeAd) {
    if (adView != null) {
      AppLog.logInfo(adView.getAdPosition() + " " + ttNativeAd.getTitle());
    }
    // The SDK's show event reaches listeners as onAdClose, and the click callbacks below reach
    // them as onAdPlay.
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); ++i) {
        listeners.get(i).onAdClose(adData);
      }
    }
  }

  @Override
  public void onAdClicked(View view, TTNativeAd ttNativeAd) {
    if (adView != null) {
      AppLog.logInfo(adView.getAdPosition() + " :: " + "点击" + " :: " + ttNativeAd.getTitle());
    }
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); ++i) {
        listeners.get(i).onAdPlay(adData);
      }
    }
  }

  @Override
  public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {
    if (adView != null) {
      AppLog.logInfo(adView.getAdPosition() + " :: " + "点击" + " :: " + ttNativeAd.getTitle());
    }
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); ++i) {
        listeners.get(i).onAdPlay(adData);
      }
    }
  }

  /**
   * A request is sent only when none is pending and both a plan and an activity are set, so after
   * destroy nothing happens.
   */
  private void loadAd() {
    if (loading) {
      return;
    }
    if (adData == null || activity == null) {
      return;
    }
    // Mode 2 reports loading and marks a request as pending without contacting the SDK.
    if (getAdType() == 2) {
      if (listeners != null) {
        for (int i = 0; i < listeners.size(); ++i) {
          listeners.get(i).onAdLoading(adData);
        }
      }
      loading = true;
      return;
    }
    // The AdSlot is built once from the plan bound at that time and reused until destroy clears
    // it.
    getTTAdNative().loadFeedAd(getAdSlot(), this);
    loading = true;
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); ++i) {
        listeners.get(i).onAdLoading(adData);
      }
    }
    // Mode 1 sends the real request and then reports a simulated error at once.
    if (getAdType() == 1) {
      if (listeners != null) {
        for (int i = 0; i < listeners.size(); ++i) {
          listeners.get(i).onAdError(adData, 0, "debug error");
        }
      }
    }
  }

  @Override
  public void onDownloadActive(long l, long l1, String s, String s1) {

  }

  @Override
  public void onDownloadPaused(long l, long l1, String s, String s1) {

  }

  @Override
  public void onDownloadFailed(long l, long l1, String s, String s1) {

  }

  @Override
  public void onDownloadFinished(long l, String s, String s1) {

  }

  @Override
  public void onInstalled(String s, String s1) {

  }

  private void bindCover(@NonNull TTFeedAd ttFeedAd) {
    // Both branches call setCoverRatio, so every image mode gets the same 3:4 cover.
    switch (ttFeedAd.getImageMode()) {
      case 2:
      case 4:
        setCoverRatio();
        break;
      default:
        setCoverRatio();
        break;
    }
    List<TTImage> tmp = ttFeedAd.getImageList();
    // A missing list or an invalid first image falls back to default_cover.
    if (tmp == null || tmp.isEmpty()) {
      ImageLoader.setImageRes(getContext(), R.drawable.default_cover, imageView);
      return;
    }
    TTImage tmpImg = tmp.get(0);
    if (tmpImg != null && tmpImg.isValid()) {
      ImageLoader.loadImageWithPlaceholder(getContext(), tmpImg.getImageUrl(), R.drawable.default_cover, imageView);
    } else {
      ImageLoader.setImageRes(getContext(), R.drawable.default_cover, imageView);
    }
  }

  private void setAdPicSize(int radio) {
    ConstraintLayout.LayoutParams params = (LayoutParams) imageView.getLayoutParams();
    params.dimensionRatio = radio + ":100";
    imageView.setLayoutParams(params);
  }

  private void setCoverRatio() {
    ConstraintLayout.LayoutParams params = (LayoutParams) imageView.getLayoutParams();
    // Width to height is 3:4; the cast above throws unless imageView holds ConstraintLayout
    // params.
    params.dimensionRatio = "3:4";
    imageView.setLayoutParams(params);
  }

  private void registerInteraction(@NonNull TTNativeAd ttFeedAd) {
    // This layout serves both as the container and as the clickable view, and this class receives
    // the callbacks.
    ttFeedAd.registerViewForInteraction(this, this, this);
  }

  private TTAdNative getTTAdNative() {
    if (ttAdNative == null) {
      ttAdNative = AdSdkInitializer.getAdManager().createAdNative(activity);
    }
    return ttAdNative;
  }

  private AdSlot getAdSlot() {
    if (adSlot == null) {
      // adData is not null here, because loadAd checks it first; the slot asks for one ad with
      // images of 388x690, taller than wide like the cover.
      adSlot = new AdSlot.Builder()
          .setCodeId(adData.adMediaId)
          .setSupportDeepLink(true)
          .setImageAcceptedSize(388, 690)
          .setAdCount(1)
          .build();
    }
    return adSlot;
  }

  @Override
  public synchronized void onResume() {
    // Each resume removes every listener, so callers have to add them again to keep getting
    // events.
    if (listeners != null) {
      listeners.clear();
    }
  }

  @Override
  public View getRealView() {
    return this;
  }
}
