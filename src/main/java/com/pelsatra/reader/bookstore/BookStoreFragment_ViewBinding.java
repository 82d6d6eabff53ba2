/*
 * Extends the base fragment binding with the store tab's indicator, pager and title bar, and with
 * two taps: the avatar calls head and the search view calls search. The base binds first and is
 * unbound last, so base fields are set before the store's and cleared after them.
 */
package com.pelsatra.reader.bookstore;

import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.library.indicator.MagicIndicator;
import com.pelsatra.reader.R;
import com.pelsatra.reader.common.BaseFragment_ViewBinding;

/**
 * Binds the store tab's title bar (avatar, tabs, search) and pager on top of the base fragment's views.
 */
public class BookStoreFragment_ViewBinding extends BaseFragment_ViewBinding {
    private BookStoreFragment target;
    /**
     * Kept apart from mHead so unbind can detach its listener after the field is nulled.
     */
    private View headView;
    private View searchView;

    @UiThread
    public BookStoreFragment_ViewBinding(BookStoreFragment target, View source) {
        super(target, source);

        this.target = target;

        target.mMagicIndicator = Utils.findRequiredViewAsType(source, R.id.MagicIndicator, "field 'mMagicIndicator'", MagicIndicator.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.ViewPager, "field 'mViewPager'", ViewPager.class);
        // Bound as a plain View, so any view type at this id fits.
        target.mStoreTitleBar = Utils.findRequiredView(source, R.id.storeTitleBar, "field 'mStoreTitleBar'");
        View view;
        view = Utils.findRequiredView(source, R.id.head, "field 'mHead' and method 'head'");
        target.mHead = Utils.castView(view, R.id.head, "field 'mHead'", ImageView.class);
        headView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.head();
            }
        });
        // Search has a click but no field, so searchView is the only reference to it.
        view = Utils.findRequiredView(source, R.id.search, "method 'search'");
        searchView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.search();
            }
        });
    }

    @Override
    public void unbind() {
        BookStoreFragment target = this.target;
        // A second unbind throws here because the first one nulled target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mHead = null;
        target.mMagicIndicator = null;
        target.mViewPager = null;
        target.mStoreTitleBar = null;
        headView.setOnClickListener(null);
        headView = null;
        searchView.setOnClickListener(null);
        searchView = null;

        // Runs after this class's cleanup, reversing the constructor's order.
        super.unbind();
    }
}
