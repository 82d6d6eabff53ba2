/*
 * Base screen for activities. onCreate wraps each subclass layout inside a shared frame that holds
 * a title bar, a loading overlay, an error panel and a night mask, binds those views, and then
 * hands off to initView and initData. Subclasses drive the overlays through setLoading and
 * setErrorVisible, which either fade over 300 ms or switch at once. Disposables registered through
 * addDisposable are disposed in onDestroy, and getResources pins the font scale to 1 so the system
 * text-size setting does not resize text. onResume syncs the night mask with ReadSettings and
 * starts page analytics, which onPause ends.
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
import butterknife.OnClick;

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
 * BaseActivity
 */

public abstract class BaseActivity extends AppCompatActivity implements StatefulView, NightModeSource {

    /**
     * Application context.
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
    /**
     * Frame inside the base layout that receives the layout from getLayoutId().
     */
    public FrameLayout contentView;
    private LoadingDialog loadingDialog;

    /**
     * Holds every Disposable passed to addDisposable. Entries are never removed; they are only
     * disposed in onDestroy.
     */
    private List<Disposable> disposables = new ArrayList<>();
    /**
     * Set on the first error display so that the error layout is inflated into mErrorView only
     * once per activity.
     */
    boolean errorViewAdded = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersiveUtils.applyImmersive(this);

        appContext = getApplicationContext();
        setContentView(R.layout.activity_a_base_layout);
        contentView = (FrameLayout) findViewById(R.id.contentView);
        // The subclass layout is attached to contentView before binding, so ButterKnife.bind finds
        // both the base views and the subclass's own ids.
        LayoutInflater.from(this).inflate(getLayoutId(), contentView, true);
        ButterKnife.bind(this);
        // onCatalogPending reads the bound mTitleBar, so it must follow bind. initView and
        // initData run last, when every view is ready.
        onCatalogPending();
        initView();
        initData();
    }

    public abstract int getLayoutId();

    public void initView() {
    }

    public abstract void initData();

    private void onCatalogPending() {
        // When immersive mode draws under the status bar, the title bar grows by the status bar
        // height and its content is pushed down by the same amount. For example, a 48px bar under
        // a 24px status bar becomes 72px tall with 24px more top padding. This runs once per
        // onCreate; running it again would add the height twice.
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
     * Subclasses override this to return true when they handle the status bar space themselves.
     */
    public boolean shouldSkipStatusBarPadding() {
        return false;
    }

    public void setTitleBarVisible(boolean isVisible) {
        mTitleBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the loading overlay. When anim is set, the change is a 300 ms decelerating
     * fade; otherwise it is immediate.
     */
    public void setLoading(boolean isVisible, boolean anim) {
        if(isVisible) {
            mLoadView.setVisibility(View.VISIBLE);
            ImageLoader.loadResourceImage(this, R.drawable.common_loading, mLoadPic);
            //animated show
            if(anim) {
                // Visibility is set again after clearing, so the fade-in starts on a visible view
                // whatever the cleared animation did.
                mLoadView.clearAnimation();
                mLoadView.setVisibility(View.VISIBLE);
                AlphaAnimation show = new AlphaAnimation(0.0f, 1.0f);
                show.setInterpolator(new DecelerateInterpolator());
                show.setDuration(300);
                // Fill-after keeps the final alpha once the animation ends instead of snapping
                // back.
                show.setFillAfter(true);
                mLoadView.startAnimation(show);
            }
            //100% show
            else {
                mLoadView.clearAnimation();
                // Without animation, this removes any leftover fill-after alpha and shows the
                // overlay fully opaque.
                mLoadView.setAlpha(1);
            }
        }
        //dismiss
        else {
            if(anim) {
                // The fade-out always starts from a visible view with the image set, even if the
                // overlay was already hidden. The listener hides it when the fade ends.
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
        // Inflates the error layout on the first call that shows or fades the panel. An immediate
        // hide skips the inflation.
        if(isVisible || anim) {
            onHotspotTap();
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
                // Visibility is not changed before the fade-out. The panel fades from its current
                // state and is hidden when the animation ends.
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

     /**
      * Replaces any current dialog with a new one showing str and carrying d. It does nothing once
      * the activity is finishing, and exceptions from building or showing the dialog are printed
      * rather than thrown.
      */
     public void showLoadingDialog(String str, Disposable d) {
         if (isFinishing()) return;
         try {
             dismissLoadingDialog();
             loadingDialog = new LoadingDialog(this, str);
             loadingDialog.setDisposable(d);
             loadingDialog.show();
         } catch (Exception e) {
             e.printStackTrace();
         }
    }

    public void dismissLoadingDialog(){
        // Dismissal is skipped while finishing, but the reference is dropped in every case, so the
        // next showLoadingDialog starts fresh.
        if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()){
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
    private void onCenterTap() {
        // Disposes each collected task that is not already disposed, skipping null entries.
        for(int i=0; i<disposables.size(); i++) {
            Disposable d = disposables.get(i);
            if(d != null && ! d.isDisposed()) {
                d.dispose();
            }
        }
    }

    /**************************************** Error view and loading view***********************************/

    //show error view
    private void onHotspotTap() {
        if(errorViewAdded) {
            return;
        }
        errorViewAdded = true;

        // The layout is inflated with a null parent, so its root's XML layout attributes are not
        // applied. Adding it at index 0 places it before any existing children of mErrorView.
        View errorView = LayoutInflater.from(GlobalApp.getAppContext())
                .inflate(R.layout.layout_base_error_view, null);
        mErrorView.addView(errorView, 0);
    }

    //retry on tap
    @OnClick(R.id.retry)
    public void retry() {
        // ButterKnife routes clicks on the retry view here; subclasses react by overriding
        // onRetry.
        onRetry();
    }
    public void onRetry() {
        //overridden by subclasses to handle retry.
    }

    @Override
    protected void onDestroy() {
        // Pending tasks are disposed before the activity is torn down, so their downstream
        // callbacks stop.
        onCenterTap();
        super.onDestroy();
        GlobalApp.ignore(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the forced font scale whenever the new configuration carries a scale other
        // than 1.
        if (newConfig.fontScale != 1){
            getResources();
        }
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // Mutates the configuration in place. For example, a system font scale of 1.3 is reset to
        // 1 and pushed back with updateConfiguration; later reads then see 1 and skip the update.
        if (config.fontScale != 1){
            config.fontScale = 1;//设置正常字体大小的倍数
            res.updateConfiguration(config,res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Night mode is re-read on every resume, so a change made on another screen shows on
        // return.
        mNightMask.setVisibility(ReadSettings.isNightMode() ? View.VISIBLE : View.GONE);
        // Page analytics are keyed by the simple class name and paired with the calls in onPause.
        com.umeng.analytics.MobclickAgent.onPageStart(getClass().getSimpleName());
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(getClass().getSimpleName());
        com.umeng.analytics.MobclickAgent.onPause(this);
    }
}
