/*
 * Base screen for activities that host fragments, built the same way as BaseActivity. onCreate
 * wraps the subclass layout in the shared base frame, binds the title bar, loading overlay, error
 * panel and night mask, pads the title bar under an immersive status bar, and then runs initData
 * before initView. setLoading and setErrorVisible switch the overlays at once or with a 300 ms
 * fade, collected Disposables are disposed in onDestroy, and getResources pins the font scale to
 * 1. onResume and onPause sync the night mask and report session analytics without page names.
 */
package com.pelsatra.reader.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsatra.reader.R;
import com.pelsatra.reader.common.view.LoadingDialog;
import com.pelsatra.reader.read.view.ReadSettings;
import com.pelsatra.reader.util.ImageLoader;
import com.pelsatra.reader.util.ImmersiveUtils;
import com.pelsatra.reader.view.TitleBar;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseFragmentActivity
 */

public abstract class BaseFragmentActivity extends AppCompatActivity implements StatefulView, NightModeSource {

    /**
     * Holds this activity itself rather than the application context, so LoadingDialog is built on
     * an activity context.
     */
    public Context appContext;

    @BindView(R.id.loadView)
    public FrameLayout mLoadView;
    @BindView(R.id.loadImage)
    public ImageView mLoadPic;
    @BindView(R.id.errorView)
    public LinearLayout mErrorView;
    @BindView(R.id.titleBar)
    public TitleBar mTitleBar;
    @BindView(R.id.nightMask)
    public View mNightMask;
    public FrameLayout contentView;
    private LoadingDialog loadingDialog;

    /**
     * Holds every Disposable passed to addDisposable; they are disposed in onDestroy and never
     * removed.
     */
    private List<Disposable> disposables = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersiveUtils.applyImmersive(this);

