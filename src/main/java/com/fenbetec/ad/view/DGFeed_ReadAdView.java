/*
 * Shows one native ad inside a reading page: it requests the ad through the SDK factory and
 * renders its title, description and cover image. bindAdData stores the plan, then either starts a
 * request through loadAd or renders a queued bundle through load. The content listener queues each
 * delivered bundle whose DataContent is 2, preloads its images and posts load to the main looper.
 * load polls one bundle and passes it to renderBundle, which creates the MaterialAdapter that
 * clicks use and sets rendered, so later deliveries only queue. destroy nulls adView and
 * mainHandler, so load returns early and deliveries after destroy stop at the queue.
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
import com.pelsatra.reader.util.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/*
 * 阅读页广告
 */
public class DGFeed_ReadAdView extends ConstraintLayout implements FeedAdView {

    /**
     * Created lazily by loadAd. If its constructor throws, it stays null, loadAd reports an init
     * error and no request is made.
     */
    ICliFactory adFactory;
    /**
     * Adapter for the bundle now on screen. The click listener forwards clicks only while it is
     * non-null.
     */
    MaterialAdapter materialAdapter;
    /**
     * Created by the first addListener call. Every notify loop checks for null, so events raised
     * before any listener is added are dropped.
     */
    private List<AdListener> listeners;
    private Activity activity;
    private AdPlan adData;
    private AdView adView;
    private TextView titleView;
    private TextView descView;
    private ImageView imageView;

    private boolean rendered;
    /**
     * Bundles delivered by the SDK but not yet shown. The content callback appends to it, and each
     * effective load call removes at most one.
     */
    private Queue<ICliBundle> pendingBundles = new LinkedList<>();
    /**
     * Returned by getAdType. loadAd skips the real request when it is 2, and reports a debug error
     * right after requesting when it is 1.
     */
    private int debugMode;
    private Handler handler;
    private Handler mainHandler = null;
    /**
     * Set once a request is sent, or skipped in mode 2, and never cleared in this class. Each
     * instance therefore calls InvokeADV at most once.
     */
    private volatile boolean requested = false;
    /**
     * Set on the first accepted delivery and never reset. isVisible then stays true for as long as
     * the plan and the host view are set.
     */
    private boolean hasContent = false;
    private boolean destroyed = false;

