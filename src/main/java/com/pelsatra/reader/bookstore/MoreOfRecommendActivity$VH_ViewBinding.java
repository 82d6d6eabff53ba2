/*
 * Looks up the eight views of a recommend row holder and stores them in its fields, and unbind
 * nulls the same fields; no click is wired here.
 */
package com.pelsatra.reader.bookstore;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.library.radiusview.RadiusTextView;
import com.pelsatra.reader.R;

/**
 * Binds one item_book_linear row of the recommend list.
 */
public class MoreOfRecommendActivity$VH_ViewBinding implements Unbinder {
    /**
     * Null after unbind, which marks the binding as spent.
     */
    private MoreOfRecommendActivity.VH target;

    @UiThread
    public MoreOfRecommendActivity$VH_ViewBinding(MoreOfRecommendActivity.VH target, View source) {
        this.target = target;

        // All lookups are required: a missing id or a wrong view type stops binding with an
        // IllegalStateException naming the field.
        target.mCover = Utils.findRequiredViewAsType(source, R.id.cover, "field 'mCover'", ImageView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
        target.mDesc = Utils.findRequiredViewAsType(source, R.id.desc, "field 'mDesc'", TextView.class);
        target.mOrder = Utils.findRequiredViewAsType(source, R.id.order, "field 'mOrder'", TextView.class);
        // The words id feeds mWord; mWord, mSort and mShelf are cast to RadiusTextView, so those
        // ids must hold that view type.
        target.mWord = Utils.findRequiredViewAsType(source, R.id.words, "field 'mWord'", RadiusTextView.class);
        target.mSort = Utils.findRequiredViewAsType(source, R.id.sort, "field 'mSort'", RadiusTextView.class);
        target.mAuthor = Utils.findRequiredViewAsType(source, R.id.author, "field 'mAuthor'", TextView.class);
        target.mShelf = Utils.findRequiredViewAsType(source, R.id.shelf, "field 'mShelf'", RadiusTextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MoreOfRecommendActivity.VH target = this.target;
        // Only one unbind is allowed; the next one finds target null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCover = null;
        target.mTitle = null;
        target.mDesc = null;
        target.mOrder = null;
        target.mWord = null;
        target.mSort = null;
        target.mAuthor = null;
        target.mShelf = null;
    }
}
