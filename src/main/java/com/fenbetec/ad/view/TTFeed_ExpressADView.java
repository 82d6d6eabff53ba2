/*
 * Fetches express ads through the openadsdk SDK, queues them and renders one into this
 * ConstraintLayout, reporting each stage to the registered AdListeners. bindAdData or load drives
 * the flow: an empty adQueue leads to requestAd, whose SDK callback onNativeExpressAdLoad passes
 * the ads to onAdsLoaded, which queues them and calls load to poll and render the next one.
 * Rendering finishes asynchronously in onRenderSuccess, which attaches the SDK's view. The
 * rendering flag makes further load calls do nothing until bindAdData clears it, and the value
 * from setDebugMode changes how requestAd and the load callbacks behave.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdSdkInitializer;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.FeedAdView;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.DensityUtil;
import com.pelsatra.reader.util.DisplayUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TTFeed_ExpressADView
    extends ConstraintLayout
    implements TTAdNative.NativeExpressAdListener, TTNativeExpressAd.ExpressAdInteractionListener, FeedAdView {

  /**
   * Picks which SDK load call requestAd makes and the height getAdSlot asks for.
   */
  enum ViewType {
    BANNER,
    FEED
  }

  /**
   * Ads fetched but not yet rendered, polled by load in arrival order; bindAdData checks it to
   * choose between rendering a queued ad and requesting more.
   */
  private Queue<TTNativeExpressAd> adQueue = new LinkedList<TTNativeExpressAd>();
  private TTNativeExpressAd currentAd;
  /**
   * Set once load hands an ad to render() and cleared only by bindAdData; isLoaded reports it, and
   * while it is true neither load nor onAdsLoaded starts another render.
   */
  private boolean rendering;
  private AdPlan adData;
  private Activity activity;
  private List<AdListener> listeners;
  /**
   * Turns true after the first non-empty batch and is never cleared here; isVisible requires it.
   */
  private boolean hasAdData = false;
  /**
   * Set by destroy; SDK callbacks that arrive afterwards are logged and dropped.
   */
  private boolean destroyed = false;
  /**
   * Once true, requestAd returns at once, and nothing in this class sets it back to false.
   */
  private volatile boolean requested = false;
  private TTAdNative adNative;
  private AdSlot adSlot;

  ViewType viewType;
  /**
   * Read back through getAdType: 1 adds a fake error after a real request, 2 reports loading
   * without requesting, and 3 delays the SDK callbacks.
   */
  private int debugMode;
  /**
   * Main-looper handler created lazily for the mode 3 delays; destroy removes its pending
   * callbacks.
   */
  private Handler handler;

  /**
   * Private so that instances come from createBanner or createFeed, which fix the view type.
   */
  private TTFeed_ExpressADView(@NonNull Activity activity, ViewType viewType) {
    super(activity);
    this.activity = activity;
    this.viewType = viewType;
  }

  public static TTFeed_ExpressADView createBanner(@NonNull Activity activity) {
    return new TTFeed_ExpressADView(activity, ViewType.BANNER);
  }

  public static TTFeed_ExpressADView createFeed(@NonNull Activity activity) {
    return new TTFeed_ExpressADView(activity, ViewType.FEED);
  }

  /**
   * Host set through setAdView; without it bindAdData and load do nothing, and load also requires
   * it to report isShowing.
   */
  private AdView adView;

  /**
   * Stores the plan and resets rendering so a fresh render can start, then requests ads if none
   * are queued or renders the next queued one. When the plan or host is null it stops after
   * storing.
   */
  @Override
  public void bindAdData(@NonNull AdPlan adData) {
    this.adData = adData;
    rendering = false;
    if (this.adData == null || this.adView == null) {
      return;
    }
    if (adQueue.isEmpty()) {
      requestAd();
    } else {
      load();
    }
  }

  /**
   * Takes the next queued ad and starts its render, or falls back to requestAd when the queue is
   * empty, which does nothing once a request has been made.
   */
  @Override
  public void load() {
    if (adData == null || adView == null || !adView.isShowing()) {
      return;
    }
    if (rendering) {
      return;
    }
    currentAd = adQueue.poll();
    if (currentAd != null) {
      bindInteraction(currentAd);
      // render() reports back through the interaction listener, so bindInteraction has to come
      // first for onRenderSuccess and onRenderFail to reach this view.
      currentAd.render();
      rendering = true;
    } else {
      requestAd();
    }
  }

  @Override
  public void show() {

  }

  @Override
  public boolean isLoaded() {
    return rendering;
  }

  @Override
  public void onPause() {

  }

  /**
   * Releases the current SDK ad, drops listeners and pending delayed callbacks, and sets destroyed
   * so that late SDK callbacks are ignored.
   */
  @Override
  public void destroy() {
    if (currentAd != null) {
      currentAd.destroy();
    }
    currentAd = null;
    adView = null;
    if (listeners != null) {
      listeners.clear();
    }
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    handler = null;
    destroyed = true;
    activity = null;
    currentAd = null;
    adView = null;
  }

  @Override
  public synchronized void onResume() {
    if (listeners != null) {
      listeners.clear();
    }
  }

  /**
   * Duplicates by equals are skipped, so each listener hears an event once.
   */
  @Override
  public synchronized void addListener(@NonNull AdListener listener) {
    if (listeners == null) {
      listeners = new ArrayList<AdListener>();
    }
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
  public boolean isVisible() {
    return adData != null && adView != null && hasAdData;
  }

  @Override
  public View getRealView() {
    return this;
  }

  @Override
  public int getAdType() {
    return debugMode;
  }

  @Override
  public void setDebugMode(int debugMode) {
    this.debugMode = debugMode;
  }

  /**
   * A null or empty batch reports code 0 "no ad data" and leaves the queue as it was. Otherwise
   * the ads are appended, hasAdData is set, listeners are told, and a render starts if none is
   * running; for example, two ads arriving while rendering is false means the first is rendered
   * and the second waits in the queue.
   */
  private void onAdsLoaded(List<TTNativeExpressAd> list) {
    if (list == null || list.isEmpty()) {
      if (listeners != null) {
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
          listeners.get(i).onAdError(adData, 0, "no ad data");
        }
      }
      return;
    }
    adQueue.addAll(list);
    hasAdData = true;
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); i++) {
        listeners.get(i).onAdLoaded(adData);
      }
    }

    if (!rendering) {
      load();
    }
  }

  /**
   * SDK failure callback: dropped after destroy, otherwise forwarded to notifyError.
   */
  @Override
  public void onError(final int code, final String message) {
    // Debug mode 3 delivers the callback after a two-minute delay.
    if (getAdType() == 3) {
      if (handler == null) {
        handler = new Handler(Looper.getMainLooper());
      }
      // The runnable checks destroyed again when it runs, because the two-minute wait can outlast
      // the view.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (destroyed) {
            handler = null;
            AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
            return;
          }
          notifyError(code, message);
        }
      }, 120000);
      return;
    }
    if (destroyed) {
      AppLog.logInfo("广告曝光", "广告控件已销毁，广告出错回调被调用");
      return;
    }
    notifyError(code, message);
  }

  @Override
  public void onNativeExpressAdLoad(final List<TTNativeExpressAd> list) {
    // Debug mode 3 delivers the callback after a two-minute delay.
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
          onAdsLoaded(list);
        }
      }, 120000);
      return;
    }
    if (destroyed) {
      AppLog.logInfo("广告曝光", "广告控件已销毁，广告数据请求成功回调被调用");
      return;
    }
    onAdsLoaded(list);
  }

  /**
   * Reports the failure to each listener and then removes any rendered ad view from this layout.
   */
  private void notifyError(int code, String message) {
    for (int i = 0; listeners != null && i < listeners.size(); i++) {
      listeners.get(i).onAdError(adData, code, message);
    }
    removeAllViews();
  }

  /**
   * Returns without requesting if a request was already made, if there is no plan, or once destroy
   * has cleared activity. Feed views call loadNativeExpressAd and banners loadBannerExpressAd,
   * both with this view as callback.
   */
  private void requestAd() {
    if (requested) {
      return;
    }
    if (adData == null || activity == null) {
      return;
    }
    if (getAdType() == 2) {
      for (int i = 0; listeners != null && i < listeners.size(); i++) {
        listeners.get(i).onAdLoading(adData);
      }
      requested = true;
      return;
    }
    if (viewType == ViewType.FEED) {
      getTTAdNative().loadNativeExpressAd(getAdSlot(), this);
    } else {
      getTTAdNative().loadBannerExpressAd(getAdSlot(), this);
    }

    // Set before listeners hear onAdLoading, so a listener that calls load or bindAdData from
    // there does not start a second request.
    requested = true;

    for (int i = 0; listeners != null && i < listeners.size(); i++) {
      listeners.get(i).onAdLoading(adData);
    }
    if (getAdType() == 1) {
      for (int i = 0; listeners != null && i < listeners.size(); i++) {
        listeners.get(i).onAdError(adData, 0, "debug error");
      }
    }
  }

  /**
   * Attaches the SDK-rendered view to this layout and tells each listener the ad is shown.
   */
  @Override
  public void onRenderSuccess(View view, float width, float height) {
    addView(view);
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); i++) {
        listeners.get(i).onAdShow(adData);
      }
    }
  }

  /**
   * Listeners get code 0 and a fixed message; the SDK's own code and msg are not passed on.
   */
  @Override
  public void onRenderFail(View view, String msg, int code) {
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); i++) {
        listeners.get(i).onAdError(adData, 0, "onRenderFail");
      }
    }
  }

  @Override
  public void onAdShow(View view, int type) {
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); i++) {
        listeners.get(i).onAdClose(adData);
      }
    }

  }

  @Override
  public void onAdClicked(View view, int type) {
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); i++) {
        listeners.get(i).onAdPlay(adData);
      }
    }
  }

  private void bindInteraction(@NonNull TTNativeExpressAd ad) {
    if (ad == null) {
      return;
    }
    ad.setExpressInteractionListener(this);
  }

  /**
   * Created from activity on first use and reused for later calls.
   */
  private TTAdNative getTTAdNative() {
    if (adNative == null) {
      adNative = AdSdkInitializer.getAdManager().createAdNative(activity);
    }
    return adNative;
  }

  /**
   * Built once and cached, so the code id and sizes come from the plan at the first request. Width
   * is the pxToDp value of the screen width; height is 50 for banners and pxToDp of 300 for feeds.
   */
  private AdSlot getAdSlot() {
    if (adSlot == null) {
      int adHeight = 50;
      switch (viewType) {
        case FEED:
          adHeight = DensityUtil.pxToDp(300.0F);
          break;
      }
      adSlot = new AdSlot.Builder()
          .setCodeId(adData.adMediaId)
          .setSupportDeepLink(true)
          .setAdCount(1)
          .setExpressViewAcceptedSize(DensityUtil.pxToDp(DisplayUtils.getScreenWidth()), adHeight)
          .setImageAcceptedSize(640, 320)
          .build();
    }
    return adSlot;
  }
}
