/*
 * Shows one openadsdk feed ad inside an inflated layout with title, description, an image or video
 * area, a call-to-action and an optional recommendation row, and reports each stage to the
 * registered AdListeners. bindAdData or load drives it: an empty adQueue leads to requestAd and
 * loadFeedAd, whose onFeedAdLoad callback hands the ads to onAdsLoaded. That method queues them,
 * preloads their first images and calls load, which polls one ad and passes it to renderAd to fill
 * the views and register this layout for clicks. The rendering flag keeps load from replacing the
 * shown ad until bindAdData clears it, and the value from setDebugMode changes how requests and
 * callbacks behave.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.byteam.reader.R;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdSdkInitializer;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.FeedAdView;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TTFeed_Horizontal_ReadInsertAdView
    extends ConstraintLayout
    implements TTAdNative.FeedAdListener, TTAppDownloadListener, TTFeedAd.VideoAdListener,
    TTNativeAd.AdInteractionListener, FeedAdView {

  /**
   * Fetched ads not yet shown, polled by load in arrival order; bindAdData checks whether it is
   * empty to choose between requesting and rendering.
   */
  private Queue<TTFeedAd> adQueue = new LinkedList<TTFeedAd>();
  private TTFeedAd currentFeedAd;
  /**
   * Set by renderAd and cleared only by bindAdData; while it is true, load and onAdsLoaded leave
   * the shown ad in place.
   */
  private boolean rendering;
  private AdPlan adData;
  private Activity activity;
  private List<AdListener> listeners;
  /**
   * Turns true after the first non-empty batch and is never cleared here; isVisible requires it.
   */
  private boolean hasAdData = false;
  private boolean destroyed = false;
  /**
   * Once true, requestAd returns at once, and nothing in this class sets it back to false.
   */
  private volatile boolean requested = false;
  private TTAdNative adNative;
  private AdSlot adSlot;

  /**
   * Child views looked up once in the constructor from the inflated layout.
   */
  private TextView titleView, descView;
  private TextView titleView2;
  ImageView logoView;
  private FrameLayout mediaContainer, videoContainer;
  private ImageView imageView;
  private TextView ctaButton;
  private TextView recommendTitle, recommendButton;
  private ConstraintLayout recommendLayout;

  /**
   * Read through getAdType: 1 adds a fake error after a real request, 2 reports loading without
   * requesting, and 3 delays the SDK callbacks.
   */
  private int debugMode;
  /**
   * Main-looper handler created lazily for the mode 3 delays; destroy removes its pending
   * callbacks.
   */
  private Handler handler;

  /**
   * Inflates the layout into this view and caches its children. The recommendation row's click
   * handler reads adData and activity only when clicked, so it depends on bindAdData having run
   * and on destroy not having cleared activity.
   */
  public TTFeed_Horizontal_ReadInsertAdView(@NonNull Activity activity) {
    super(activity);
    this.activity = activity;
    LayoutInflater.from(activity).inflate(R.layout.layout_new_read_insert_ad_horizontal, this);

    titleView = (TextView) findViewById(R.id.tv_native_ad_title);
    descView = (TextView) findViewById(R.id.tv_native_ad_desc);

    imageView = (ImageView) findViewById(R.id.iv_native_image);
    mediaContainer = (FrameLayout) findViewById(R.id.ad_main_container);
    videoContainer = (FrameLayout) findViewById(R.id.tt_vidio_layout);

    logoView = (ImageView) findViewById(R.id.iv_ad_logo);
    logoView.setImageResource(R.drawable.tt_ad_logo_small);
    ctaButton = (TextView) findViewById(R.id.iv_native_ad_Btn);

    recommendLayout = (ConstraintLayout) findViewById(R.id.tv_recommend_layout);
    recommendTitle = (TextView) findViewById(R.id.tv_recommend_title);
    recommendButton = (TextView) findViewById(R.id.tv_recommend_btn);

    recommendLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Recommend recommend = adData.recommend;
        if (recommend == null) {
          return;
        }
        Recommend.onClick(activity.getApplicationContext(), recommend);
      }
    });
  }

  /**
   * Hides the recommendation row when the plan has no recommend entry; otherwise shows it with
   * that entry's title.
   */
  public void updateRecommend(@NonNull AdPlan adData) {
    if (adData == null) {
      return;
    }

    if (adData.recommend == null) {
      recommendLayout.setVisibility(GONE);
    } else {
      recommendLayout.setVisibility(VISIBLE);
      recommendTitle.setText(adData.recommend.title);
    }
  }

  /**
   * Host set through setAdView; without it bindAdData and load do nothing, and load also requires
   * it to report isShowing.
   */
  private AdView adView;

  /**
   * Stores the plan and resets rendering so a new ad can be shown, then requests ads if none are
   * queued or renders the next queued one. When the plan or host is null it stops after storing.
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
   * Renders the next queued ad, or falls back to requestAd when the queue is empty.
   * updateRecommend runs after either branch, so the row matches the current plan even while ads
   * are still loading; all of this is skipped when rendering is already true.
   */
  @Override
  public void load() {
    if (adData == null || adView == null || !adView.isShowing()) {
      return;
    }
    if (rendering) {
      return;
    }
    currentFeedAd = adQueue.poll();
    if (currentFeedAd != null) {
      renderAd(currentFeedAd);
    } else {
      requestAd();
    }
    updateRecommend(adData);
  }

  @Override
  public void show() {

  }

  @Override
  public boolean isLoaded() {
    return rendering;
  }

  @Override
  public View getRealView() {
    return this;
  }

  /**
   * Both branches set the title and description and register clicks before setting rendering and
   * telling listeners onAdShow. The video branch puts the SDK's ad view in place of the still
   * image and listens for video events; the other branch shows the first image through bindImage.
   * The body reads currentFeedAd, which is the same ad that load passes in.
   */
  private void renderAd(TTFeedAd ad) {
    if (ad == null) {
      return;
    }
    // Image mode 5 is a video ad.
    if (ad.getImageMode() == 5) {
      setVisibility(VISIBLE);
      titleView.setText(currentFeedAd.getTitle());
      descView.setText(currentFeedAd.getDescription());
      videoContainer.setVisibility(VISIBLE);
      imageView.setVisibility(GONE);
      // Cleared first so that an earlier video view is not left beside the new one.
      videoContainer.removeAllViews();
      View videoView = ad.getAdView();
      if (videoView != null) {
        videoContainer.addView(videoView);
      }
      registerInteraction(currentFeedAd);
      currentFeedAd.setVideoAdListener(this);
      rendering = true;
      for (int i = 0; listeners != null && i < listeners.size(); i++) {
        listeners.get(i).onAdShow(adData);
      }
    } else {
      setVisibility(VISIBLE);
      videoContainer.setVisibility(GONE);
      imageView.setVisibility(VISIBLE);

      titleView.setText(currentFeedAd.getTitle());
      descView.setText(currentFeedAd.getDescription());
      bindImage(currentFeedAd);
      registerInteraction(currentFeedAd);
      rendering = true;
      for (int i = 0; listeners != null && i < listeners.size(); i++) {
        listeners.get(i).onAdShow(adData);
      }
    }
  }

  @Override
  public void onPause() {

  }

  /**
   * Drops references, listeners and pending delayed callbacks and sets destroyed so that late SDK
   * callbacks are ignored; adSlot is cleared too, so getAdSlot would build it again.
   */
  @Override
  public void destroy() {
    adView = null;
    currentFeedAd = null;
    adSlot = null;
    if (listeners != null) {
      listeners.clear();
    }
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    handler = null;
    destroyed = true;
    activity = null;
    currentFeedAd = null;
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
  public int getAdType() {
    return debugMode;
  }

  @Override
  public void setDebugMode(int debugMode) {
    this.debugMode = debugMode;
  }

  /**
   * A null or empty batch reports code 0 "no ad data" and leaves the queue as it was. Otherwise
   * the ads are queued, hasAdData is set, each ad's first image is preloaded, listeners are told,
   * and load runs if nothing is being shown.
   */
  private void onAdsLoaded(List<TTFeedAd> list) {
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
    for (TTFeedAd ttFeedAd : list) {
      loadImage(ttFeedAd);
    }
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); i++) {
        listeners.get(i).onAdLoaded(adData);
      }
    }

    if (!rendering) {
      load();
    }
  }

  @Override
  public void onVideoLoad(TTFeedAd ttFeedAd) {

  }

  /**
   * Passes the SDK error code to listeners, with both codes in the message; codes 3 and 1 give
   * "errorCode: 3 extraCode:1".
   */
  @Override
  public void onVideoError(int errorCode, int extraCode) {
    if (listeners != null) {
      for (int i = 0; listeners != null && i < listeners.size(); i++) {
        listeners.get(i).onAdError(adData, errorCode, "errorCode: " + errorCode + " extraCode:" + extraCode);
      }
    }
  }

  @Override
  public void onVideoAdStartPlay(TTFeedAd ttFeedAd) {

  }

  @Override
  public void onVideoAdContinuePlay(TTFeedAd ttFeedAd) {

  }

  @Override
  public void onVideoAdPaused(TTFeedAd ttFeedAd) {

  }

  /**
   * SDK success callback for loadFeedAd: dropped after destroy, otherwise forwarded to
   * onAdsLoaded.
   */
  @Override
  public void onFeedAdLoad(final List<TTFeedAd> list) {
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
   * SDK failure callback: dropped after destroy, otherwise forwarded to notifyError.
   */
  @Override
  public void onError(final int code, final String message) {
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

  /**
   * Reports the failure to each listener; the views already shown are left as they are.
   */
  private void notifyError(int code, String message) {
    for (int i = 0; listeners != null && i < listeners.size(); i++) {
      listeners.get(i).onAdError(adData, code, message);
    }
  }

  @Override
  public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

  }

  @Override
  public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

  }

  @Override
  public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

  }

  @Override
  public void onDownloadFinished(long totalBytes, String fileName, String appName) {

  }

  @Override
  public void onIdle() {

  }

  @Override
  public void onInstalled(String fileName, String appName) {

  }

  @Override
  public void onAdShow(TTNativeAd ad) {
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); i++) {
        listeners.get(i).onAdClose(adData);
      }
    }

  }

  /**
   * Logs the host's ad position with the ad title, then tells each listener through onAdPlay;
   * onAdCreativeClick below does the same.
   */
  @Override
  public void onAdClicked(View view, TTNativeAd ad) {
    if (adView != null) {
      AppLog.logInfo(adView.getAdPosition() + " :: 点击 :: " + ad.getTitle());
    }

    if (listeners != null) {
      for (int i = 0; i < listeners.size(); i++) {
        listeners.get(i).onAdPlay(adData);
      }
    }
  }

  @Override
  public void onAdCreativeClick(View view, TTNativeAd ad) {
    if (adView != null) {
      AppLog.logInfo(adView.getAdPosition() + " :: 点击 :: " + ad.getTitle());
    }

    if (listeners != null) {
      for (int i = 0; i < listeners.size(); i++) {
        listeners.get(i).onAdPlay(adData);
      }
    }
  }

  /**
   * Returns without requesting if a request was already made, if there is no plan, or once destroy
   * has cleared activity.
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
    // This view is the FeedAdListener, so the result comes back through onFeedAdLoad or onError.
    getTTAdNative().loadFeedAd(getAdSlot(), this);

    requested = true;

    for (int i = 0; listeners != null && i < listeners.size(); i++) {
      listeners.get(i).onAdLoading(adData);
    }
    // Debug mode 1: after the real request, listeners also get a fake error with code 0.
    if (getAdType() == 1) {
      for (int i = 0; listeners != null && i < listeners.size(); i++) {
        listeners.get(i).onAdError(adData, 0, "debug error");
      }
    }
  }

  /**
   * Preloads only the first image, and only when the SDK marks it valid, with default_banner as
   * the placeholder.
   */
  private void loadImage(@NonNull TTFeedAd ad) {
    List<TTImage> imgList = ad.getImageList();
    if (imgList != null && !imgList.isEmpty()) {
      TTImage image = imgList.get(0);
      if (image != null && image.isValid()) {
        ImageLoader.preloadImage(getContext(), image.getImageUrl(), R.drawable.default_banner);
      }
    }
  }

  /**
   * Sets the media area's width-to-height ratio from the image mode: modes 2 and 4 get 152:100 and
   * every other mode 178:100. It then loads the first valid image, or shows default_banner when
   * the list is empty or its first image is not valid.
   */
  private void bindImage(@NonNull TTFeedAd ad) {
    int mode = ad.getImageMode();
    switch (mode) {
      case 2:
      case 4:
        setAdPicSize(152);
        break;
      default:
        setAdPicSize(178);
        break;
    }
    List<TTImage> imgList = ad.getImageList();
    if (imgList != null && !imgList.isEmpty()) {
      TTImage image = imgList.get(0);
      if (image != null && image.isValid()) {
        ImageLoader.loadImageWithPlaceholder(getContext(), image.getImageUrl(), R.drawable.default_banner, imageView);
      } else {
        ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
      }
    } else {
      ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
    }
  }

  /**
   * Writes a ConstraintLayout dimension ratio of value to 100 on the media container; 178 gives
   * "178:100", 1.78 units wide per unit of height. The cast needs the container's layout params to
   * be ConstraintLayout ones.
   */
  private void setAdPicSize(int value) {
    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mediaContainer.getLayoutParams();
    params.dimensionRatio = value + ":100";
    mediaContainer.setLayoutParams(params);
  }

  /**
   * This layout acts as container, click view and listener, so clicks and exposure come back
   * through onAdClicked, onAdCreativeClick and onAdShow.
   */
  private void registerInteraction(@NonNull TTFeedAd ad) {
    ad.registerViewForInteraction(this, this, this);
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
   * Built once from the plan's adMediaId at the first request and reused; it asks for one ad with
   * 640 by 320 images.
   */
  private AdSlot getAdSlot() {
    if (adSlot == null) {
      adSlot = new AdSlot.Builder()
          .setCodeId(adData.adMediaId)
          .setSupportDeepLink(true)
          .setImageAcceptedSize(640, 320)
          .setAdCount(1)
          .build();
    }
    return adSlot;
  }
}
