/*
 * Shows one feed banner ad at a time, requesting ad material through the factory and queuing
 * delivered bundles until they can be displayed. bindAdData stores the plan and then either starts
 * a request through loadAd or shows a queued bundle through load. The delivery listener keeps
 * bundles whose DataContent is accepted, preloads their image URLs, queues them and, when nothing
 * is playing, posts load to the main looper. load proceeds only while the attached AdView reports
 * it is showing; showBundle then swaps the click adapter, fills the title, description and image,
 * sets playing and notifies listeners. Registered AdListeners receive loading, loaded, error,
 * close, show and click events.
 */
package com.fenbetec.ad.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.byteam.reader.R;
import com.iclicash.advlib.core.AdRequest;
import com.iclicash.advlib.core.ICliBundle;
import com.iclicash.advlib.core.ICliFactory;
import com.iclicash.advlib.core.ICliUtils;
import com.iclicash.advlib.core.MaterialAdapter;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.listener.AdListener;
import com.fenbetec.ad.listener.FeedAdView;
import com.pelsatra.reader.util.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DGFeed_BannerView extends ConstraintLayout implements FeedAdView {
    private Handler handler;
    /**
     * 待展示的广告数据
     */
    private Queue<ICliBundle> bundleQueue = new ConcurrentLinkedQueue<>();
    /**
     * 标记，是否正在广告轮播
     */
    private volatile boolean playing = false;
    /**
     * Bound to the main looper so load runs on the UI thread after a delivery; destroy clears and
     * nulls it, after which deliveries no longer schedule a display.
     */
    private Handler mainHandler = null;
    /**
     * 标记，是否已发起广告请求
     */
    private volatile boolean requested = false;
    /**
     * Becomes true on the first accepted bundle and is what isVisible finally returns.
     */
    private boolean hasContent = false;
    private boolean cancelled = false;
    private TextView titleView, descView;
    private ImageView imageView;
    private TextView actionView;
    private List<AdListener> listeners;
    private AdPlan adData;
    private Activity activity;
    /**
     * Created lazily by loadAd; it stays null if construction throws, and loadAd then returns
     * without requesting.
     */
    ICliFactory factory;
    /**
     * Wraps the bundle currently shown; the click listener acts only when it is non-null, so
     * clicks before the first showBundle or after destroy are ignored.
     */
    MaterialAdapter adapter;
    private AdView adView;
    /**
     * Returned by getAdType; values 1 and 2 change how loadAd behaves.
     */
    private int debugMode;

    public DGFeed_BannerView(@NonNull final Activity activity) throws Exception {
        super(activity);
        this.activity = activity;
        LayoutInflater.from(activity).inflate(R.layout.layout_dg_feed_banner, this);

        this.titleView = (TextView)this.findViewById(R.id.tv_native_ad_title);
        this.descView = (TextView)this.findViewById(R.id.tv_native_ad_desc);
        this.imageView = (ImageView) this.findViewById(R.id.iv_native_image);
        this.actionView = (TextView) this.findViewById(R.id.iv_native_ad_Btn);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Forwards a click to the current adapter with this view, then notifies every listener
        // with the current plan.
        this.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (DGFeed_BannerView.this.adapter != null) {
                    DGFeed_BannerView.this.adapter.doClick(DGFeed_BannerView.this);
                    if (DGFeed_BannerView.this.listeners != null) {
                        for(int i = 0; i < DGFeed_BannerView.this.listeners.size(); ++i) {
                            ((AdListener)DGFeed_BannerView.this.listeners.get(i)).onAdClick(DGFeed_BannerView.this.adData);
                        }
                    }
                }

            }
        });
    }
    /**
     * Resets playing so the next load can display even while a bundle is on screen. Nothing
     * happens until setAdView has been called; with an empty queue a request is started, otherwise
     * the head of the queue is shown.
     */
    @Override
    public void bindAdData(@NonNull AdPlan data) {
        this.adData = data;
        this.playing = false;
        if (this.adData == null) {
            return;
        } else if (this.adView == null) {
            return;
        } else {
            if(bundleQueue.isEmpty()) {
                loadAd();
            } else {
                load();
            }
        }
    }

    /**
     * Since hasContent is never set back to false here, this stays true once any bundle has been
     * accepted, even after the queue is drained.
     */
    @Override
    public boolean isVisible() {
        // 1. 广告资源不能为空
        if(this.adData == null)
            return false;

        // 2. ad view 不能为空
        if(this.adView == null)
            return false;

        // 3. 资源，必须是已加载的，才可以展示
        return this.hasContent;
    }

    /**
     * Creates the factory on first use and, unless a request was already made, asks for one ad for
     * the plan's media id. Results arrive later in the content listener, not as a return value;
     * listeners hear onAdLoading right after the request is issued.
     */
    private void loadAd() {
        if(this.factory == null) {
            try {
                this.factory = new ICliFactory(activity);
            } catch(Exception ex) {
                ex.printStackTrace();
                if(listeners != null) {
                    for(int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onAdError(adData, 0, "init error");
                    }
                }
            }
        }
        if(requested || this.factory == null || this.adData == null) {
            return;
        }

        // Ad type 2 reports loading and marks the view requested without sending anything, so no
        // bundle ever arrives for this instance.
        if(getAdType() == 2) {
            if(listeners != null) {
                for(int i = 0; i < listeners.size(); ++i) {
                    listeners.get(i).onAdLoading(adData);
                }
            }

            requested = true;
            return;
        }

        AdRequest request = factory.getADRequest();
        // With no request object nothing is sent and requested stays false, so a later loadAd
        // tries again.
        if(request == null)
            return;

        request.bindAdContentListener(new ICliUtils.AdContentListener() {
            public void onContentDelivered(ICliBundle bundle) {
                if(bundle != null) {
                    // Only DataContent values 1 and 3 are accepted; any other value is reported as
                    // an error with the value appended, and the bundle is dropped.
                    if(bundle.DataContent != 3 && bundle.DataContent != 1) {
                        if(DGFeed_BannerView.this.listeners != null) {
                            for(int i = 0; i < DGFeed_BannerView.this.listeners.size(); ++i) {
                                ((AdListener)DGFeed_BannerView.this.listeners.get(i)).onAdError(DGFeed_BannerView.this.adData, 0, "资源类型不一致" + bundle.DataContent);
                            }
                        }
                    } else {
                        // Image fetching starts as soon as the bundle arrives, before it reaches
                        // the queue.
                        preloadImages(bundle);
                        hasContent = true;
                        bundleQueue.add(bundle);

                        if(DGFeed_BannerView.this.listeners != null) {
                            for(int i = 0; i < DGFeed_BannerView.this.listeners.size(); ++i) {
                                ((AdListener)DGFeed_BannerView.this.listeners.get(i)).onAdLoaded(DGFeed_BannerView.this.adData);
                            }
                        }

                        // Pending main-thread posts are dropped first, so several deliveries in a
                        // row collapse into a single load; while a bundle is playing, a new one
                        // just waits in the queue for the next bindAdData.
                        if(!DGFeed_BannerView.this.playing && mainHandler != null) {
                            mainHandler.removeCallbacksAndMessages(null);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    load();
                                }
                            });
                        }
                    }
                } else {
                    if(DGFeed_BannerView.this.listeners != null) {
                        for(int i = 0; i < DGFeed_BannerView.this.listeners.size(); ++i) {
                            ((AdListener)DGFeed_BannerView.this.listeners.get(i)).onAdError(DGFeed_BannerView.this.adData, 0, "资源 == null");
                        }
                    }
                }

            }
        });
        factory.setImageAutoDownload(false);
        request.InvokeADV(this.adData.adMediaId, 1, 150, 225);

        // Set after the call, so later bindAdData or load calls with an empty queue return early
        // in loadAd instead of requesting again.
        requested = true;

        if(listeners != null) {
            for(int i = 0; i < listeners.size(); ++i) {
                listeners.get(i).onAdLoading(adData);
            }
        }

        // Ad type 1 still sends the real request, then reports a debug error to listeners right
        // after onAdLoading.
        if(getAdType() == 1) {
            if(listeners!=null) {
                for(int i = 0; i < listeners.size(); ++i) {
                    listeners.get(i).onAdError(adData, 0, "debug-error");
                }
            }
        }
    }

    @Override
    public void show() { }

    /**
     * Shows the next queued bundle, or starts a request when the queue is empty. It does nothing
     * unless an AdView is attached and showing and a plan is bound, and it never replaces a bundle
     * already playing.
     */
    @Override
    public void load() {
        if(adView == null || adData == null || !adView.isShowing()) {
            return;
        }

        // 正在播放
        if(playing)
            return;

        ICliBundle bundle = bundleQueue.poll();
        // 无可用资源
        if(bundle != null) {
            showBundle(bundle);
        } else {
            loadAd();
        }
    }

    /**
     * Returns playing, so it turns true only after showBundle has displayed a bundle.
     */
    @Override
    public boolean isLoaded() {
        return playing;
    }

    /**
     * Replaces the click adapter with one built from this bundle and reports the impression
     * through it before updating the views. An empty title or description is hidden with GONE; the
     * image comes from loadBanner.
     */
    private void showBundle(ICliBundle bundle) {

        if(bundle == null) {
            return;
        }

        adapter = null;
        MaterialAdapter adapter = new MaterialAdapter(bundle);
        this.adapter = adapter;
        adapter.onShowedReport();

        setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);

        if(!TextUtils.isEmpty(bundle.img_extra_title)) {
            titleView.setText(bundle.img_extra_title);
            titleView.setVisibility(VISIBLE);
        }else {
            titleView.setVisibility(GONE);
        }

        if(!TextUtils.isEmpty(bundle.img_extra_desc)) {
            descView.setText(bundle.img_extra_desc);
            descView.setVisibility(VISIBLE);
        }else {
            descView.setVisibility(GONE);
        }

        loadBanner(bundle);

        // Blocks further load calls until the next bindAdData.
        playing = true;

        // Every listener receives onAdClose first and then onAdShow, both with the current plan.
        if(listeners != null) {
            for(int i = 0; i < listeners.size(); ++i) {
                listeners.get(i).onAdClose(adData);
            }
        }

        if(listeners != null) {
            for(int i = 0; i < listeners.size(); ++i) {
                listeners.get(i).onAdShow(adData);
            }
        }
    }

    @Override
    public void onPause() { }

    /**
     * Removes pending posts and nulls mainHandler so no delivered bundle schedules a load
     * afterwards; with adView null, load and bindAdData return early, and with adapter null,
     * clicks do nothing. The factory and queue are left as they are.
     */
    @Override
    public void destroy() {
        if(this.mainHandler != null) {
            this.mainHandler.removeCallbacksAndMessages(null);
            this.mainHandler = null;
        }
        this.adView = null;
        this.adapter = null;

        if(listeners != null) {
            listeners.clear();
        }
        this.activity = null;
    }

    /**
     * Clears every registered listener, so callers must add listeners again after a resume to keep
     * receiving events.
     */
    @Override
    public synchronized void onResume() {
        if(listeners != null) {
            this.listeners.clear();
        }
    }

    /**
     * Creates the list on first use and ignores a listener already present, so each one is
     * notified once per event.
     */
    @Override
    public synchronized void addListener(@NonNull AdListener listener) {
        if(this.listeners == null) {
            this.listeners = new ArrayList<>();
        }

        if(!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public synchronized void removeListener(@NonNull AdListener listener) {
        if(this.listeners == null)
            return;

        if(this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    @Override
    public void setAdView(AdView view) {
        this.adView = view;
    }

    @Override
    public AdPlan getADData() {
        return this.adData;
    }

    /**
     * Passes every non-empty URL in bmpurlarr to the image loader's preload with the default
     * banner placeholder and logs it; a null array does nothing.
     */
    private void preloadImages(@NonNull ICliBundle bundle) {
        if (bundle == null) {
            return;
        }

        if (null != bundle.bmpurlarr) {
            List urlArrays = Arrays.asList(bundle.bmpurlarr);

            for (int i = 0; i < bundle.bmpurlarr.length; ++i) {
                String imageUrl = bundle.bmpurlarr[i];
                if (!TextUtils.isEmpty(imageUrl)) {
                    AppLog.logError("MiserAD", "预加载：" + imageUrl);
                    com.pelsatra.reader.util.ImageLoader.preloadImage(this.getContext(), imageUrl, R.drawable.default_banner);
                }
            }
        }
    }

    /**
     * Prefers the first URL in bmpurlarr, loaded into imageView with the default banner
     * placeholder; only when there is no URL array does it fall back to the first bitmap in
     * bmparr, which also resizes the image. Returns without change if no plan is bound.
     */
    private void loadBanner(@NonNull ICliBundle bundle) {
        if (bundle == null || this.adData == null) {
            return;
        } else {
            if (bundle.bmpurlarr != null && bundle.bmpurlarr.length > 0) {
                String url = bundle.bmpurlarr[0];
                com.pelsatra.reader.util.ImageLoader.loadImageWithPlaceholder(this.getContext(), url, R.drawable.default_banner, this.imageView);
            } else if (bundle.bmparr != null && bundle.bmparr.length > 0) {
                Bitmap bitmap = bundle.bmparr[0];
                if (bitmap != null) {
                    this.setAdPicSize(bitmap.getWidth());
                    this.imageView.setImageBitmap(bitmap);
                }
            }

        }
    }
    /**
     * Sets the image view's constraint ratio to the bitmap width over a fixed 100, so a
     * 720-pixel-wide bitmap gives "720:100", a view 7.2 times wider than tall. Requires the image
     * view's layout params to be ConstraintLayout params.
     */
    private void setAdPicSize(int imgWidth) {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)this.imageView.getLayoutParams();
        StringBuffer sb = new StringBuffer();
        sb.append(imgWidth);
        sb.append(":");
        sb.append(100);
        lp.dimensionRatio = sb.toString();
        this.imageView.setLayoutParams(lp);
    }

    @Override
    public View getRealView() {
        return this;
    }

    /**
     * loadAd treats 1 and 2 specially and any other value as a normal request.
     */
    @Override
    public int getAdType() {
        return this.debugMode;
    }

    /**
     * Read only when loadAd gets past its requested check, so it must be set before the first
     * request to have any effect.
     */
    @Override
    public void setDebugMode(int mode) {
        this.debugMode = mode;
    }
}
