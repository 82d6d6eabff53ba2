/*
 * Holds a titled section whose entries scroll sideways in a horizontal list of fixed-width book
 * cells. The constructor inflates the shared titled layout, hides its func link and sets the
 * layout manager. Each bind stores the section and installs a fresh adapter that reads the stored
 * FullRec's recommends for cell count and content.
 */
package com.pelsatra.reader.bookstore.adapter.vh;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsatra.reader.R;
import com.pelsatra.reader.entity.FullRec;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.util.DensityUtil;

/**
 * Section with a title over a horizontally scrolling strip of all its entries.
 */
public class HorizontalScrollVH extends RecyclerView.ViewHolder {
  private final Context context;
  private final TextView title;
  private final RecyclerView recyclerView;
  /**
   * Width of every cell in dp, converted to pixels as each cell is created.
   */
  private final int cellWidthDp;
  private FullRec fullRec;

  public HorizontalScrollVH(Context context, ViewGroup parent) {
    // Public default of 90 dp; the constructor that takes a width is package-private.
    this(context, parent, 90);
  }

  HorizontalScrollVH(Context context, ViewGroup parent, int cellWidthDp) {
    super(LayoutInflater.from(context).inflate(R.layout.layout_book_store_rec_recyclerview_with_title, parent, false));
    this.context = context;
    this.cellWidthDp = cellWidthDp;
    title = (TextView) itemView.findViewById(R.id.title);
    // The shared layout's func link is hidden, because this section has no more link.
    itemView.findViewById(R.id.func).setVisibility(ViewGroup.GONE);
    recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
  }

  public void bind(FullRec fullRec) {
    this.fullRec = fullRec;
    title.setText(fullRec.title);
    // A new adapter on each bind drops the previous section's cells, so a recycled holder never
    // shows old entries.
    recyclerView.setAdapter(new RecyclerView.Adapter<BookGridChildVH>() {
      @NonNull @Override public BookGridChildVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BookGridChildVH vh = new BookGridChildVH(context, parent);
        // Overrides the width in the inflated layout params, which exist because the cell was
        // inflated against parent.
        vh.itemView.getLayoutParams().width = DensityUtil.dpToPx(cellWidthDp);
        return vh;
      }

      @Override public void onBindViewHolder(@NonNull BookGridChildVH holder, int position) {
        Recommend recommend = HorizontalScrollVH.this.fullRec.recommends.get(position);
        holder.loadIcon(recommend.cover);
        holder.setTitle(recommend.title);
        holder.bindClick(recommend);
      }

      @Override public int getItemCount() {
        // Every recommend is shown; no item limit applies here.
        return HorizontalScrollVH.this.fullRec.recommends.size();
      }
    });
  }
}
