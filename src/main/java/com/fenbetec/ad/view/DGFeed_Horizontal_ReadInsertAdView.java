/*
 * Shows one read-insert feed ad at a time in a horizontal layout, plus an optional recommendation
 * row taken from the bound plan. bindAdData stores the plan and then either issues a single
 * request through the factory or shows the next queued bundle. Each bundle the delivery listener
 * accepts is preloaded and queued and, when nothing is playing, displayed by a load posted to the
 * main looper. showBundle builds the click adapter, fills the text and image views, marks the view
 * playing and notifies every AdListener; destroy detaches the handlers, the AdView, the adapter
 * and the listeners.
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
import android.widget.FrameLayout;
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
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.util.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class DGFeed_Horizontal_ReadInsertAdView extends ConstraintLayout implements FeedAdView {
    private Handler pendingHandler;
    /**
     * 待展示的广告数据
     */
    private Queue<ICliBundle> bundleQueue = new LinkedList<>();
    /**
     * 标记，是否正在广告轮播
     */
    private boolean playing;
    /**
     * Bound to the main looper so load runs on the UI thread after a delivery; destroy clears and
     * nulls it, after which deliveries schedule nothing.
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
    private boolean destroyed = false;
    private ImageView imageView;
    private FrameLayout imageContainer;
    private TextView iconView;
    private TextView titleView, descView;
    private TextView actionView;
    /**
     * Shown or hidden by updateRecommend, depending on whether the plan carries a recommendation.
     */
    private ConstraintLayout recommendLayout;
    private TextView recommendTitleView;
    private TextView recommendBtnView;
    ICliFactory factory;
    /**
     * Built per shown bundle; the click listener acts only when it is non-null.
     */
    MaterialAdapter adapter;
    private List<AdListener> listeners;
    private AdPlan adData;
    private Activity activity;
    private int debugMode;
    private AdView adView;

    public DGFeed_Horizontal_ReadInsertAdView(@NonNull Activity activity) throws Exception {
        super(activity);
        this.activity = activity;
        mainHandler = new Handler(Looper.getMainLooper());

        LayoutInflater.from(activity).inflate(R.layout.layout_new_read_insert_ad_horizontal, this);
        this.imageView = (ImageView)this.findViewById(R.id.iv_native_image);
        this.imageContainer = (FrameLayout)this.findViewById(R.id.ad_main_container);
        this.iconView = (TextView) this.findViewById(R.id.iv_native_icon);
        // The icon slot is a TextView given a fixed label rather than an image.
        this.iconView.setText("点冠广告");
        this.titleView = (TextView)this.findViewById(R.id.tv_native_ad_title);
        this.descView = (TextView)this.findViewById(R.id.tv_native_ad_desc);
        this.actionView = (TextView) findViewById(R.id.iv_native_ad_Btn);
        recommendLayout = (ConstraintLayout) findViewById(R.id.tv_recommend_layout);
        recommendTitleView = (TextView) findViewById(R.id.tv_recommend_title);
        recommendBtnView = (TextView) findViewById(R.id.tv_recommend_btn);
        // Inside this listener, activity refers to the constructor parameter, not the field, so
        // destroy nulling the field does not affect it; the recommendation is read from the plan
        // bound at click time.
        recommendLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AppLog.logInfo("recommendLayout  广告推荐位点击123");
                final Recommend recommend = adData.recommend;
                if (recommend != null) {
                    Recommend.onClick(activity.getApplicationContext(), recommend);
                }
            }
        });
        // Forwards a click to the current adapter with this view, then notifies every listener
        // with the current plan; before any accepted bundle it does nothing.
        this.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (adapter != null) {
                    adapter.doClick(DGFeed_Horizontal_ReadInsertAdView.this);
                    if (listeners != null) {
                        for(int i = 0; i < listeners.size(); ++i) {
                            listeners.get(i).onAdClick(adData);
                        }
                    }
                }

            }
        });
    }

    /**
     * Hides the recommendation row when the plan has none, otherwise shows it with the
     * recommendation's title; a null plan leaves the row as it is.
     */
    public void updateRecommend(@NonNull AdPlan adPlan) {
        if (adPlan == null) {
            return;
        }
        if (adPlan.recommend == null) {
            recommendLayout.setVisibility(View.GONE);
        } else {
            recommendLayout.setVisibility(View.VISIBLE);
            recommendTitleView.setText(adPlan.recommend.title);
        }
    }

    @Override
    public View getRealView() {
        return this;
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
        if(this.adData == null ) {
            return;
        } else if(this.adView == null) {
            return;
        } else {
            if(bundleQueue.isEmpty()) {
                loadAd();
                return;
            }

            load();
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

    @Override
    public void show() { }

    @Override
    public void onPause() { }

    @Override
    public int getAdType() {
        return this.debugMode;
    }

    /**
     * Since hasContent is never set back to false here, this stays true once any bundle has been
     * accepted.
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
     * Creates the factory on first use and, unless already requested, asks for one ad for the
     * plan's media id. Bundles arrive later in the content listener; listeners hear onAdLoading
     * right after the request is issued.
     */
    private void loadAd() {
        if(this.factory == null) {
            try {
                this.factory = new ICliFactory(activity);
            } catch(Exception ex) {
                // A failed construction leaves factory null, so the check below returns and every
                // listener gets an init error with code 0.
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
        // bundle arrives for this instance.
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
        request.bindAdContentListener(new ICliUtils.AdContentListener() {
            @Override
            public void onContentDelivered(ICliBundle bundle) {
                if(bundle != null) {
                    // Only DataContent 2 is accepted; any other value is reported as a material
                    // type mismatch, and the bundle is dropped.
                    if(bundle.DataContent == 2) {
                        hasContent = true;

                        preloadImages(bundle);

                        bundleQueue.add(bundle);

                        if(listeners != null) {
                            for(int i = 0; i < listeners.size(); ++i) {
                                listeners.get(i).onAdLoaded(adData);
                            }
                        }

                        // Pending main-thread posts are dropped first, so back-to-back deliveries
                        // collapse into one load; while a bundle is playing, a new one waits in
                        // the queue for the next bindAdData.
                        if(!playing && mainHandler != null) {
                            mainHandler.removeCallbacksAndMessages(null);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    load();
                                }
                            });
                        }
                    } else {
                        if(listeners != null) {
                            for(int i = 0; i < listeners.size(); ++i) {
                                listeners.get(i).onAdError(adData, 0, "素材类型不一致");
                            }
                        }
                    }
                } else {
                    if(listeners != null) {
                        for(int i = 0; i < listeners.size(); ++i) {
                            listeners.get(i).onAdError(adData, 0, "资源 == null");
                        }
                    }
                }

            }
        });
        factory.setImageAutoDownload(false);
        request.InvokeADV(this.adData.adMediaId, 1, 360, 690);
        // Set after the call, so later calls with an empty queue return early in loadAd instead of
        // requesting again.
        requested = true;

        if(listeners != null) {
            for(int i = 0; i < listeners.size(); ++i) {
                listeners.get(i).onAdLoading(adData);
            }
        }

        // Ad type 1 still sends the real request, then reports a debug error right after
        // onAdLoading.
        if(getAdType() == 1) {
            if(listeners != null) {
                for(int i = 0; i < listeners.size(); ++i) {
                    listeners.get(i).onAdError(adData, 0, "debug-error");
                }
            }
        }
    }

    /**
     * Shows the next queued bundle, or starts a request when the queue is empty. It requires an
     * attached, showing AdView and a bound plan, and it never replaces a bundle already playing.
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
     * Returns playing, so it turns true only after an accepted bundle has been displayed.
     */
    @Override
    public boolean isLoaded() {
        return playing;
    }

    /**
     * Requires a bound plan. The adapter is cleared first, so a bundle whose DataContent is not 2
     * leaves no adapter and hides the whole view, and clicks then do nothing. Accepted bundles
     * report the impression, fill the views and set playing.
     */
    private void showBundle(ICliBundle bundle) {
        if(bundle == null || adData == null) {
            return;
        }

        this.adapter = null;
        if (bundle.DataContent == 2) {
            adapter = new MaterialAdapter(bundle);
            this.adapter.onShowedReport();

            this.setVisibility(VISIBLE);
            this.imageView.setVisibility(VISIBLE);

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
                // An empty description keeps its space with INVISIBLE, while an empty title
                // collapses with GONE.
                descView.setVisibility(View.INVISIBLE);
            }

            loadImage(bundle);

            playing = true;
            // Every listener receives onAdClose first and then onAdShow, both with the current
            // plan.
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
        } else {
            this.setVisibility(GONE);
        }
        // Runs in both branches, so the recommendation row follows the current plan even when the
        // ad itself is hidden.
        updateRecommend(adData);
    }

    /**
     * Synchronized with the listener methods. It clears main-thread posts and nulls mainHandler so
     * later deliveries schedule nothing, and detaches the AdView so load and bindAdData return
     * early. It also drops the adapter so clicks are ignored, empties the listeners, releases
     * pendingHandler and sets destroyed.
     */
    @Override
    public synchronized void destroy() {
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

        if(listeners != null) {
            listeners.clear();
        }
        if(pendingHandler != null) {
            pendingHandler.removeCallbacksAndMessages(null);
            pendingHandler = null;
        }
        destroyed = true;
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

    /**
     * Removes the listener if present; before any listener was added, it does nothing.
     */
    @Override
    public synchronized void removeListener(@NonNull AdListener listener) {
        if(this.listeners == null)
            return;

        if(this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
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
     * placeholder; only without a URL array does it fall back to the first bitmap in bmparr, which
     * also resizes the image container.
     */
    private void loadImage(@NonNull ICliBundle bundle) {
        if (bundle == null) {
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
     * Applies the width-over-100 ratio to the image container rather than the image view; a
     * 1080-pixel-wide bitmap gives "1080:100", a container 10.8 times wider than tall. The
     * container's layout params must be ConstraintLayout params.
     */
    private void setAdPicSize(int imgWidth) {
        //重新设置图片大小
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)this.imageContainer.getLayoutParams();
        StringBuffer sb = new StringBuffer();
        sb.append(imgWidth);
        sb.append(":");
        sb.append(100);
        lp.dimensionRatio = sb.toString();
        this.imageContainer.setLayoutParams(lp);
    }

    /**
     * Read by getAdType only when loadAd gets past its requested check, so it must be set before
     * the first request to matter.
     */
    @Override
    public void setDebugMode(int debugMode) {
        this.debugMode = debugMode;
    }
}
