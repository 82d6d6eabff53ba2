/*
 * Reuses BookGridColumn4VH's list and adapter setup, then narrows it to two columns and a matching
 * item cap.
 */
package com.pelsatra.reader.bookstore.adapter.vh;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.view.ViewGroup;

/**
 * Picture grid section: two columns of picture-and-caption cells, up to 2 x row of them.
 */
public class PictureGridColumn2VH extends BookGridColumn4VH {
  public PictureGridColumn2VH(Context context, ViewGroup parent, int row) {
    super(context, parent, row);
    // Set after super, so it replaces whatever cap the parent chose; row 3 gives a limit of 6
    // items.
    itemLimit = 2 * row;
    ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(2);
  }
}
