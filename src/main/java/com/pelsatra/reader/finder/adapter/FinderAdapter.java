/*
 * Feeds a RecyclerView with one banner header followed by one card per entry of
 * listRec.recommends. getItemViewType marks position 0 as type 1, so onCreateViewHolder inflates
 * the header layout there and the card layout everywhere else. onBindViewHolder fills the header's
 * auto-rolling pager from bannerRec and each card from its recommend. appendRecommends grows the
 * existing list and signals only the inserted range, while updateData swaps both sources and
 * redraws everything.
 */
package com.pelsatra.reader.finder.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsatra.reader.R;
import com.pelsatra.reader.common.NightModeSource;
import com.pelsatra.reader.entity.FullRec;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.util.ImageLoader;
import com.pelsatra.reader.view.AutoRollViewPager;
import com.pelsatra.reader.view.ScalePagerTransformer;

/**
 * Adapter position 0 is always the banner header. Item at position p shows listRec.recommends at index p -
 * 1.
 */
public class FinderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements NightModeSource {
    /**
     * Used for inflating layouts, loading cover images and handling card clicks.
     */
    private Context context;
    /**
     * Mutated in place by appendRecommends; its size plus one is the item count.
     */
    private FullRec listRec;
    private FullRec bannerRec;

    public FinderAdapter(@NonNull Context context, @NonNull FullRec bannerRec, @NonNull FullRec listRec) {
        this.context = context;
        this.bannerRec = bannerRec;
        this.listRec = listRec;
    }

    /**
     * The insert start is computed after addAll, so it lands on the first new card. For example, 5
     * existing recommends plus 3 new gives a count of 9, and a start of 9 - 3 = 6, which is
     * recommend index 5 shifted by the header.
     */
    public void appendRecommends(@NonNull FullRec list) {
        listRec.recommends.addAll(list.recommends);
        notifyItemRangeInserted(getItemCount() - list.recommends.size(), list.recommends.size());
    }

    public void updateData(@NonNull FullRec bannerRec, @NonNull FullRec listRec) {
        this.bannerRec = bannerRec;
        this.listRec = listRec;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        // Type 1 only ever comes from position 0; every other type gets the card layout.
        if (type == 1) return new FinderHeaderHolder(LayoutInflater.from(context).inflate(R.layout.item_finder_header, viewGroup, false));
        return new FinderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_finder, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Uses the holder's adapter position rather than the position argument. Position 0 binds
        // the banner and every other position is shifted back by one into listRec.recommends.
        int type = viewHolder.getAdapterPosition();
        if (type == 0) {
            ((FinderHeaderHolder) viewHolder).mAutoRollBanner.setData(bannerRec);
        } else {
            final FinderViewHolder holder = (FinderViewHolder)viewHolder;
            // Held in a final local so the click listener opens the same entry this holder was
            // bound with.
            final Recommend recommend = listRec.recommends.get(type - 1);

            holder.mTitle.setText(recommend.title);
            holder.mDesc.setText(recommend.desc);
            // The default banner drawable stays visible until the cover finishes loading.
            ImageLoader.loadImageWithPlaceholder(context, recommend.cover, R.drawable.default_banner, holder.mCover);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Recommend.onClick(context, recommend);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the header, so an empty recommends list still shows the banner alone.
        return listRec.recommends.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The base adapter returns 0 here, which onCreateViewHolder treats as a card.
        return position == 0 ? 1 : super.getItemViewType(position);
    }

    class FinderViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.cover)
        ImageView mCover;
        @BindView(R.id.title)
        TextView mTitle;
        @BindView(R.id.desc)
        TextView mDesc;

        FinderViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields from itemView by id; the fields are null until this runs.
            ButterKnife.bind(this, itemView);
        }
    }

    class FinderHeaderHolder extends RecyclerView.ViewHolder {

        FinderHeaderHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // Must come after bind, since mAutoRollBanner is only assigned there; it runs once per
            // header holder, not on every bind.
            mAutoRollBanner.setPageTransformer(new ScalePagerTransformer());
        }

        @BindView(R.id.bannerView)
        AutoRollViewPager mAutoRollBanner;
    }
}