        appContext = this;
        setContentView(R.layout.activity_a_base_layout);
        contentView = (FrameLayout) findViewById(R.id.contentView);
        // The subclass layout is attached to contentView before binding, so ButterKnife resolves
        // the ids of both layouts.
        LayoutInflater.from(appContext).inflate(getLayoutId(), contentView, true);
        ButterKnife.bind(this);
        adjustTitleBarForStatusBar();
        // initData runs before initView here, the reverse of BaseActivity, so initData must not
        // rely on work done in initView.
        initData();
        initView();
    }

    private void adjustTitleBarForStatusBar() {
        // When immersive mode applies, a 48px title bar under a 24px status bar becomes 72px tall
        // with 24px more top padding. This runs once per onCreate.
        if (ImmersiveUtils.isImmersiveNeeded() && !shouldSkipStatusBarPadding()) {
            int statusBarHeight = ImmersiveUtils.getStatusBarHeight();
            android.view.ViewGroup.LayoutParams lp = mTitleBar.getLayoutParams();
            lp.height += statusBarHeight;
            mTitleBar.setLayoutParams(lp);
            mTitleBar.setPadding(mTitleBar.getPaddingLeft(), 
                    mTitleBar.getPaddingTop() + statusBarHeight, 
                    mTitleBar.getPaddingRight(), 
                    mTitleBar.getPaddingBottom());
        }
    }

    /**
     * Subclasses override this to return true when they reserve the status bar space themselves.
     */
    public boolean shouldSkipStatusBarPadding() {
        return false;
    }

    public void setTitleBarVisible(boolean isVisible) {
        mTitleBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the loading overlay, either at once or with a 300 ms decelerating fade.
     */
    public void setLoading(boolean isVisible, boolean anim) {
        if(isVisible) {
            mLoadView.setVisibility(View.VISIBLE);
            ImageLoader.loadResourceImage(this, R.drawable.common_loading, mLoadPic);
            //animated show
            if(anim) {
                // Drops any running fade before the fade-in; fill-after then keeps alpha at 1.
                mLoadView.clearAnimation();
                AlphaAnimation show = new AlphaAnimation(0.0f, 1.0f);
                show.setInterpolator(new DecelerateInterpolator());
                show.setDuration(300);
                show.setFillAfter(true);
                mLoadView.startAnimation(show);
            }
            //100% show
            else {
                mLoadView.clearAnimation();
                // Without animation, this clears any leftover fill-after alpha and shows the
                // overlay fully opaque.
                mLoadView.setAlpha(1);
            }
        }
        //dismiss
        else {
            if(anim) {
                // The fade-out always starts from a visible view with the image set; the listener
                // hides it when the fade ends.
                mLoadView.setVisibility(View.VISIBLE);
                ImageLoader.loadResourceImage(this, R.drawable.common_loading, mLoadPic);

                AlphaAnimation dismiss = new AlphaAnimation(1.0f, 0.0f);
                dismiss.setInterpolator(new DecelerateInterpolator());
                dismiss.setDuration(300);
                dismiss.setFillAfter(true);
                dismiss.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Clears the filled-after zero alpha so that a later show does not start
                        // invisible.
                        mLoadView.clearAnimation();
                        mLoadView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                mLoadView.clearAnimation();
                mLoadView.startAnimation(dismiss);
            }
            //100% dismiss
            else {
                mLoadView.clearAnimation();
                mLoadView.setVisibility(View.GONE);
            }
        }
    }

    public void setErrorVisible(boolean isVisible, boolean anim) {
        // Inflates the error layout on the first call that shows or fades the panel.
        if(isVisible || anim) {
            showErrorView();
        }
        if(isVisible) {
            //animated show
            if(anim) {
                mErrorView.clearAnimation();
                mErrorView.setVisibility(View.VISIBLE);

                AlphaAnimation show = new AlphaAnimation(0.0f, 1.0f);
                show.setInterpolator(new DecelerateInterpolator());
                show.setDuration(300);
                show.setFillAfter(true);
                mErrorView.startAnimation(show);
            }
            //100% show
            else {
                mErrorView.clearAnimation();
                mErrorView.setVisibility(View.VISIBLE);
                mErrorView.setAlpha(1);
            }
        }
        //dismiss
        else {
            if(anim) {
                // The panel fades from its current state and is set to GONE when the animation
                // ends.
                AlphaAnimation dismiss = new AlphaAnimation(1.0f, 0.0f);
                dismiss.setInterpolator(new DecelerateInterpolator());
                dismiss.setDuration(300);
                dismiss.setFillAfter(true);
                dismiss.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mErrorView.clearAnimation();
                        mErrorView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                mErrorView.clearAnimation();
                mErrorView.startAnimation(dismiss);
            }
            //100% dismiss
            else {
                mErrorView.clearAnimation();
                mErrorView.setVisibility(View.GONE);
            }
        }
    }

    public void showLoadingDialog(String str, Disposable d) {
        // Any open dialog is dismissed first, then a new one showing str and carrying d is built
        // on this activity.
        dismissLoadingDialog();
        loadingDialog = new LoadingDialog(appContext, str);
        loadingDialog.setDisposable(d);
        loadingDialog.show();
    }

    public void dismissLoadingDialog(){
        // The reference is dropped in every case, so the next showLoadingDialog starts fresh.
        if (loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

     /** 收集在本activity中创建的任务，以便在onDestroy时统一cancel。 */
    protected void addDisposable(Disposable d) {
         disposables.add(d);
    }

    /**
     * 页面中断的处理 
     */
    private void disposeAll() {
        // Disposes each collected task that is not already disposed, skipping null entries.
        for(int i=0; i<disposables.size(); i++) {
            Disposable d = disposables.get(i);
            if(d != null && ! d.isDisposed()) {
                d.dispose();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Tasks are disposed before super.onDestroy tears the activity down.
        disposeAll();
        super.onDestroy();
    }

    //获得布局id
    public abstract int getLayoutId();

    //数据初始化
    public abstract void initData();

    //view组件初始化
    public abstract void initView();


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the forced font scale when the new configuration carries a scale other than
        // 1.
        if (newConfig.fontScale != 1){
            getResources();
        }
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // Mutates the configuration in place. For example, a scale of 1.15 is reset to 1 and
        // pushed back, so later calls see 1 and skip the update.
        if (config.fontScale != 1){
            config.fontScale = 1;//设置正常字体大小的倍数
            res.updateConfiguration(config,res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Night mode is re-read on every resume, so a change made elsewhere shows on return.
        mNightMask.setVisibility(ReadSettings.isNightMode() ? View.VISIBLE : View.GONE);

        // Session analytics use the activity held in appContext and pair with the call in onPause.
        com.umeng.analytics.MobclickAgent.onResume(appContext);
    }

    @Override
    protected void onPause() {
        super.onPause();

        com.umeng.analytics.MobclickAgent.onPause(appContext);
    }

    //show error view
    boolean errorViewAdded = false;
    private void showErrorView() {
        // Ensures the error layout is inflated into mErrorView only once per activity.
        if(errorViewAdded) {
            return;
        }
        errorViewAdded = true;
        // Inflated with a null parent; adding at index 0 places it before any existing children of
        // mErrorView.
        View errorView = LayoutInflater.from(GlobalApp.getAppContext())
                .inflate(R.layout.layout_base_error_view, null);
        mErrorView.addView(errorView, 0);
    }

}
