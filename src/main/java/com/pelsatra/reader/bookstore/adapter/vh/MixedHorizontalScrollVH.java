/*
 * Horizontal-strip holder that passes 150 to HorizontalScrollVH and adds no behaviour of its own.
 */
package com.pelsatra.reader.bookstore.adapter.vh;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Horizontal strip of wider picture-and-text cells.
 */
public class MixedHorizontalScrollVH extends HorizontalScrollVH {
  public MixedHorizontalScrollVH(Context context, ViewGroup parent) {
    super(context, parent, 150);
  }
}
