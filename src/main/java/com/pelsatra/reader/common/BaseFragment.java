/*
 * Base fragment built on LazyFragment. createView wraps the subclass layout in the same base frame
 * the activities use, binds the title bar, loading overlay and error panel, and pads the title bar
 * for an immersive status bar. fragmentVisible records whether the page is really shown. It is fed
 * by LazyFragment's show/hide callbacks and by onResume/onPause, so showFragment and hideFragment
 * fire once per transition and log and report page analytics. Disposables added through
 * addDisposable are disposed in onDestroy, which also drops the captured activity and context.
 */
package com.pelsatra.reader.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.ImageLoader;
import com.pelsatra.reader.util.ImmersiveUtils;
import com.pelsatra.reader.view.TitleBar;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseFragment
 */

public abstract class BaseFragment extends LazyFragment implements StatefulView, NightModeSource {

    /**
     * True between showFragment and hideFragment. Every show path checks it is false and every
     * hide path checks it is true, so repeated callbacks do not report twice.
     */
    protected boolean fragmentVisible;
    /**
     * Captured in onCreate and cleared in onDestroy; null outside that span.
     */
    public Activity activity;
    public Context appContext;
    @BindView(R.id.loadView)
    public FrameLayout mLoadView;
    @BindView(R.id.loadImage)
    public ImageView mLoadPic;
    @BindView(R.id.errorView)
    public LinearLayout mErrorView;
    @BindView(R.id.titleBar)
    public TitleBar mTitleBar;
    public FrameLayout contentView;
    private LoadingDialog loadingDialog;

    /**
     * Holds every Disposable passed to addDisposable. Entries are only disposed in onDestroy,
     * never removed.
     */
    private List<Disposable> disposables = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createView inflates with appContext, so it relies on onCreate having run first.
        appContext = getContext();
        activity = getActivity();
    }

    @Override
    public View createView() {

        // The base frame is inflated without a parent. The subclass layout is then attached to
        // contentView before binding, so ButterKnife sees every id.
        View view = LayoutInflater.from(appContext).inflate(R.layout.activity_a_base_layout, null);
        contentView = (FrameLayout) view.findViewById(R.id.contentView);
        LayoutInflater.from(appContext).inflate(getLayoutId(), contentView, true);
        // Binds ids found under the inflated root. adjustTitleBarForStatusBar must follow because
        // it reads mTitleBar.
        ButterKnife.bind(this, view);
        adjustTitleBarForStatusBar();
        initViews();

        return view;
    }

    /**
     * 如果需要自定义状态栏高度的情况可重写这个方法
     */
    public boolean shouldSkipStatusBarPadding() {
        return false;
    }

    private void adjustTitleBarForStatusBar() {
        // Same rule as in the activities: a 48px bar under a 24px status bar becomes 72px tall
        // with 24px extra top padding, once per createView.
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

    public abstract int getLayoutId();

    /***************************************** Error view and loading view***********************************/

    @OnClick(R.id.retry)
    public void retry(){
        onRetry();
    }

    /**
     * Toggles only the title bar; the content is left as it is.
     */
    public void onVisibilityChanged(boolean show){
        mTitleBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void onRetry(){}

    /**
     * Shows or hides the loading overlay, either at once or with a 300 ms decelerating fade whose
     * fill-after keeps the final alpha.
     */
    public void setLoading(boolean isVisible, boolean anim){
        if(isVisible || anim){
            showErrorView();
        }
        if(isVisible){
            mLoadView.setVisibility(View.VISIBLE);
            ImageLoader.loadResourceImage(getContext(), R.drawable.common_loading, mLoadPic);
            //animated show
            if(anim) {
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
                mLoadView.setAlpha(1);
            }
        }
        //dismiss
        else {
            if(anim) {
                // The fade-out starts from a visible view with the image set; the listener hides
                // it and clears the fill-after alpha at the end.
                mLoadView.setVisibility(View.VISIBLE);
                ImageLoader.loadResourceImage(getContext(), R.drawable.common_loading, mLoadPic);
                AlphaAnimation dismiss = new AlphaAnimation(1.0f, 0.0f);
                dismiss.setInterpolator(new DecelerateInterpolator());
                dismiss.setDuration(300);
                dismiss.setFillAfter(true);
                dismiss.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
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

    /**
     * Same show and hide rules as setLoading, applied to the error panel.
     */
    public void setErrorVisible(boolean isVisible, boolean anim){
        if(isVisible) {
            // The error layout must be in place before the error view shows, as in BaseActivity.
            showErrorView();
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
         // Any open dialog is dismissed first. The new one is built on the context captured in
         // onCreate and given d.
         dismissLoadingDialog();
         loadingDialog = new LoadingDialog(appContext, str);
         loadingDialog.setDisposable(d);
         loadingDialog.show();
    }

    public void dismissLoadingDialog(){
        // The reference is dropped whether or not the dialog was showing.
        if (loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

     /** 收集在本fragment中创建的任务，以便在onDestroy时统一cancel。 */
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

    //show error view
    boolean errorViewAdded = false;
    private void showErrorView() {
        // The flag lives on the fragment, not on its view, so it stays true across later
        // createView calls.
        if(errorViewAdded) {
            return;
        }
        errorViewAdded = true;

        // The layout is inflated with a null parent, so its root's XML layout attributes are not
        // applied. Index 0 places it before any existing children of mErrorView.
        View errorView = LayoutInflater.from(GlobalApp.getAppContext())
                .inflate(R.layout.layout_base_error_view, null);
        mErrorView.addView(errorView, 0);
    }

    @Override
    public void onDestroy() {

        // Tasks are disposed before the context and activity references are dropped.
        disposeAll();

        // Drops the captured activity and context so the destroyed fragment holds no reference to
        // them.
        activity = null;
        appContext = null;

        super.onDestroy();
        GlobalApp.ignore(this);
    }

    @Override
    public void onFragmentShow() {
        // LazyFragment callback. It acts only on a hidden-to-shown change.
        if (!fragmentVisible) {
            fragmentVisible = true;
            showFragment();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onFragmentHide() {
        // Acts only on a shown-to-hidden change, so a second hide is ignored.
        if (fragmentVisible) {
            fragmentVisible = false;
            hideFragment();
        }
    }

    @Override
    public void onResume() {

        // On resume, the page counts as shown only if its visibility hint is true. A fragment
        // resumed while the hint is false stays hidden until onFragmentShow.
        if (!fragmentVisible) {
            if (getUserVisibleHint()) {
                fragmentVisible = true;
                showFragment();
            }
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // Pausing ends a shown span, so the next onResume or onFragmentShow can start a new one.
        if (fragmentVisible) {
            fragmentVisible = false;
            hideFragment();
        }

        super.onPause();
    }

    public void showFragment() {
        AppLog.logInfo(getClass().getSimpleName() + " onFragmentShow");
        // Keeps the visibility hint in step with fragmentVisible, so the check in onResume agrees
        // with it.
        setUserVisibleHint(true);
        com.umeng.analytics.MobclickAgent.onPageStart(getClass().getSimpleName());
        // Page start and the stat service resume pair with the end and pause calls in
        // hideFragment.
        com.tencent.stat.StatService.onResume(GlobalApp.getAppContext());
    }

    public void hideFragment() {
        AppLog.logInfo(this.getClass().getSimpleName() + " onFragmentHide");
        setUserVisibleHint(false);
        com.umeng.analytics.MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        com.tencent.stat.StatService.onPause(GlobalApp.getAppContext());
    }
}
