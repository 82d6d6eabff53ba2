/*
 * Connects SearchActivity to its layout after the base class has bound its own views. Twelve views
 * are found by id and stored straight into the activity's fields. Six more get debounced click
 * listeners that call backTop, searchHistoryClear, back, search, hotSearchRefresh and
 * searchSortMore. Every clickable view is also kept in a field of this class so unbind can remove
 * its listener. unbind nulls the activity's fields, drops the listeners and finally releases the
 * base bindings. The constructor runs once, and unbind runs once after it.
 */
package com.pelsatra.reader.search;

import android.support.annotation.UiThread;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fenbetec.ad.view.NightModeBannerView;
import com.pelsatra.reader.R;
import com.pelsatra.reader.common.BaseActivity_ViewBinding;
import com.pelsatra.reader.view.PowerEditText;
import com.pelsatra.reader.view.flow.FlowLayout;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

/**
 * Binds SearchActivity's views and clicks after the base bindings.
 */
public class SearchActivity_ViewBinding extends BaseActivity_ViewBinding {
    private SearchActivity target;

    /**
     * Kept only so unbind can detach the click listeners; the activity gets its own references
     * where it needs them.
     */
    private View backTopView;
    private View searchHistoryClearView;
    private View backView;
    private View searchView;
    private View hotSearchRefreshView;
    private View searchSortMoreView;

    @UiThread
    public SearchActivity_ViewBinding(SearchActivity target) {
        // Defaults the search root to the window's decor view, covering the whole activity layout.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SearchActivity_ViewBinding(final SearchActivity target, View source) {
        // Base bindings come first and are released last in unbind.
        super(target, source);

        this.target = target;

        // Each lookup fails immediately if the id is missing from the layout or its view is not of
        // the named class.
        target.mAdContainer = Utils.findRequiredViewAsType(source, R.id.AdContainer, "field 'mAdContainer'", NightModeBannerView.class);
        target.mEditLinkView = Utils.findRequiredViewAsType(source, R.id.editLinkView, "field 'mEditLinkView'", RecyclerView.class);
        target.mEditText = Utils.findRequiredViewAsType(source, R.id.EditText, "field 'mEditText'", PowerEditText.class);
        target.mSearchResultRecyclerView = Utils.findRequiredViewAsType(source, R.id.searchResultRecyclerView, "field 'mSearchResultRecyclerView'", RecyclerView.class);
        target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.RefreshLayout, "field 'mRefreshLayout'", SmartRefreshLayout.class);
        target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'mScrollView'", NestedScrollView.class);
        target.mSearchHistoryFlow = Utils.findRequiredViewAsType(source, R.id.searchHistoryFlow, "field 'mSearchHistoryFlow'", FlowLayout.class);
        target.mSearchHistoryPanel = Utils.findRequiredViewAsType(source, R.id.searchHistoryPanel, "field 'mSearchHistoryPanel'", LinearLayout.class);
        target.mHotSearchPanel = Utils.findRequiredViewAsType(source, R.id.hotSearchPanel, "field 'mHotSearchPanel'", LinearLayout.class);
        target.mHotSearchFlow = Utils.findRequiredViewAsType(source, R.id.hotSearchFlow, "field 'mHotSearchFlow'", FlowLayout.class);
        target.mSearchSortListView = Utils.findRequiredViewAsType(source, R.id.searchSortListView, "field 'mSearchSortListView'", RecyclerView.class);
        target.mSearchSortPanel = Utils.findRequiredViewAsType(source, R.id.searchSortPanel, "field 'mSearchSortPanel'", LinearLayout.class);
        View view;
        // backTop is stored as a plain View, so no type check runs; the quoted text names both the
        // field and the method for error messages.
        view = Utils.findRequiredView(source, R.id.backTop, "field 'mBackTop' and method 'backTop'");
        target.mBackTop = view;
        backTopView = view;
        // A tap arriving before the main thread runs the re-enable step posted by the previous tap
        // is dropped, so a quick double tap calls backTop once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.backTop();
            }
        });
        view = Utils.findRequiredView(source, R.id.searchHistoryClear, "field 'mSearchHistoryClear' and method 'searchHistoryClear'");
        target.mSearchHistoryClear = view;
        searchHistoryClearView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.searchHistoryClear();
            }
        });
        // back has no activity field; only the click listener and the kept view refer to it.
        view = Utils.findRequiredView(source, R.id.back, "method 'back'");
        backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.back();
            }
        });
        view = Utils.findRequiredView(source, R.id.search, "field 'mSearch' and method 'search'");
        // Unlike mBackTop, this field needs a TextView, so castView checks the already-found view
        // and fails if it is another type.
        target.mSearch = Utils.castView(view, R.id.search, "field 'mSearch'", TextView.class);
        searchView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.search();
            }
        });
        view = Utils.findRequiredView(source, R.id.hotSearchRefresh, "field 'mHotSearchRefresh' and method 'hotSearchRefresh'");
        target.mHotSearchRefresh = Utils.castView(view, R.id.hotSearchRefresh, "field 'mHotSearchRefresh'", TextView.class);
        hotSearchRefreshView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.hotSearchRefresh();
            }
        });
        view = Utils.findRequiredView(source, R.id.searchSortMore, "field 'mSearchSortMore' and method 'searchSortMore'");
        target.mSearchSortMore = Utils.castView(view, R.id.searchSortMore, "field 'mSearchSortMore'", TextView.class);
        searchSortMoreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.searchSortMore();
            }
        });
    }

    @Override
    public void unbind() {
        SearchActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling this.target first makes a repeated unbind throw above rather than act on
        // released views.
        this.target = null;

        target.mAdContainer = null;
        target.mEditLinkView = null;
        target.mSearch = null;
        target.mBackTop = null;
        target.mEditText = null;
        target.mSearchResultRecyclerView = null;
        target.mRefreshLayout = null;
        target.mScrollView = null;
        target.mSearchHistoryClear = null;
        target.mSearchHistoryFlow = null;
        target.mSearchHistoryPanel = null;
        target.mHotSearchRefresh = null;
        target.mHotSearchPanel = null;
        target.mHotSearchFlow = null;
        target.mSearchSortListView = null;
        target.mSearchSortPanel = null;
        target.mSearchSortMore = null;

        // Listeners are removed through the kept views with no id lookup, and each kept field is
        // nulled so this binding holds no views afterwards.
        backTopView.setOnClickListener(null);
        backTopView = null;

        searchHistoryClearView.setOnClickListener(null);
        searchHistoryClearView = null;

        backView.setOnClickListener(null);
        backView = null;

        searchView.setOnClickListener(null);
        searchView = null;

        hotSearchRefreshView.setOnClickListener(null);
        hotSearchRefreshView = null;

        searchSortMoreView.setOnClickListener(null);
        searchSortMoreView = null;

        // Base bindings last, the reverse of the constructor.
        super.unbind();
    }
}
