/*
 * Connects a OnePlusColumn4VH to its view. The constructor fills every annotated field from source
 * and sends clicks on the func view to target.func(); unbind undoes both. The func view is also
 * kept in funcView so that unbind can remove its listener, and unbind can be called only once
 * because a second call throws.
 */
package com.pelsatra.reader.bookstore.adapter.vh;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.library.radiusview.RadiusTextView;
import com.pelsatra.reader.R;

public class OnePlusColumn4VH_ViewBinding implements Unbinder {
  private OnePlusColumn4VH target;

  /**
   * Kept apart from target.func because unbind clears the target's fields first and still needs
   * this view to detach the listener.
   */
  private View funcView;

  @UiThread
  public OnePlusColumn4VH_ViewBinding(final OnePlusColumn4VH target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    // Looked up once as a plain View so that the same instance serves both the field and the click
    // listener.
    View funcVi = Utils.findRequiredView(source, R.id.func, "field 'func' and method 'func'");
    target.func = Utils.castView(funcVi, R.id.func, "field 'func'", TextView.class);
    funcView = funcVi;
    // DebouncingOnClickListener ignores clicks that come in quick succession, which limits
    // repeated launches from fast taps.
    funcVi.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.func();
      }
    });

    // onPlus is a plain View, so the only check is that it exists.
    target.onPlus = Utils.findRequiredView(source, R.id.onePlus, "field 'onPlus'");
    target.plusCover = Utils.findRequiredViewAsType(source, R.id.cover, "field 'plusCover'", ImageView.class);
    target.plusName = Utils.findRequiredViewAsType(source, R.id.name, "field 'plusName'", TextView.class);
    target.plusDesc = Utils.findRequiredViewAsType(source, R.id.desc, "field 'plusDesc'", TextView.class);
    target.plusBookInfo = Utils.findRequiredViewAsType(source, R.id.bookInfo, "field 'plusBookInfo'", ViewGroup.class);
    target.plusAuthor = Utils.findRequiredViewAsType(source, R.id.author, "field 'plusAuthor'", TextView.class);
    target.plusSort = Utils.findRequiredViewAsType(source, R.id.sort, "field 'plusSort'", RadiusTextView.class);
    target.plusFinish = Utils.findRequiredViewAsType(source, R.id.finish, "field 'plusFinish'", RadiusTextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OnePlusColumn4VH target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.func = null;
    target.onPlus = null;
    target.plusCover = null;
    target.plusName = null;
    target.plusDesc = null;
    target.plusBookInfo = null;
    target.plusAuthor = null;
    target.plusSort = null;
    target.plusFinish = null;
    target.recyclerView = null;

    // Removing the listener drops its reference to the target that the anonymous class captured.
    funcView.setOnClickListener(null);
    funcView = null;
  }
}
