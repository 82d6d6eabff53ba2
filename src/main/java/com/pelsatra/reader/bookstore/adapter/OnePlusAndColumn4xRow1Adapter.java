/*
 * Adds one vlayout section that shows a FullRec as a featured entry above a row of grid cells, by
 * handing the record fixed at construction to a OnePlusColumn4VH. The section reports one item,
 * laid out by a SingleLayoutHelper, so the whole block takes one position in the outer list.
 */
package com.pelsatra.reader.bookstore.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.SingleLayoutHelper;
import com.pelsatra.reader.bookstore.adapter.vh.OnePlusColumn4VH;
import com.pelsatra.reader.entity.FullRec;

public class OnePlusAndColumn4xRow1Adapter extends DelegateAdapter.Adapter<OnePlusColumn4VH> {

  private Context context;
  private FullRec fullRec;

  public OnePlusAndColumn4xRow1Adapter(Context context, FullRec fullRec) {
    this.context = context;
    this.fullRec = fullRec;
  }

  @Override public LayoutHelper onCreateLayoutHelper() {
    return new SingleLayoutHelper();
  }

  @NonNull @Override public OnePlusColumn4VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return new OnePlusColumn4VH(context, parent);
  }

  @Override public void onBindViewHolder(@NonNull OnePlusColumn4VH holder, int position) {
    // holder.bind ignores a null record or one with no recommends, so such a record leaves the
    // holder as it was.
    holder.bind(fullRec);
  }

  @Override public int getItemCount() {
    return 1;
  }
}
