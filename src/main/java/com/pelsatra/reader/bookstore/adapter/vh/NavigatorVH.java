/*
 * Shows every recommend of a FullRec as an icon cell in one row. bind stores the record, sets a
 * grid whose span count equals the number of entries, and attaches a new inner adapter. That
 * adapter reads the outer fullRec at each position, so the record has to be stored before the
 * adapter binds any cells.
 */
package com.pelsatra.reader.bookstore.adapter.vh;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsatra.reader.R;
import com.pelsatra.reader.entity.FullRec;
import com.pelsatra.reader.entity.Recommend;

public class NavigatorVH extends RecyclerView.ViewHolder {
  private Context context;
  private FullRec fullRec;

  @BindView(R.id.recyclerView) RecyclerView recyclerView;

  public NavigatorVH(Context context, ViewGroup parent) {
    this(LayoutInflater.from(context).inflate(R.layout.layout_book_store_rec_navigator, parent, false));
    this.context = context;
  }

  private NavigatorVH(@NonNull View itemView) {
    super(itemView);
    ButterKnife.bind(this, itemView);
  }

  public void bind(FullRec fullRec) {
    this.fullRec = fullRec;
    // An empty list is skipped because GridLayoutManager rejects a span count below 1; in that
    // case the earlier layout manager and adapter stay in place.
    if (null != recyclerView && !fullRec.recommends.isEmpty()) {
      // all entries share a single row
      recyclerView.setLayoutManager(new GridLayoutManager(context, fullRec.recommends.size()));
      recyclerView.setAdapter(new NavigatorChildAdapter());
    }
  }

  class NavigatorChildAdapter extends RecyclerView.Adapter<NavigatorChildVH> {

    @NonNull @Override public NavigatorChildVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      // Cells use the package-private NavigatorChildVH constructor, which also stores the context
      // for image loading and clicks.
      return new NavigatorChildVH(context, parent);
    }

    @Override public void onBindViewHolder(@NonNull NavigatorChildVH holder, int position) {
      Recommend recommend = fullRec.recommends.get(position);
      holder.loadIcon(recommend.cover);
      holder.setTitle(recommend.title);
      holder.bindClick(recommend);
    }

    @Override public int getItemCount() {
      // There is no cap, so every entry gets its own span; for example, 5 recommends give 5 cells
      // across 5 spans.
      return fullRec.recommends.size();
    }
  }
}
