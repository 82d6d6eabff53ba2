/*
 * Binds each book of a shared list to a manage cell and marks the cell's check view selected while
 * that book is in the caller's selected list. Both lists are read directly, so after the caller
 * toggles a selection it must notify the adapter for the check mark to redraw.
 */
package com.pelsatra.reader.bookshelf.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatra.reader.R;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.util.ImageLoader;
import com.pelsatra.reader.view.listener.OnItemClickListener;

import java.util.List;

/**
 * Grid of the books being managed; a cell shows its check mark while its book is in selected.
 */
public class BookShelfManageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private final List<Book> books;
    /**
     * Membership is tested with List.contains, so it follows Book.equals.
     */
    private final List<Book> selected;
    private OnItemClickListener listener;

    public BookShelfManageAdapter(Activity activity, List<Book> books, List<Book> selected) {
        this.activity = activity;
        this.books = books;
        this.selected = selected;
    }

    public BookShelfManageAdapter setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_book_shelf_manage, parent, false)) {};
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        Book book = books.get(position);
        ImageLoader.loadImageWithPlaceholder(activity, book.cover, R.drawable.default_cover, (ImageView) holder.itemView.findViewById(R.id.cover));
        ((TextView) holder.itemView.findViewById(R.id.title)).setText(book.title);
        // Set on every bind because a recycled cell may carry another book's check state.
        holder.itemView.findViewById(R.id.check).setSelected(selected.contains(book));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current adapter position is looked up at tap time. Taps on a holder with
                // NO_POSITION, or before a listener is set, are dropped.
                if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return books.size();
    }
}
