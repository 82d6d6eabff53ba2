/*
 * Drives the shelf grid from a shared list of ShelfItem entries, mapping each entry by its runtime
 * type to a book cell or an ad cell, and shows a single empty cell when the list has nothing. The
 * adapter holds the caller's list and ad view directly, so the caller must call a notify method
 * after changing either. The one AdView is moved into whichever ad cell is bound, and taps on book
 * cells are reported by adapter position.
 */
package com.pelsatra.reader.bookshelf.adapter;

import android.app.Activity;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbetec.ad.AdView;
import com.pelsatra.reader.R;
import com.pelsatra.reader.bookshelf.ShelfItem;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.util.ImageLoader;
import com.pelsatra.reader.view.listener.OnBookItemClickListener;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Shelf grid: a cell per Book, the shelf ad in the placeholder's cell, and one full-width empty
 * cell (which leads to the store) while the list is empty. Positions are indexes into items.
 */
public class BookShelfAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_BOOK = 0, TYPE_AD = 1, TYPE_EMPTY = 2;

    private final Activity activity;
    private final List<ShelfItem> items;
    /**
     * Single view moved between ad cells; when it is null, ad cells bind empty.
     */
    private AdView adView;
    private OnBookItemClickListener listener;

    public BookShelfAdapter(Activity activity, List<ShelfItem> items, AdView adView) {
        this.activity = activity;
        this.items = items;
        this.adView = adView;
    }

    public BookShelfAdapter setOnItemClickListener(OnBookItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void setAdView(AdView adView) {
        // The old view is pulled from its cell before being replaced; notifyDataSetChanged then
        // rebinds the ad cell with the new one.
        detachAd();
        this.adView = adView;
        notifyDataSetChanged();
    }

    /** Lets go of the ad view; its owner destroys it. */
    public void release() {
        detachAd();
        adView = null;
    }

    private void detachAd() {
        if (adView != null && adView.getParent() instanceof ViewGroup)
            ((ViewGroup) adView.getParent()).removeView(adView);
    }

    @Override
    public int getItemViewType(int position) {
        if (items.isEmpty()) return TYPE_EMPTY;
        // Any non-Book entry counts as an ad, so [Book, placeholder, Book] gives BOOK, AD, BOOK.
        return items.get(position) instanceof Book ? TYPE_BOOK : TYPE_AD;
    }

    @Override
    public int getItemCount() {
        // An empty list still reports 1 so the empty cell is shown; position 0 then maps to
        // TYPE_EMPTY.
        return items.isEmpty() ? 1 : items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Ad cells are a bare FrameLayout built in code; the ad view is put in at bind time.
        if (viewType == TYPE_AD)
            return new RecyclerView.ViewHolder(new FrameLayout(activity)) {};
        View view = inflater.inflate(viewType == TYPE_BOOK ? R.layout.item_book_shelf : R.layout.item_book_shelf_empty, parent, false);
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_EMPTY) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(Message.obtain(null, 2147483642)); // to the store tab
                }
            });
        } else if (type == TYPE_AD) {
            FrameLayout container = (FrameLayout) holder.itemView;
            // A recycled container may still hold the ad from an earlier bind.
            container.removeAllViews();
            if (adView != null) {
                // A View can have only one parent, and addView throws otherwise, so the ad is
                // first removed from any other cell.
                detachAd();
                container.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } else {
            Book book = (Book) items.get(position);
            ImageLoader.loadImageWithPlaceholder(activity, book.cover, R.drawable.default_cover, (ImageView) holder.itemView.findViewById(R.id.cover));
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(book.title);
            // The update view shows only when book.update is exactly 1.
            holder.itemView.findViewById(R.id.update).setVisibility(book.update == 1 ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so it stays correct after inserts or
                    // removals. NO_POSITION, as while the holder is being removed, is ignored.
                    if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                        listener.onItemClick(holder.getAdapterPosition());
                }
            });
        }
    }
}
