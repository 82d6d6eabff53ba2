/*
 * Fragment that defers loadData until it first becomes visible. Visibility comes from
 * setUserVisibleHint and from onViewCreated, for the case where the hint arrived before any view
 * existed. The root view from createView is cached and reused, and is detached from any old parent
 * before being returned again. mLoaded is reset whenever a view is created or destroyed, so
 * loadData runs once per view. The first visible signal after that triggers it, then
 * onFragmentShow and onFragmentHide report later visibility changes.
 */
package com.pelsatra.reader.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelsatra.reader.util.AppLog;

/**
 * 懒加载Fragment：首次可见时才加载数据
 */
public abstract class LazyFragment extends Fragment {

    public abstract View createView();

    public abstract void initViews();

    public abstract void loadData();

    /**
     * Cached across onCreateView calls and cleared in onCreate and onDestroy.
     */
    private View mRootView;
    /**
     * Guards loadData so it runs at most once per created view.
     */
    private boolean mLoaded = false;
    /**
     * Lets a hide be reported only after a show.
     */
    private boolean mVisible;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A hint that arrives before the view exists is dropped here; onViewCreated reads
        // getUserVisibleHint later instead.
        if (mRootView == null) {
            return;
        }
        if (isVisibleToUser) {
            // Every true hint calls onVisibilityChanged, so onFragmentShow can run several times
            // while loadData still runs once.
            mVisible = true;
            onVisibilityChanged(true);
        } else {
            if (mVisible) {
                mVisible = false;
                onVisibilityChanged(false);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view will reload its data when it first becomes visible.
        mLoaded = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVisible = false;
        mRootView = null;
        AppLog.logInfo("LazyFragment " + this.getClass().getSimpleName() + " onCreate ");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reusing the cached view requires removing it from its old parent first, because Android
        // rejects adding a view that already has one.
        if (mRootView == null) {
            mRootView = createView();
        } else {
            if (mRootView.getParent() != null) {
                ViewGroup viewGroup = (ViewGroup) mRootView.getParent();
                viewGroup.removeView(mRootView);
            }
        }
        // Each returned view starts unloaded, so the next visible signal calls loadData again.
        mLoaded = false;
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here means subclasses that register on the default EventBus do not have to
        // unregister themselves.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        mRootView = null;
        mLoaded = false;
        mVisible = false;
        AppLog.logInfo("LazyFragment " + this.getClass().getSimpleName() + " onDestroy");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Handles the visible hint that setUserVisibleHint ignored because the view did not exist
        // yet.
        if (getUserVisibleHint()) {
            mVisible = true;
            onVisibilityChanged(true);
        }
        // The cached root view is passed on, not the view argument.
        super.onViewCreated(mRootView, savedInstanceState);
    }

    private void onVisibilityChanged(boolean visible) {
        AppLog.logInfo("LazyFragment " + this.getClass().getSimpleName() + " onFragmentVisibleChange visible = " + visible);
        if (visible) {
            // Sets the flag before calling loadData, so a visibility signal during loading does
            // not start a second load.
            if (!mLoaded) {
                mLoaded = true;
                loadData();
            }
            onFragmentShow();
        } else {
            onFragmentHide();
        }
    }

    public void onFragmentShow() {
    }

    public void onFragmentHide() {
    }
}
