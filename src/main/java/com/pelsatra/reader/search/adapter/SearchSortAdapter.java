/*
 * Shows a ranked list of at most ten books in a RecyclerView, each row with cover, title and a
 * numbered badge whose background marks the top three places. The framework callbacks delegate to
 * createHolder and bindHolder, and a row click opens the book's detail screen.
 */
package com.pelsatra.reader.search.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatra.reader.R;
import com.pelsatra.reader.bookdetail.BookDetailActivity;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.util.ImageLoader;

import java.util.List;

public class SearchSortAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Book> books;

    public SearchSortAdapter(Context context, List<Book> books) {
        this.context = context;
        this.books = books;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because createHolder only builds SortViewHolder instances.
        bindHolder((SortViewHolder) viewHolder, i);
    }

    @NonNull
    public SortViewHolder createHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_search_sort_book, viewGroup, false);
        return new SortViewHolder(itemView);
    }

    public void bindHolder(@NonNull SortViewHolder holder, int position) {
        final Book book = books.get(position);
        ImageLoader.loadImageWithPlaceholder(this.context, book.cover, R.drawable.default_cover, holder.coverView);
        holder.titleView.setText(book.title);
        // Positions 0, 1 and 2 get their own badge backgrounds; every later position shares
        // search_sort_4.
        if (position == 0) {
            holder.orderView.setBackgroundResource(R.drawable.search_sort_1);
        } else if (position == 1) {
            holder.orderView.setBackgroundResource(R.drawable.search_sort_2);
        } else if (position == 2) {
            holder.orderView.setBackgroundResource(R.drawable.search_sort_3);
        } else {
            holder.orderView.setBackgroundResource(R.drawable.search_sort_4);
        }
        // The badge text is one-based, e.g. position 4 shows '5' on the search_sort_4 background.
        holder.orderView.setText(String.valueOf(position + 1));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(BookDetailActivity.createIntent(context, book));
            }
        });
    }

    @Override
    public int getItemCount() {
        // Caps the count at ten, so with 15 books only positions 0 to 9 are ever bound and the
        // rest of the list is not shown; a shorter list shows all of its books.
        return Math.min(books.size(), 10);// 最多返回10本
    }

    class SortViewHolder extends RecyclerView.ViewHolder {
        TextView orderView;
        ImageView coverView;
        TextView titleView;

        /**
         * Views are looked up by id once here, so each bind only sets text, image and background.
         */
        SortViewHolder(@NonNull View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.cover);
            orderView = itemView.findViewById(R.id.order);
            titleView = itemView.findViewById(R.id.title);
        }
    }
}
