/*
 * Shows a FullRec as a titled block: its first recommend fills a large featured slot, and up to
 * four of the following entries fill a four-column grid below it. bind checks the record, stores
 * it, fills the featured slot through bindPlus and attaches a fresh inner adapter whose positions
 * are shifted by one to skip the featured entry. The header button opens MoreOfRecommendActivity
 * for the stored record's id and title, and does nothing until one bind has got past the check.
 */
package com.pelsatra.reader.bookstore.adapter.vh;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.library.radiusview.RadiusTextView;
import com.pelsatra.reader.R;
import com.pelsatra.reader.bookstore.MoreOfRecommendActivity;
import com.pelsatra.reader.entity.FullRec;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.util.DensityUtil;
import com.pelsatra.reader.util.ImageLoader;

public class OnePlusColumn4VH extends RecyclerView.ViewHolder {

  private Context context;
  private FullRec fullRec;
  /**
   * No constructor changes this value, so the grid never shows more than four cells.
   */
  private int itemLimit = 4;

  @BindView(R.id.title) public TextView title;
  @BindView(R.id.func) public TextView func;
  @BindView(R.id.recyclerView) public RecyclerView recyclerView;
  /**
   * This is the tappable container of the featured slot; bindPlus sets its click listener.
   */
  @BindView(R.id.onePlus) View onPlus;

  /**
   * The featured slot's views use the same ids as the fields of LinearVH.
   */
  @BindView(R.id.cover) public ImageView plusCover;
  @BindView(R.id.name) public TextView plusName;
  @BindView(R.id.desc) public TextView plusDesc;
  @BindView(R.id.bookInfo) ViewGroup plusBookInfo;
  @BindView(R.id.author) public TextView plusAuthor;
  @BindView(R.id.sort) public RadiusTextView plusSort;
  @BindView(R.id.finish) public RadiusTextView plusFinish;

  /**
   * Private because it leaves the context field unset; the public constructor sets it after this
   * one returns.
   */
  private OnePlusColumn4VH(Context context, @NonNull View itemView) {
    super(itemView);
    ButterKnife.bind(this, itemView);
    if (null != func) {
      func.setText("更多");
      func.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.common_more_gray, 0);
    }
    if (null != recyclerView) {
      // Adds 7.5dp of side padding converted to pixels; the span count of 4 matches itemLimit, so
      // the capped cells fit one row.
      recyclerView.setPadding(DensityUtil.dpToPx(7.5f), 0, DensityUtil.dpToPx(7.5f), 0);
      recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
    }
  }

  public OnePlusColumn4VH(Context context, ViewGroup parent) {
    this(context, LayoutInflater.from(context).inflate(R.layout.layout_book_store_rec_1plus_1x4, parent, false));
    this.context = context;
  }

  @OnClick(R.id.func) public void func() {
    if (null != fullRec) {
      // FLAG_ACTIVITY_NEW_TASK allows starting the activity from a context that is not an
      // Activity.
      context.startActivity(MoreOfRecommendActivity.createIntent(context, fullRec.id, fullRec.title)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
  }

  public void bind(FullRec fullRec) {
    // Returning here leaves the stored record unchanged, so a later func click still uses the
    // previously bound record.
    if (null == fullRec || null == fullRec.recommends || fullRec.recommends.isEmpty()) {
      return;
    }
    this.fullRec = fullRec;
    // The check above guarantees that entry 0 exists here.
    bindPlus(this.fullRec.recommends.get(0));
    if (null != recyclerView) {
      // Each bind attaches a new adapter, because the adapter reads fullRec from this holder.
      recyclerView.setAdapter(new OnePlusChildAdapter());
    }
    if (null != title) {
      title.setText(this.fullRec.title);
    }
  }

  private void bindPlus(final Recommend recommend) {
    // When type is 1, the slot is filled from the recommend's nested book; for any other type it
    // uses the recommend's own cover, title and desc, and hides the book details.
    if (recommend.type == 1) {
      if (null != plusCover) {
        ImageLoader.loadImageWithPlaceholder(context, recommend.book.cover, R.drawable.default_cover, plusCover);
      }
      if (null != plusName) {
        plusName.setText(recommend.book.title);
      }
      if (null != plusDesc) {
        plusDesc.setText(recommend.book.desc);
      }
      if (null != plusBookInfo) {
        plusBookInfo.setVisibility(View.VISIBLE);
      }
      if (null != plusAuthor) {
        plusAuthor.setText(recommend.book.author);
      }
      if (null != plusFinish) {
        // An isfinish value of 1 selects the first status label; any other value selects the
        // second.
        plusFinish.setText(recommend.book.isfinish == 1 ? "已完结" : "连载中");
      }
      if (null != plusSort) {
        plusSort.setText(recommend.book.sort);
        // TextUtils.isEmpty is true for both null and an empty string, so the sort tag is hidden
        // in either case.
        plusSort.setVisibility(TextUtils.isEmpty(recommend.book.sort) ? View.GONE : View.VISIBLE);
      }
    } else {
      if (null != plusCover) {
        ImageLoader.loadImageWithPlaceholder(context, recommend.cover, R.drawable.default_cover, plusCover);
      }
      if (null != plusName) {
        plusName.setText(recommend.title);
      }
      if (null != plusDesc) {
        plusDesc.setText(recommend.desc);
      }
      if (null != plusBookInfo) {
        // INVISIBLE rather than GONE keeps the space the book-info group takes in the layout.
        plusBookInfo.setVisibility(View.INVISIBLE);
      }
    }
    // The listener is set on every call, so a recycled holder opens the entry it now shows.
    onPlus.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        Recommend.onClick(context, recommend);
      }
    });
  }

  class OnePlusChildAdapter extends RecyclerView.Adapter<BookGridChildVH> {

    @NonNull @Override public BookGridChildVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      return new BookGridChildVH(context, parent);
    }

    @Override public void onBindViewHolder(@NonNull BookGridChildVH holder, int position) {
      // the first entry is shown in the large slot above the grid
      Recommend recommend = fullRec.recommends.get(position + 1);
      holder.loadIcon(recommend.cover);
      holder.setTitle(recommend.title);
      holder.bindClick(recommend);
    }

    @Override public int getItemCount() {
      // The featured entry is left out before the cap is applied: 7 recommends give min(6, 4) = 4
      // cells showing entries 1 to 4, and a single recommend gives 0.
      return Math.min(fullRec.recommends.size() - 1, itemLimit);
    }
  }
}
