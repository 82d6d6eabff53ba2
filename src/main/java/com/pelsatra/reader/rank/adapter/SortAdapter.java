/*
 * Shows a list of SortInfo categories below a single header row and reports taps to an optional
 * OnSortActionListener. Adapter position 0 is the header: it gets view type 1 and the
 * layout_rank_header layout. Positions 1 to sorts.size() map to sorts index position minus 1. The
 * header's four buttons and each category card call the listener only if one has been set through
 * setListener. setListener returns the adapter so it can be chained after the constructor.
 */
package com.pelsatra.reader.rank.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelsatra.reader.R;
import com.pelsatra.reader.entity.SortInfo;
import com.pelsatra.reader.util.DensityUtil;
import com.pelsatra.reader.util.DisplayUtils;
import com.pelsatra.reader.util.ImageLoader;

import java.util.List;

public class SortAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<SortInfo> sorts;
    private OnSortActionListener listener;

    public SortAdapter(Context context, List<SortInfo> sorts) {
        this.context = context;
        this.sorts = sorts;
    }

    /**
     * This can be called after rows are bound, because the click handlers read the field when
     * tapped, not when bound.
     */
    public SortAdapter setListener(OnSortActionListener listener) {
        this.listener = listener;
        return this;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 comes only from getItemViewType at position 0; every other type inflates a
        // category card.
        if (viewType == 1) {
            return new HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_rank_header, parent, false));
        }
        return new SortViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sort, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The header holder has nothing to bind here, since its click handlers are wired once in
        // its constructor.
        if (holder instanceof SortViewHolder) {
            SortViewHolder sortViewHolder = (SortViewHolder) holder;
            ViewGroup.LayoutParams layoutParams = sortViewHolder.mCardView.getLayoutParams();
            // The card width is 14% of the screen width, truncated to an int; for example, a 1080
            // px screen gives 151 px.
            layoutParams.width = (int) (DisplayUtils.getScreenWidth() * 0.14f);
            sortViewHolder.mCardView.setLayoutParams(layoutParams);
            // Skip the header row at position 0
            int pos = holder.getAdapterPosition() - 1;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
            // Margins alternate by index within sorts. Even indexes (adapter positions 1, 3, …)
            // get 12 dp left and 0 dp right. Odd indexes get 7 dp left and 12 dp right.
            params.leftMargin = DensityUtil.dpToPx(pos % 2 == 0 ? 12.0f : 7.0f);
            params.rightMargin = DensityUtil.dpToPx(pos % 2 == 0 ? 0.0f : 12.0f);
            holder.itemView.setLayoutParams(params);
            // pos is never negative here, because only positions above 0 create a SortViewHolder.
            final SortInfo sortInfo = sorts.get(pos);
            ImageLoader.loadImageWithPlaceholder(context, sortInfo.cover, R.drawable.default_cover, sortViewHolder.mCover);
            sortViewHolder.mTitle.setText(sortInfo.title);
            sortViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(sortInfo);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The extra count is for the header, so an empty sorts list still shows the header alone.
        return sorts.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 holds the header
        if (position == 0) {
            return 1;
        }
        // Every category row falls back to the base type, 0.
        return super.getItemViewType(position);
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @OnClick(R.id.collect)
        public void collect() {
            if (listener != null) {
                listener.onCollect();
            }
        }

        @OnClick(R.id.finish)
        public void finish() {
            if (listener != null) {
                listener.onFinish();
            }
        }

        @OnClick(R.id.update)
        public void update() {
            if (listener != null) {
                listener.onUpdate();
            }
        }

        @OnClick(R.id.pursue)
        public void pursue() {
            if (listener != null) {
                listener.onPursue();
            }
        }
    }

    public class SortViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.cover)
        ImageView mCover;
        @BindView(R.id.title)
        TextView mTitle;
        @BindView(R.id.CardView)
        CardView mCardView;

        public SortViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }


    /**
     * onItemClick receives the tapped category card's SortInfo, and the other four callbacks match
     * the header buttons of the same names.
     */
    public interface OnSortActionListener {
        void onItemClick(SortInfo sortInfo);

        void onCollect();

        void onFinish();

        void onUpdate();

        void onPursue();
    }
}
