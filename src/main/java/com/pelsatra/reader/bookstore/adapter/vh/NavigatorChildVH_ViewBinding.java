/*
 * Connects a NavigatorChildVH to its view by looking up the icon and text ids in source; each view
 * must exist and have the stated type. unbind clears both fields and the stored target, and a
 * second call throws IllegalStateException.
 */
package com.pelsatra.reader.bookstore.adapter.vh;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;

public class NavigatorChildVH_ViewBinding implements Unbinder {
  private NavigatorChildVH target;

  @UiThread
  public NavigatorChildVH_ViewBinding(NavigatorChildVH target, View source) {
    this.target = target;

    target.mIcon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'mIcon'", ImageView.class);
    target.mText = Utils.findRequiredViewAsType(source, R.id.text, "field 'mText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NavigatorChildVH target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIcon = null;
    target.mText = null;
  }
}
