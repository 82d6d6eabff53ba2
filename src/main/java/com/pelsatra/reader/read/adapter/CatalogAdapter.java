/*
 * Feeds a RecyclerView one title row per chapter and colors each row from the current reading
 * background. The chapter at currentChapter takes a fixed highlight color, and chapters that
 * DirCache reports as stored for the set book keep the full text color. The rest take that color
 * at reduced alpha. Row taps go to the OnItemClickListener with the row's adapter position.
 */
package com.pelsatra.reader.read.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsatra.reader.R;
import com.pelsatra.reader.catalog.DirCache;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.read.page2.Chapter;
import com.pelsatra.reader.read.view.ReadSettings;
import com.pelsatra.reader.view.listener.OnItemClickListener;

import java.util.List;

/**
 * Chapter list of the reader's catalog drawer. The current chapter is highlighted and chapters
 * already cached for the book are drawn darker than the others.
 */
public class CatalogAdapter extends RecyclerView.Adapter<CatalogAdapter.ChapterVH> {
    private final Context context;
    private List<Chapter> chapters;
    private Book book;
    /**
     * -1 matches no row, so nothing is highlighted until setCurrentChapter is called.
     */
    private int currentChapter = -1;
    private OnItemClickListener listener;

    public CatalogAdapter(Context context, List<Chapter> chapters) {
        this.context = context;
        this.chapters = chapters;
    }

    /**
     * Only swaps the list; rows redraw on the next notify, such as the one setCurrentChapter
     * makes.
     */
    public void setData(List<Chapter> chapters) {
        this.chapters = chapters;
    }

    /**
     * Without a book no chapter counts as cached, so every row except the current one is dimmed.
     */
    public void setBook(Book book) {
        this.book = book;
    }

    /**
     * Zero-based index of the chapter being read.
     */
    public void setCurrentChapter(int index) {
        currentChapter = index;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ChapterVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChapterVH(LayoutInflater.from(context).inflate(R.layout.item_catalog, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ChapterVH holder, int position) {
        Chapter chapter = chapters.get(position);
        holder.title.setText(chapter.title);
        boolean cached = book != null && DirCache.hasChapter("" + book.id, "" + chapter.id);
        int textColor = ReadSettings.background.getTextColor();
        // The dimmed color keeps the RGB and sets alpha to 0x99, about 60 percent: 0xFF333333
        // becomes 0x99333333.
        holder.title.setTextColor(position == currentChapter ? 0xFFFF7E00 : cached ? textColor : (textColor & 0x00FFFFFF) | 0x99000000);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured at bind, so it follows later
                // inserts and moves. During a pending layout change it can be
                // RecyclerView.NO_POSITION, which is passed on as is.
                if (listener != null) listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return chapters == null ? 0 : chapters.size();
    }

    static class ChapterVH extends RecyclerView.ViewHolder {
        final TextView title;

        ChapterVH(View view) {
            super(view);
            title = view.findViewById(R.id.title);
        }
    }
}
