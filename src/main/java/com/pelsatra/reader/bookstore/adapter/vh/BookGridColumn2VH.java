/*
 * Two-column variant of the store grid section.
 */
package com.pelsatra.reader.bookstore.adapter.vh;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.view.ViewGroup;

/**
 * BookGridColumn4VH with two columns: up to 2 x row books.
 */
public class BookGridColumn2VH extends BookGridColumn4VH {
  public BookGridColumn2VH(Context context, ViewGroup parent, int row) {
    super(context, parent, row);
    // Overrides the limit set by the parent constructor, so row 3 allows 6 books. The cast needs a
    // GridLayoutManager on the grid.
    itemLimit = 2 * row;
    ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(2);
  }
}
