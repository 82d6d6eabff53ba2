/*
 * Connects a LinearVH to its inflated view. The constructor looks up each id in source and stores
 * the result in the matching holder field, and unbind sets those fields back to null. Each lookup
 * requires the view to exist and to have the stated type; the field description string is used in
 * the error message when it does not.
 */
package com.pelsatra.reader.bookstore.adapter.vh;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.library.radiusview.RadiusTextView;
import com.pelsatra.reader.R;

public class LinearVH_ViewBinding implements Unbinder {
  private LinearVH target;

  @UiThread
  public LinearVH_ViewBinding(LinearVH target, View source) {
    this.target = target;

    target.cover = Utils.findRequiredViewAsType(source, R.id.cover, "field 'cover'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.name, "field 'title'", TextView.class);
    target.desc = Utils.findRequiredViewAsType(source, R.id.desc, "field 'desc'", TextView.class);
    // info is needed only as a plain View, so this lookup checks that the view exists but applies
    // no type cast.
    target.info = Utils.findRequiredView(source, R.id.bookInfo, "field 'info'");
    target.author = Utils.findRequiredViewAsType(source, R.id.author, "field 'author'", TextView.class);
    target.sort = Utils.findRequiredViewAsType(source, R.id.sort, "field 'sort'", RadiusTextView.class);
    target.finish = Utils.findRequiredViewAsType(source, R.id.finish, "field 'finish'", RadiusTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LinearVH target = this.target;
    // A second unbind throws, because the first call clears target; the null check runs before
    // target is cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cover = null;
    target.title = null;
    target.desc = null;
    target.info = null;
    target.author = null;
    target.sort = null;
    target.finish = null;
  }
}
