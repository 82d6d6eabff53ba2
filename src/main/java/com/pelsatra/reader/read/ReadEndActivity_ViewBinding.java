/*
 * Binding for ReadEndActivity: finds the finish text, the ad container and the recommend list and
 * stores them on the activity. The base class handles the shared activity views, first on bind and
 * last on unbind.
 */
package com.pelsatra.reader.read;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.pelsatra.reader.R;
import com.pelsatra.reader.common.BaseActivity_ViewBinding;

/**
 * Binds ReadEndActivity's views from a root view, and releases them again in unbind().
 */
public class ReadEndActivity_ViewBinding extends BaseActivity_ViewBinding {
  private ReadEndActivity target;

  @UiThread
  public ReadEndActivity_ViewBinding(ReadEndActivity target) {
    // With no root given, binds from the window's decor view, so it must run after the activity's
    // content view is set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ReadEndActivity_ViewBinding(ReadEndActivity target, View source) {
    super(target, source);
    this.target = target;
    // The text view is found by the id textView; a missing view or wrong type throws, naming
    // mFinish.
    target.mFinish = Utils.findRequiredViewAsType(source, R.id.textView, "field 'mFinish'", TextView.class);
    target.mAdContainer = Utils.findRequiredViewAsType(source, R.id.AdContainer, "field 'mAdContainer'", FrameLayout.class);
    target.mRecommendContainer = Utils.findRequiredViewAsType(source, R.id.recommendContainer, "field 'mRecommendContainer'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    ReadEndActivity target = this.target;
    // target is cleared here, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.mFinish = null;
    target.mAdContainer = null;
    target.mRecommendContainer = null;
    super.unbind();
  }
}
