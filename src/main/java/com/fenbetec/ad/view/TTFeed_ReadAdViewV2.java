/*
 * A white ConstraintLayout that requests feed ads through TTAdNative, queues them and renders one
 * at a time. Each ad is shown either as the SDK's video view or as a cover image, with title and
 * description above it. bindAdData stores the plan and then either sends a request (empty queue)
 * or takes the next queued ad through load. The SDK answers through onFeedAdLoad or onError, and a
 * success fills the queue and calls load again while nothing is shown. Every SDK and lifecycle
 * event is passed on to the registered AdListener list, and the debug mode returned by getAdType
 * changes how requests and callbacks are timed.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.graphics.Color;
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
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TTFeed_ReadAdViewV2 extends ConstraintLayout implements TTAdNative.FeedAdListener, TTAppDownloadListener,
    TTFeedAd.VideoAdListener, TTNativeAd.AdInteractionListener, FeedAdView {

  private AdPlan adData;
  private List<AdListener> listeners;
  private TTAdNative ttAdNative;
  /**
   * Ads received but not yet shown, in arrival order; handleAdList fills it and each load call
   * takes one.
   */
  private Queue<TTFeedAd> adQueue = new LinkedList<>();
  private AdSlot adSlot;
  /**
   * Set by the first non-empty batch and never reset, so isVisible stays true from then on while a
   * plan and an AdView are set.
   */
  private boolean hasAdData = false;
  /**
   * Set by destroy so that later SDK callbacks, immediate or delayed, return early.
   */
  private boolean destroyed = false;
  /**
   * True once an ad is rendered for the current plan; bindAdData resets it and load checks it, so
   * one bind shows at most one ad.
   */
  private boolean adShown;
  private AdView adView;

  private TTFeedAd currentAd;
  /**
   * Keeps loadAd from sending a second request while one is pending; handleAdList and notifyError
   * clear it.
   */
  private volatile boolean loading = false;
  /**
   * Read through getAdType: 1 reports an error right after requesting, 2 reports loading without
   * requesting, 3 delays SDK results by 120000 ms; any other value behaves normally.
   */
  private int debugMode;
  /**
   * Created on the main looper only when mode 3 needs a delayed post.
   */
  private Handler handler;

  private Activity activity;

  private TextView titleView, descView;
  private ImageView imageView;
  private FrameLayout videoContainer;

  public TTFeed_ReadAdViewV2(@NonNull Activity context) {
    super(context);
    this.setBackgroundColor(Color.WHITE);
    this.activity = context;
    // Inflating with this as root attaches the layout's children to this view, so the findViewById
    // calls below search those children.
    LayoutInflater.from(context).inflate(R.layout.layout_tt_read_ad_v2, this);
    titleView = (TextView) findViewById(R.id.tv_native_ad_title);
    descView = (TextView) findViewById(R.id.tv_native_ad_desc);
    imageView = (ImageView) findViewById(R.id.iv_native_image);
    videoContainer = (FrameLayout) findViewById(R.id.tt_video_container);
  }

  @Override
  public void bindAdData(@NonNull AdPlan adPlan) {
    this.adData = adPlan;
    // Clearing the flag lets load render again for the new plan.
    adShown = false;
    if (adData == null || adView == null) {
      return;
    }
    // A queued ad from an earlier batch is reused before any new request is sent.
    if (adQueue.isEmpty()) {
      loadAd();
    } else {
      load();
    }
  }

  @Override
  public void load() {
    // Needs a set AdView that reports it is showing, and no ad already shown for this bind;
    // otherwise nothing happens and the queue is left as it is.
    if (adData == null || adView == null || !this.adView.isShowing() || adShown) {
      return;
    }
    // poll returns null on an empty queue, and that case falls through to a new request.
    currentAd = adQueue.poll();
    if (currentAd != null) {
      renderAd(currentAd);
    } else {
      loadAd();
    }
  }

  @Override
  public boolean isLoaded() {
    return adShown;
  }

  /**
   * Both branches read currentAd, which load has set to the same object as ad.
   */
  private void renderAd(TTFeedAd ad) {
    if (ad == null) {
      return;
    }
    // image mode 5: video ad
    if (ad.getImageMode() == 5) {
      this.setVisibility(VISIBLE);
      titleView.setText(currentAd.getTitle());
      descView.setText(currentAd.getDescription());
      videoContainer.setVisibility(VISIBLE);
      imageView.setVisibility(GONE);
      videoContainer.removeAllViews();
      View vi = ad.getAdView();
      if (vi != null) {
        videoContainer.addView(vi);
      }
      registerInteraction(currentAd);
      // Only this branch registers for playback events, so onVideoError reaches listeners only for
      // mode 5 ads.
      currentAd.setVideoAdListener(this);
      adShown = true;
      if (listeners != null) {
        for (int i = 0; i < listeners.size(); ++i) {
          listeners.get(i).onAdShow(adData);
        }
      }
    } else {
      this.setVisibility(VISIBLE);
      videoContainer.setVisibility(GONE);
      imageView.setVisibility(VISIBLE);
      titleView.setText(currentAd.getTitle());
      descView.setText(currentAd.getDescription());

      bindCover(currentAd);
      registerInteraction(currentAd);
      adShown = true;
      if (listeners != null) {
        for (int i = 0; i < listeners.size(); ++i) {
          listeners.get(i).onAdShow(adData);
        }
      }
    }
  }

  @Override
  public void destroy() {
    // Pending delayed posts, listeners and references are dropped; the queue and ttAdNative stay,
    // and destroyed makes later SDK callbacks return early.
    this.adView = null;
    this.currentAd = null;
    this.adSlot = null;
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
  public synchronized void addListener(@NonNull AdListener listener) {
    if (listeners == null) {
      listeners = new ArrayList<>();
    }
    // A listener added twice is kept once, so it gets each event once.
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

  /**
   * The common path for a successful SDK result, whether it arrives at once or after the mode 3
   * delay.
   */
  private void handleAdList(List<TTFeedAd> ads) {
    // Cleared first so that after an empty result the next loadAd can send a request again.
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
      // Walks the whole queue, so ads left from earlier batches are preloaded again as well.
      for (TTFeedAd ad : adQueue) {
        preloadImage(ad);
      }
      if (listeners != null) {
        for (int i = 0; i < listeners.size(); ++i) {
          listeners.get(i).onAdLoaded(adData);
        }
      }
      // Shows the first queued ad only if nothing is shown for this bind; load still returns early
      // unless the AdView is showing.
      if (!adShown) {
        load();
      }
    }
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
    // adView is null after destroy, so the position log is skipped then.
    if (adView != null) {
      AppLog.logInfo(adView.getAdPosition() + " :: " + "展示" + " :: " + ttNativeAd.getTitle());
    }
    // The SDK's show event reaches listeners as onAdClose.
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
    // Both click callbacks reach listeners as onAdPlay.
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
  public void onVideoLoad(TTFeedAd ttFeedAd) {

  }

  @Override
  public void onVideoError(int i, int i1) {
    if (adView != null) {
      AppLog.logInfo(adView.getAdPosition() + " :: " + "onError" + " :: errorCode: " + i + " extraCode:" + i1);
    }
    // The first SDK code becomes the listener code, and both codes go into the message text.
    if (listeners != null) {
      for (int k = 0; k < listeners.size(); ++k) {
        listeners.get(k).onAdError(adData, i, "errorCode: " + i + " extraCode:" + i1);
      }
    }
  }

  @Override
  public void onVideoAdStartPlay(TTFeedAd ttFeedAd) {

  }

  @Override
  public void onVideoAdPaused(TTFeedAd ttFeedAd) {

  }

  @Override
  public void onVideoAdContinuePlay(TTFeedAd ttFeedAd) {

  }

  /**
   * Sends at most one request at a time; it needs a bound plan and an activity, so after destroy
   * it does nothing.
   */
  private void loadAd() {
    if (loading) {
      return;
    }
    if (adData == null || activity == null) {
      return;
    }
    // Mode 2 only reports loading and marks a request as pending, without asking the SDK; loading
    // stays set until handleAdList or notifyError runs.
    if (getAdType() == 2) {
      if (listeners != null) {
        for (int i = 0; i < listeners.size(); ++i) {
          listeners.get(i).onAdLoading(adData);
        }
      }
      loading = true;
      return;
    }
    // TTAdNative and the AdSlot are created lazily and reused; the slot keeps the adMediaId of the
    // plan bound when it was first built, until destroy clears it.
    getTTAdNative().loadFeedAd(getAdSlot(), this);
    loading = true;
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); ++i) {
        listeners.get(i).onAdLoading(adData);
      }
    }
    // Mode 1 sends a real request and then reports a simulated error with code 0 at once.
    if (getAdType() == 1) {
      if (listeners != null) {
        for (int i = 0; i < listeners.size(); ++i) {
          listeners.get(i).onAdError(adData, 0, "debug error");
        }
      }
    }
  }

  /**
   * Loads only the first valid image, the same one bindCover later shows, through the image
   * loader.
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

  private void bindCover(@NonNull TTFeedAd ttFeedAd) {
    // Modes 2 and 4 get a 152:100 width-to-height image; every other mode gets 178:100.
    switch (ttFeedAd.getImageMode()) {
      case 2:
      case 4:
        setAdPicSize(152);
        break;
      default:
        setAdPicSize(178);
        break;
    }
    List<TTImage> tmp = ttFeedAd.getImageList();
    // A missing list or an invalid first image falls back to default_banner.
    if (tmp == null || tmp.isEmpty()) {
      ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
      return;
    }
    TTImage tmpImg = tmp.get(0);
    if (tmpImg != null && tmpImg.isValid()) {
      ImageLoader.loadImageWithPlaceholder(getContext(), tmpImg.getImageUrl(), R.drawable.default_banner, imageView);
    } else {
      ImageLoader.setImageRes(getContext(), R.drawable.default_banner, imageView);
    }
  }

  private void setAdPicSize(int radio) {
    ConstraintLayout.LayoutParams params = (LayoutParams) imageView.getLayoutParams();
    // The value becomes the width part over 100, e.g. 178 gives "178:100"; the cast above throws
    // unless imageView holds ConstraintLayout params.
    params.dimensionRatio = radio + ":100";
    imageView.setLayoutParams(params);
  }

  private void registerInteraction(@NonNull TTFeedAd ttFeedAd) {
    // This whole layout is registered both as the container and as the clickable view, and this
    // class receives the interaction callbacks.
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
      // adData is not null here, because loadAd returns early when it is; each request asks for
      // one ad and accepts 640x320 images.
      adSlot = new AdSlot.Builder()
          .setCodeId(adData.adMediaId)
          .setSupportDeepLink(true)
          .setImageAcceptedSize(640, 320)
          .setAdCount(1)
          .build();
    }
    return adSlot;
  }

  @Override
  public synchronized void onResume() {
    // Listeners registered so far are kept.
  }

  @Override
  public View getRealView() {
    // The layout itself is the view that callers add to their hierarchy.
    return this;
  }
}
