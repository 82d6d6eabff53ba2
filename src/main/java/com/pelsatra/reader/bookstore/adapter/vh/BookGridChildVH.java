/*
 * View holder for a single store book cell: inflates item_store_rec_book into the parent and hands
 * it to NavigatorChildVH for binding.
 */
package com.pelsatra.reader.bookstore.adapter.vh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.pelsatra.reader.R;

/**
 * A book cell (cover over title) in the store's grids and strips. Same ids, binding and calls as
 * NavigatorChildVH; only the cell layout differs.
 */
public class BookGridChildVH extends NavigatorChildVH {
  public BookGridChildVH(Context context, ViewGroup parent) {
    // attachToRoot is false, because the RecyclerView attaches the cell itself.
    super(context, LayoutInflater.from(context).inflate(R.layout.item_store_rec_book, parent, false));
  }
}
