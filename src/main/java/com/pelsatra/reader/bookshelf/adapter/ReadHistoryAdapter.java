/*
 * Turns a list of books into history rows and opens the reader on a row's book when it is tapped;
 * the list is the caller's and is read at bind time.
 */
package com.pelsatra.reader.bookshelf.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatra.reader.R;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.read.ReadActivity;
import com.pelsatra.reader.util.ImageLoader;

import java.util.List;

/**
 * Read history rows: cover, title, author and the chapter reached; a tap goes on reading there.
 */
public class ReadHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final List<Book> books;

    public ReadHistoryAdapter(Context context, List<Book> books) {
        this.context = context;
        this.books = books;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_read_history, parent, false)) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Final so the click listener can capture it; each bind replaces the listener, so a
        // recycled row opens the book it now shows.
        final Book book = books.get(position);
        View v = holder.itemView;
        // The progress label three lines down shows lastOrder + 1, so a lastOrder of 4 reads
        // 读到第5章.
        ImageLoader.loadImageWithPlaceholder(context, book.cover, R.drawable.default_cover, (ImageView) v.findViewById(R.id.cover));
        ((TextView) v.findViewById(R.id.title)).setText(book.title);
        ((TextView) v.findViewById(R.id.author)).setText(book.author);
        ((TextView) v.findViewById(R.id.progress)).setText("读到第" + (book.lastOrder + 1) + "章");
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ReadActivity.createIntent builds the intent for this book, and the row's Context
                // starts it.
                context.startActivity(ReadActivity.createIntent(context, book));
            }
        });
    }

    @Override
    public int getItemCount() {
        return books.size();
    }
}
