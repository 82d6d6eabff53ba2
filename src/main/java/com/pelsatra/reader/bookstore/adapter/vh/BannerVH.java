/*
 * View holder that exposes the section's auto-rolling pager, found once at construction so binding
 * needn't search for it again.
 */
package com.pelsatra.reader.bookstore.adapter.vh;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelsatra.reader.R;
import com.pelsatra.reader.view.AutoRollViewPager;

/**
 * Banner section: a rolling pager of the section's pictures.
 */
public class BannerVH extends RecyclerView.ViewHolder {
  public final AutoRollViewPager bannerView;

  public BannerVH(@NonNull View itemView) {
    super(itemView);
    // The layout's bannerView must be an AutoRollViewPager, or this cast throws.
    bannerView = (AutoRollViewPager) itemView.findViewById(R.id.bannerView);
  }
}
