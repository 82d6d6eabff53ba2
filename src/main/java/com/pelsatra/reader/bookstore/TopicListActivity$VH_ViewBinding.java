/*
 * Binds a topic card holder's cover, title and description views, and clears them on unbind.
 */
package com.pelsatra.reader.bookstore;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;

/**
 * Binds one topic card.
 */
public class TopicListActivity$VH_ViewBinding implements Unbinder {
    private TopicListActivity.VH target;

    @UiThread
    public TopicListActivity$VH_ViewBinding(TopicListActivity.VH target, View source) {
        this.target = target;

        // These fields have no m prefix. Each lookup throws IllegalStateException if its id is
        // missing or holds the wrong view type.
        target.cover = Utils.findRequiredViewAsType(source, R.id.cover, "field 'cover'", ImageView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.desc = Utils.findRequiredViewAsType(source, R.id.desc, "field 'desc'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TopicListActivity.VH target = this.target;
        // target is nulled next, so a repeated unbind throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.cover = null;
        target.title = null;
        target.desc = null;
    }
}
