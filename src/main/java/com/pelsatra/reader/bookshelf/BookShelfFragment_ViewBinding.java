/*
 * Wires the shelf fragment's fields to views in its layout after the base binding has done its
 * own, and routes taps on the title bar to the fragment's onTitleBarClick. The constructor must
 * run on the UI thread with the inflated root as source. unbind undoes this once: it clears each
 * field and the one click listener, then lets the base binding clear its share.
 */
package com.pelsatra.reader.bookshelf;

import android.support.annotation.UiThread;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;
import com.pelsatra.reader.common.BaseFragment_ViewBinding;
import com.pelsatra.reader.view.AutoRollRecyclerView;
import com.pelsatra.reader.view.MainTitleBar;
import com.pelsatra.reader.view.NoPaddingTextView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

/**
 * Binds the shelf tab's views on top of the base fragment's; a tap on the title bar counts toward the app info screen.
 */
public class BookShelfFragment_ViewBinding extends BaseFragment_ViewBinding {
    /**
     * Fragment being bound; unbind sets it to null, which is how a second unbind is detected.
     */
    private BookShelfFragment target;
    /**
     * Kept separately so unbind can still remove the click listener after the fragment's
     * mMainTitleBar field has been cleared.
     */
    private View mainTitleBarView;

    @UiThread
    public BookShelfFragment_ViewBinding(BookShelfFragment target, View source) {
        // Base views are bound first, so the fragment's inherited fields are set before its own.
        super(target, source);

        this.target = target;

        // Each lookup is required: a missing id or a view of another type throws
        // IllegalStateException naming the field, so layout and fields must change together.
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.RecyclerView, "field 'mRecyclerView'", RecyclerView.class);
        target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.RefreshLayout, "field 'mRefreshLayout'", SmartRefreshLayout.class);
        target.mScrollView = Utils.findRequiredViewAsType(source, R.id.ScrollView, "field 'mScrollView'", NestedScrollView.class);
        target.mWeekTimes = Utils.findRequiredViewAsType(source, R.id.weekTimes, "field 'mWeekTimes'", NoPaddingTextView.class);
        // mHeaderPanel is bound as a plain View, with no cast.
        target.mHeaderPanel = Utils.findRequiredView(source, R.id.headerPanel, "field 'mHeaderPanel'");
        target.mAutoRollRecyclerView = Utils.findRequiredViewAsType(source, R.id.autoRollRecyclerView, "field 'mAutoRollRecyclerView'", AutoRollRecyclerView.class);
        target.mFloatAdContainer = Utils.findRequiredViewAsType(source, R.id.FloatAdContainer, "field 'mFloatAdContainer'", FrameLayout.class);
        View view;
        view = Utils.findRequiredView(source, R.id.MainTitleBar, "field 'mMainTitleBar' and method 'onTitleBarClick'");
        target.mMainTitleBar = Utils.castView(view, R.id.MainTitleBar, "field 'mMainTitleBar'", MainTitleBar.class);
        mainTitleBarView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onTitleBarClick();
            }
        });
    }

    @Override
    public void unbind() {
        BookShelfFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mMainTitleBar = null;
        target.mRecyclerView = null;
        target.mRefreshLayout = null;
        target.mScrollView = null;
        target.mWeekTimes = null;
        target.mHeaderPanel = null;
        target.mAutoRollRecyclerView = null;
        target.mFloatAdContainer = null;
        mainTitleBarView.setOnClickListener(null);
        mainTitleBarView = null;

        // Base bindings are released last, the reverse of the constructor's order.
        super.unbind();
    }
}
