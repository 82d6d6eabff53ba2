/*
 * Fills one search result row holder. The constructor finds thirteen views inside the row's source
 * view, checks each against its declared class, and stores them in the holder's fields. unbind
 * nulls those fields once and throws on a second call. Nothing is wired for clicks here.
 */
package com.pelsatra.reader.search.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.library.radiusview.RadiusTextView;
import com.pelsatra.reader.R;

/**
 * Binds one search result row.
 */
public class SearchResultAdapter$ListViewHolder_ViewBinding implements Unbinder {
    private SearchResultAdapter.ListViewHolder target;

    /**
     * source is the row view, so ids are searched only inside that row, and each row's holder gets
     * its own binding.
     */
    @UiThread
    public SearchResultAdapter$ListViewHolder_ViewBinding(SearchResultAdapter.ListViewHolder target, View source) {
        this.target = target;

        // A row layout lacking any of these ids fails at bind time, not when the field is first
        // used.
        target.mCover = Utils.findRequiredViewAsType(source, R.id.cover, "field 'mCover'", ImageView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
        target.mDesc = Utils.findRequiredViewAsType(source, R.id.desc, "field 'mDesc'", TextView.class);
        target.mAuthor = Utils.findRequiredViewAsType(source, R.id.author, "field 'mAuthor'", TextView.class);
        target.mWords = Utils.findRequiredViewAsType(source, R.id.words, "field 'mWords'", RadiusTextView.class);
        target.mSort = Utils.findRequiredViewAsType(source, R.id.sort, "field 'mSort'", RadiusTextView.class);
        target.mNav = Utils.findRequiredViewAsType(source, R.id.nav, "field 'mNav'", LinearLayout.class);
        // View.class accepts any view, so the divider's actual type is never checked.
        target.mDivider = Utils.findRequiredViewAsType(source, R.id.divider, "field 'mDivider'", View.class);
        // mShelf and mNavShelf are separate views with separate ids, so both must be present in
        // the row layout.
        target.mShelf = Utils.findRequiredViewAsType(source, R.id.shelf, "field 'mShelf'", RadiusTextView.class);
        target.mOrder = Utils.findRequiredViewAsType(source, R.id.order, "field 'mOrder'", TextView.class);
        target.mNavShelf = Utils.findRequiredViewAsType(source, R.id.navShelf, "field 'mNavShelf'", RadiusTextView.class);
        target.mNavCatalog = Utils.findRequiredViewAsType(source, R.id.navCatalog, "field 'mNavCatalog'", RadiusTextView.class);
        target.mNavRead = Utils.findRequiredViewAsType(source, R.id.navRead, "field 'mNavRead'", RadiusTextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SearchResultAdapter.ListViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared first so a second call throws above.
        this.target = null;

        // Drops the holder's references to all thirteen row views.
        target.mCover = null;
        target.mTitle = null;
        target.mDesc = null;
        target.mAuthor = null;
        target.mWords = null;
        target.mSort = null;
        target.mNav = null;
        target.mDivider = null;
        target.mShelf = null;
        target.mOrder = null;
        target.mNavShelf = null;
        target.mNavCatalog = null;
        target.mNavRead = null;
    }
}
