/*
 * Binds a list of Book entries into the same item_rank_list row layout that the ranking list uses,
 * but with no rank badge. The holder binds no rank view, so that view keeps whatever state the
 * layout gives it. Each bind fills the cover, title, description, sort tag and status from the
 * book at the given position. A tap on a row opens BookDetailActivity for that book.
 */
package com.pelsatra.reader.rank.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.library.radiusview.RadiusTextView;
import com.pelsatra.reader.R;
import com.pelsatra.reader.bookdetail.BookDetailActivity;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.util.ImageLoader;

import java.util.List;

public class SortListAdapter extends RecyclerView.Adapter<SortListAdapter.SortListViewHolder> {
    private Context context;
    private List<Book> books;

    public SortListAdapter(Context context, List<Book> books) {
        this.context = context;
        this.books = books;
    }

    @NonNull
    @Override
    public SortListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SortListViewHolder(LayoutInflater.from(context).inflate(R.layout.item_rank_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SortListViewHolder holder, int position) {
        final Book book = books.get(position);
        ImageLoader.loadImageWithPlaceholder(context, book.cover, R.drawable.default_cover, holder.mCover);
        holder.mTitle.setText(book.title);
        holder.mDesc.setText(book.desc);
        holder.mSort.setText(book.sort);
        // A null or empty sort hides the tag with GONE and any other value shows it, so a recycled
        // row is reset either way.
        holder.mSort.setVisibility(TextUtils.isEmpty(book.sort) ? View.GONE : View.VISIBLE);
        // An isfinish of 0 gives the first status label and any other value gives the second.
        holder.mFinish.setText(book.isfinish == 0 ? "连载中" : "已完结");
        // The listener is replaced on every bind and captures the book now shown, so a reused row
        // never opens its previous book.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(BookDetailActivity.createIntent(context, book));
            }
        });
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    class SortListViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.cover)
        ImageView mCover;
        @BindView(R.id.title)
        TextView mTitle;
        @BindView(R.id.desc)
        TextView mDesc;
        @BindView(R.id.sort)
        RadiusTextView mSort;
        @BindView(R.id.finish)
        RadiusTextView mFinish;

        SortListViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
