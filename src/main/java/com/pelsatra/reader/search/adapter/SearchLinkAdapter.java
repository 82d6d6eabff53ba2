/*
 * Shows suggestion rows for the keyword being typed. Each row highlights every occurrence of the
 * keyword in its title and labels the item's type. A tap builds a SearchWord from the item and
 * posts it, inside a Message, on the default EventBus. The list is held by reference, so the owner
 * refills it and then calls setKeyword to redraw.
 */
package com.pelsatra.reader.search.adapter;

import android.content.Context;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsatra.reader.R;
import com.pelsatra.reader.entity.SearchWord;
import com.pelsatra.reader.search.SearchItem;
import com.pelsatra.reader.util.DateUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Suggestions while typing. The typed keyword is highlighted in each title; a click posts the
 * suggestion as a SearchWord (what 2147483638), which SearchActivity searches by its type.
 */
public class SearchLinkAdapter extends RecyclerView.Adapter<SearchLinkAdapter.LinkHolder> {
    /**
     * Labels indexed by SearchItem.type; a type outside 0..3 shows an empty label.
     */
    private static final String[] TYPE_NAMES = {"作品", "分类", "标签", "作者"};

    private Context context;
    private List<SearchItem> items;
    private String keyword;

    public SearchLinkAdapter(Context context, List<SearchItem> items) {
        this.context = context;
        this.items = items;
    }

    /** The list was refilled for this keyword: redraws every row. */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LinkHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LinkHolder(LayoutInflater.from(context).inflate(R.layout.item_search_link, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LinkHolder holder, int position) {
        final SearchItem item = items.get(position);
        String title = item.title == null ? "" : item.title;
        SpannableString text = new SpannableString(title);
        // Skipping an empty keyword also avoids an endless loop, since indexOf of "" returns the
        // start position every time.
        if (!TextUtils.isEmpty(keyword)) {
            // The search resumes after each match, so matches never overlap, and the comparison is
            // case-sensitive: title "aaa" with keyword "aa" highlights only 0..2.
            for (int i = title.indexOf(keyword); i >= 0; i = title.indexOf(keyword, i + keyword.length())) {
                text.setSpan(new ForegroundColorSpan(0xFFE9573F), i, i + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        holder.title.setText(text);
        holder.type.setText(item.type >= 0 && item.type < TYPE_NAMES.length ? TYPE_NAMES[item.type] : "");
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchWord word = new SearchWord();
                word.type = item.type;
                // The raw title is posted, so a null title posts null even though the row shows an
                // empty string.
                word.word = item.title;
                word.time = DateUtil.currentTimeSeconds();
                // Message.obtain takes a pooled instance rather than allocating a new one.
                Message message = Message.obtain();
                message.what = 2147483638;
                message.obj = word;
                EventBus.getDefault().post(message);
            }
        });
    }

    @Override
    public int getItemCount() {
        // items must not be null, since size() is called on it directly.
        return items.size();
    }

    static class LinkHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView type;

        LinkHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            type = itemView.findViewById(R.id.type);
        }
    }
}