    public DGFeed_ReadAdView(@NonNull Activity context) throws Exception {
        super(context);

        this.activity = context;
        // Runs load on the main looper when a bundle arrives. destroy nulls it and onResume
        // recreates it.
        mainHandler = new Handler(Looper.getMainLooper());
        LayoutInflater.from(context).inflate(R.layout.layout_dg_read_ad, this);
        this.titleView = findViewById(R.id.tv_native_ad_title);
        this.descView = findViewById(R.id.tv_native_ad_desc);
        this.imageView = findViewById(R.id.iv_native_image);

        // A click anywhere on the view goes to the adapter of the rendered bundle, then to
        // listeners as onAdPlay. Before any render, or after destroy, the adapter is null and
        // clicks do nothing.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (materialAdapter != null) {
                    materialAdapter.doClick(DGFeed_ReadAdView.this);

                    int i = 0;
                    while (listeners != null && i < listeners.size()) {
                        listeners.get(i).onAdPlay(adData);
                        i++;
                    }
                }
            }
        });
    }

    /**
     * Resetting rendered lets a newly bound plan show a fresh ad. The call returns silently if
     * setAdView has not run yet, so setAdView must come first. For example, if one bundle is
     * already queued, load renders it without a new request.
     */
    @Override
    public void bindAdData(@NonNull AdPlan adData) {

        this.adData = adData;
        rendered = false;

        if (adData == null || adView == null) {
            return;
        }

        if (pendingBundles.isEmpty()) { // 还没获取到广告
            loadAd();
        } else { // 读取显示广告
            load();
        }
    }

    /**
     * 检查是否可见
     *
     * @return true：可见
     */
    @Override
    public boolean isVisible() {
        // True only after a delivery with DataContent 2, and only while both the plan and the host
        // view are set.
        return adData != null && adView != null && hasContent;
    }

    // 读取广告，随时可读取
    @Override
    public void load() {

        // The host must be showing. A call made while it is hidden does nothing, and the bundle
        // stays queued for a later load.
        if (adData == null || adView == null || !adView.isShowing() || rendered) {
            return;
        }

        // 显示广告
        ICliBundle bundle = pendingBundles.poll();

        if (bundle != null) {
            renderBundle(bundle);
        } else {
            // With an empty queue this falls back to loadAd, which returns at once after the first
            // request.
            loadAd();
        }
    }

    @Override
    public boolean isLoaded() {
        return rendered;
    }

    @Override
    public int getAdType() {
        return debugMode;
    }

    @Override
    public void setDebugMode(int debugModel) {
        this.debugMode = debugModel;
    }

    /**
     * Posts at most one asynchronous request. Results arrive in the content listener, which queues
     * the bundle and schedules load, so this method never renders anything itself.
     */
    private void loadAd() {

        if (adFactory == null) {
            try {
                adFactory = new ICliFactory(activity);
            } catch (Exception e) {
                e.printStackTrace();

                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).onAdError(adData,0, "init error");
                }
            }
        }

        if (requested || adFactory == null || adData == null) {
            return;
        }

        // 调试模式2：不发起请求
        if (getAdType() == 2) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdLoading(adData);
            }

            // Marking the request as made here keeps later calls from sending a real one.
            requested = true;
            return;
        }

        AdRequest adRequest = adFactory.getADRequest();
        adRequest.bindAdContentListener(new ICliUtils.AdContentListener() {
            @Override
            public void onContentDelivered(ICliBundle bundle) {

                if (bundle != null) {
                    // Bundles whose DataContent is anything but 2 are reported to listeners as
                    // errors and are never queued.
                    if (bundle.DataContent == 2){

                        // 预加载图片
                        preloadImages(bundle);
                        hasContent = true;

                        pendingBundles.add(bundle);

                        for (int i = 0; listeners != null && i < listeners.size(); i++) {
                            listeners.get(i).onAdLoaded(adData);
                        }

                        // After a render, or after destroy has nulled the handler, the bundle just
                        // waits in the queue.
                        if (rendered || mainHandler == null) {
                            return;
                        }

                        // Dropping earlier posts means several deliveries close together lead to
                        // one load, which renders the head of the queue.
                        mainHandler.removeCallbacksAndMessages(null);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                load();
                            }
                        });
                    }else {
                        for (int i = 0; listeners != null && i < listeners.size(); i++) {
                            listeners.get(i).onAdError(adData,0,"\u7d20\u6750\u7c7b\u578b\u4e0d\u4e00\u81f4");
                        }
                    }
                } else {
                    for (int i = 0; listeners != null && i < listeners.size(); i++) {
                        listeners.get(i).onAdError(adData,0,"\u8d44\u6e90 == null");
                    }
                }
            }
        });

        // Images are fetched by preloadImages and ImageLoader instead of by the SDK.
        adFactory.setImageAutoDownload(false);

        // 广告位
        String ad_sid = adData.adMediaId;

        int formatID = 1;

        // 获取主要图片的宽度
        int imgw = 360;

        // 获取主要图片的高度
        int imgh = 690;

        // Asynchronous: the bundle or the failure comes back through the content listener bound
        // above.
        adRequest.InvokeADV(ad_sid, formatID, imgw, imgh);

        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            listeners.get(i).onAdLoading(adData);
        }

        // Set whatever the outcome of the call, so a failed delivery does not lead to a second
        // request.
        requested = true;

        if (getAdType() == 1) {
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdError(adData, 0, "debug-error");
            }
        }
    }

    /**
     * 显示出广告，随时可显示
     *
     * @param bundle
     */
    private void renderBundle(ICliBundle bundle) {

        if (bundle == null || adData == null) {
            return;
        }

        // Cleared first, so a bundle of another content type leaves clicks inert while the view is
        // hidden.
        materialAdapter = null;

        if (bundle.DataContent == 2) {

            materialAdapter = new MaterialAdapter(bundle);
            materialAdapter.onShowedReport(); // 展示上报

            setVisibility(VISIBLE);
            imageView.setVisibility(VISIBLE);

            // 加载广告信息
            // 广告标题
            if (!TextUtils.isEmpty(bundle.img_extra_title)) {
                titleView.setText(bundle.img_extra_title);
                titleView.setVisibility(VISIBLE);
            } else{
                titleView.setVisibility(GONE);
            }

            // 加载描述信息
            if (!TextUtils.isEmpty(bundle.img_extra_desc)) {
                descView.setText(bundle.img_extra_desc);
                descView.setVisibility(VISIBLE);
            } else{
                descView.setVisibility(GONE);
            }

            // Prefers a URL over an embedded bitmap.
            loadCoverImage(bundle);

            // Later load calls stop here until bindAdData resets the flag.
            rendered = true;

            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdClose(adData);
            }

            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).onAdShow(adData);
            }
        } else {
            setVisibility(GONE);
        }
    }

    @Override
    public void show() {

    }

    /**
     * Does not cancel a request already sent. A later delivery still queues its bundle but posts
     * nothing, because mainHandler is null.
     */
    @Override
    public void destroy() {
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        mainHandler = null;
        adView = null;
        materialAdapter = null;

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
    public void onPause() {

    }

    @Override
    public synchronized void onResume() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * The same listener added twice is kept once, so it receives each event a single time.
     */
    @Override
    public synchronized void addListener(@NonNull AdListener listener) {

        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public synchronized void removeListener(@NonNull AdListener listener) {
        if (listeners != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public View getRealView() {
        return this;
    }

    @Override
    public void setAdView(AdView adView) {
        this.adView = adView;
    }

    @Override
    public AdPlan getADData() {
        return adData;
    }

    // 预先加载图片
    private void preloadImages(@NonNull ICliBundle bundle) {

        if (bundle == null || bundle.bmpurlarr == null) {
            return;
        }

        List<String> imageList = Arrays.asList(bundle.bmpurlarr);

        for (int i = 0; i < bundle.bmpurlarr.length; i++) {

            String imgUrl = bundle.bmpurlarr[i];

            if (TextUtils.isEmpty(imgUrl)) {
                continue;
            }

            AppLog.logError("MiserAD", "\u9884\u52a0\u8f7d\uff1a" + imgUrl);

            ImageLoader.preloadImage(getContext(), imgUrl, R.drawable.default_banner);
        }
    }

    // 显示广告图
    private void loadCoverImage(@NonNull ICliBundle bundle) {

        if (bundle == null) {
            return;
        }

        if (bundle.bmpurlarr != null && bundle.bmpurlarr.length > 0) {

            String url = bundle.bmpurlarr[0];
            ImageLoader.loadImageWithPlaceholder(getContext(), url, R.drawable.default_banner, imageView);

        } else if (bundle.bmparr != null && bundle.bmparr.length > 0) {

            Bitmap mainbmp = bundle.bmparr[0];

            if (mainbmp != null) {
                setAdPicSize(mainbmp.getWidth());
                imageView.setImageBitmap(mainbmp);
            }
        }
    }

    /**
     * The image box takes the bitmap width against 100: a 300-pixel-wide bitmap gives "300:100", a
     * 3:1 width-to-height box. The image view must sit in a ConstraintLayout, or the cast fails.
     */
    private void setAdPicSize(int width) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)imageView.getLayoutParams();
        params.dimensionRatio = width + ":100";
        imageView.setLayoutParams(params);
    }
}
