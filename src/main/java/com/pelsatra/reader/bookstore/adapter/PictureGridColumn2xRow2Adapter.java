/*
 * Adds one vlayout section that shows a FullRec as a picture grid through PictureGridColumn2VH.
 * The record is set at construction and passed unchanged to each bind, and the section has one
 * item laid out by a SingleLayoutHelper.
 */
package com.pelsatra.reader.bookstore.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.SingleLayoutHelper;
import com.pelsatra.reader.bookstore.adapter.vh.PictureGridColumn2VH;
import com.pelsatra.reader.entity.FullRec;

public class PictureGridColumn2xRow2Adapter extends DelegateAdapter.Adapter<PictureGridColumn2VH> {

  private Context context;
  private FullRec fullRec;

  public PictureGridColumn2xRow2Adapter(Context context, FullRec fullRec) {
    this.context = context;
    this.fullRec = fullRec;
  }

  @Override public LayoutHelper onCreateLayoutHelper() {
    return new SingleLayoutHelper();
  }

  @NonNull @Override public PictureGridColumn2VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // The third argument is the constant 2, so every holder this section creates gets the same
    // value.
    return new PictureGridColumn2VH(context, parent, 2);
  }

  @Override public void onBindViewHolder(@NonNull PictureGridColumn2VH holder, int position) {
    holder.bind(fullRec);
  }

  @Override public int getItemCount() {
    // The whole grid is one item, which makes it a single position in the outer list.
    return 1;
  }
}
