/*
 * RecyclerView adapter with one fixed header cell followed by the section's entries. Position 0 is
 * the header and every other position p maps to entry p - 1, so the view type, the item count and
 * the binding all rely on that one-cell shift.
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

import com.pelsatra.reader.R;
import com.pelsatra.reader.bookstore.adapter.LinearAdapter;
import com.pelsatra.reader.bookstore.adapter.vh.LinearVH;
import com.pelsatra.reader.entity.FullRec;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.util.ImageLoader;

/**
 * Topic detail: the topic's picture and text on top, then one row per entry of the list.
 */
public class FinderDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final Recommend header;
    private final FullRec list;

    public FinderDetailAdapter(Context context, Recommend header, FullRec list) {
        this.context = context;
        this.header = header;
        this.list = list;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the header, type 0 a list row.
        return position == 0 ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // One extra cell for the header: 3 entries give 4 cells.
        return list.recommends.size() + 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // ViewHolder is abstract, so an empty anonymous subclass wraps the header view.
        if (viewType == 1)
            return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_finder_detail_header, parent, false)) {};
        // Rows use the same holder and row binding as the bookstore's LinearAdapter.
        return new LinearVH(context, parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            // The topic header may be missing; the list still shows.
            ImageLoader.loadImageWithPlaceholder(context, header == null ? null : header.cover, R.drawable.default_banner, (ImageView) holder.itemView.findViewById(R.id.cover));
            ((TextView) holder.itemView.findViewById(R.id.desc)).setText(header == null ? "" : header.desc);
            return;
        }
        // Shift back past the header: position 2 shows recommends.get(1).
        LinearAdapter.bindRow(context, (LinearVH) holder, list.recommends.get(position - 1));
    }
}
