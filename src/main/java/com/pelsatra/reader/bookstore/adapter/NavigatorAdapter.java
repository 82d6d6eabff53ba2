/*
 * Adds one section to a vlayout DelegateAdapter list: a single full-width row that shows a FullRec
 * through a NavigatorVH. The record is fixed at construction, and each bind hands that same record
 * to the holder, which builds its own inner row of icon cells.
 */
package com.pelsatra.reader.bookstore.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.SingleLayoutHelper;
import com.pelsatra.reader.bookstore.adapter.vh.NavigatorVH;
import com.pelsatra.reader.entity.FullRec;

public class NavigatorAdapter extends DelegateAdapter.Adapter<NavigatorVH> {

  private Context context;
  private FullRec fullRec;

  public NavigatorAdapter(Context context, FullRec fullRec) {
    this.context = context;
    this.fullRec = fullRec;
  }

  @Override public LayoutHelper onCreateLayoutHelper() {
    return new SingleLayoutHelper();
  }

  @NonNull @Override public NavigatorVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return new NavigatorVH(context, parent);
  }

  @Override public void onBindViewHolder(@NonNull NavigatorVH holder, int position) {
    // The position is ignored because this section only ever reports one item.
    holder.bind(fullRec);
  }

  @Override public int getItemCount() {
    return 1;
  }
}
