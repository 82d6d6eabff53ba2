/*
 * Three-column variant of the store grid section.
 */
package com.pelsatra.reader.bookstore.adapter.vh;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.view.ViewGroup;

/**
 * BookGridColumn4VH with three columns: up to 3 x row books.
 */
public class BookGridColumn3VH extends BookGridColumn4VH {
  public BookGridColumn3VH(Context context, ViewGroup parent, int row) {
    super(context, parent, row);
    // Replaces the parent's limit after its constructor has run, so row 2 allows 6 books. The grid
    // must already use a GridLayoutManager.
    itemLimit = 3 * row;
    ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(3);
  }
}
