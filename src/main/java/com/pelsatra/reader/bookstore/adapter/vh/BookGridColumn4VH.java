/*
 * Shows a FullRec as a titled header with a "more" button over a four-column grid of covers. The
 * public constructor inflates the layout, binds the views and scales itemLimit by the row count.
 * bind then stores the record and attaches a fresh inner adapter that reads fullRec.recommends and
 * caps its count at itemLimit. Tapping the header button opens MoreOfRecommendActivity for the
 * bound record's id and title.
 */
package com.pelsatra.reader.bookstore.adapter.vh;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelsatra.reader.R;
import com.pelsatra.reader.bookstore.MoreOfRecommendActivity;
import com.pelsatra.reader.entity.FullRec;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.util.DensityUtil;

public class BookGridColumn4VH extends RecyclerView.ViewHolder {

  private Context context;
  /**
   * Cells per grid row until the public constructor multiplies it by the requested row count; for
   * example, a row count of 2 gives 8.
   */
  int itemLimit = 4;
  private FullRec fullRec;

  @BindView(R.id.recyclerView) public RecyclerView recyclerView;
  @BindView(R.id.func) public TextView func;
  @BindView(R.id.title) public TextView title;

  /**
   * Private because it leaves the context field unset; the public constructor sets that field
   * after this one returns.
   */
  private BookGridColumn4VH(Context context, @NonNull View itemView) {
    super(itemView);
    ButterKnife.bind(this, itemView);
    if (null != func) {
      func.setText("更多");
      func.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.common_more_gray, 0);
    }
    if (null != recyclerView) {
      // Adds 7.5dp of horizontal padding on each side, converted to pixels for the current screen
      // density.
      recyclerView.setPadding(DensityUtil.dpToPx(7.5f), 0, DensityUtil.dpToPx(7.5f), 0);
      recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
    }
  }

  /**
   * row multiplies the cell limit, so a row count of 3 allows up to 12 cells.
   */
  public BookGridColumn4VH(Context context, ViewGroup parent, int row) {
    this(context, LayoutInflater.from(context).inflate(R.layout.layout_book_store_rec_recyclerview_with_title, parent, false));
    this.context = context;
    // four items per row
    itemLimit *= row;
  }

  @OnClick(R.id.func) public void func() {
    // A click before the first bind does nothing, because fullRec is still null.
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not an Activity.
    if (null != fullRec) {
      context.startActivity(MoreOfRecommendActivity.createIntent(context, fullRec.id, fullRec.title)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
  }

  public void bind(FullRec fullRec) {
    this.fullRec = fullRec;
    if (null != recyclerView) {
      // Each bind attaches a new adapter so the grid reflects the newly bound record, since the
      // adapter reads fullRec from this holder.
      recyclerView.setAdapter(new BookGridChildAdapter());
    }
    if (null != title) {
      title.setText(this.fullRec.title);
    }
  }

  class BookGridChildAdapter extends RecyclerView.Adapter<BookGridChildVH> {

    @NonNull @Override public BookGridChildVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      return new BookGridChildVH(context, parent);
    }

    @Override public void onBindViewHolder(@NonNull BookGridChildVH holder, int position) {
      Recommend recommend = fullRec.recommends.get(position);
      holder.loadIcon(recommend.cover);
      holder.setTitle(recommend.title);
      holder.bindClick(recommend);
    }

    @Override public int getItemCount() {
      // The count is the smaller of the recommends count and itemLimit: with itemLimit 8, 5
      // recommends show 5 cells and 12 recommends show 8.
      return Math.min(fullRec.recommends.size(), itemLimit);
    }
  }
}
