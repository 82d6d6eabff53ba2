/*
 * Binds a list of Book entries into rows of the item_rank_list layout for a RecyclerView and marks
 * the first three rows with a rank badge image. onCreateViewHolder inflates a row, and its holder
 * binds the child views through ButterKnife. onBindViewHolder fills that row from the book at the
 * holder's adapter position. A tap on a row starts BookDetailActivity with an intent built from
 * that book. The constructor keeps the given list reference, so getItemCount and binding always
 * read its current contents.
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

public class RankListAdapter extends RecyclerView.Adapter<RankListAdapter.RankListViewHolder> {
    private Context context;
    private List<Book> books;

    public RankListAdapter(Context context, List<Book> books) {
        this.context = context;
        this.books = books;
    }

    @NonNull
    @Override
    public RankListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RankListViewHolder(LayoutInflater.from(context).inflate(R.layout.item_rank_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RankListViewHolder holder, int position) {
        // The position is read from the holder rather than taken from the argument, and this one
        // index picks both the book and the badge, so the two always match.
        final int adapterPosition = holder.getAdapterPosition();
        final Book book = books.get(adapterPosition);
        ImageLoader.loadImageWithPlaceholder(context, book.cover, R.drawable.default_cover, holder.mCover);
        holder.mTitle.setText(book.title);
        holder.mDesc.setText(book.desc);
        holder.mSort.setText(book.sort);
        // A null or empty sort hides the tag with GONE so it takes no space; any other value makes
        // it VISIBLE, which also undoes a GONE left on a recycled row.
        holder.mSort.setVisibility(TextUtils.isEmpty(book.sort) ? View.GONE : View.VISIBLE);
        // An isfinish of 0 picks the first status label and any other value picks the second.
        holder.mFinish.setText(book.isfinish == 0 ? "连载中" : "已完结");
        // The first three entries get a rank badge
        if (adapterPosition == 0) {
            ImageLoader.setImageRes(context, R.drawable.rank1, holder.mRank);
            holder.mRank.setVisibility(View.VISIBLE);
        } else if (adapterPosition == 1) {
            holder.mRank.setVisibility(View.VISIBLE);
            ImageLoader.setImageRes(context, R.drawable.rank2, holder.mRank);
        } else if (adapterPosition == 2) {
            holder.mRank.setVisibility(View.VISIBLE);
            ImageLoader.setImageRes(context, R.drawable.rank3, holder.mRank);
        } else {
            holder.mRank.setVisibility(View.INVISIBLE);
        }
        // Each bind sets a new listener that captures this row's book, so a recycled row opens the
        // book it now shows.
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

    class RankListViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.cover)
        ImageView mCover;
        @BindView(R.id.rank)
        ImageView mRank;
        @BindView(R.id.title)
        TextView mTitle;
        @BindView(R.id.desc)
        TextView mDesc;
        @BindView(R.id.sort)
        RadiusTextView mSort;
        @BindView(R.id.finish)
        RadiusTextView mFinish;

        RankListViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
