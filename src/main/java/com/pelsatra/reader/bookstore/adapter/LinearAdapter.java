/*
 * Shows one recommendation section as a vertical list of a title row at local position 0, followed
 * by one row for each entry of fullRec.recommends. Rows are filled by the static bindRow.
 * addRecommends appends to the same FullRec list and notifies only the inserted range, so existing
 * rows are not rebound.
 */
package com.pelsatra.reader.bookstore.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.alibaba.android.vlayout.LayoutHelper;
import com.pelsatra.reader.R;
import com.pelsatra.reader.bookstore.adapter.vh.LinearVH;
import com.pelsatra.reader.bookstore.adapter.vh.TitleVH;
import com.pelsatra.reader.entity.FullRec;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.util.ImageLoader;

import java.util.List;

public class LinearAdapter extends DelegateAdapter.Adapter {
	private Context context;
	private FullRec fullRec;
	/**
	 * The number of items ahead of this section in the outer adapter. It turns a holder's global
	 * position into an index in fullRec.recommends.
	 */
	private int headerCount;

	public LinearAdapter(Context context, FullRec fullRec, int headerCount) {
		this.context = context;
		this.fullRec = fullRec;
		this.headerCount = headerCount;
	}

	@Override
	public LayoutHelper onCreateLayoutHelper() {
		return new LinearLayoutHelper();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		if (viewType == 1) {
			return new TitleVH(context, parent);
		} else {
			return new LinearVH(context, parent);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int p) {
		// Uses the holder's position in the RecyclerView's adapter rather than p. Example: with
		// headerCount 4, global position 5 is the title row and global 6 maps to 6 - 4 - 1 = index
		// 0.
		int position = holder.getAdapterPosition();
		if (holder instanceof TitleVH) {
			TitleVH h = (TitleVH) holder;
			h.setTitle(fullRec.title);
			h.update();
		} else if (holder instanceof LinearVH) {
			bindRow(context, (LinearVH) holder, fullRec.recommends.get(position - headerCount - 1));
		}
	}

	@Override
	public int getItemCount() {
		// One extra item for the title row, so an empty list still shows its title.
		return fullRec.recommends.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 1 : super.getItemViewType(position);
	}

	public void addRecommends(List<Recommend> recommends) {
		fullRec.recommends.addAll(recommends);
		// Example: 3 entries make 4 items. Adding 2 makes 6 items, so the inserted range starts at
		// local position 4 with a count of 2.
		notifyItemRangeInserted(getItemCount() - recommends.size(), recommends.size());
	}

	/**
	 * Fills one list row from its recommendation and opens it on a tap (also the topic detail's rows).
	 */
	public static void bindRow(final Context context, LinearVH h, final Recommend recommend) {
		// Type 1 rows show the nested book's fields with the info area visible. Other types show
		// the recommendation's own cover, title and desc, and hide the info area with INVISIBLE so
		// it still keeps its space.
		if (recommend.type == 1) {
			ImageLoader.loadImageWithPlaceholder(context, recommend.book.cover, R.drawable.default_cover, h.cover);
			h.title.setText(recommend.book.title);
			h.desc.setText(recommend.book.desc);
			h.info.setVisibility(View.VISIBLE);
			h.author.setText(recommend.book.author);
			// isfinish 1 shows the "完结" (finished) label; any other value shows the "连载中"
			// (ongoing) label.
			h.finish.setText(recommend.book.isfinish == 1 ? "已完结" : "连载中");
			// The sort label is hidden when empty, but its text is still set.
			h.sort.setVisibility(TextUtils.isEmpty(recommend.book.sort) ? View.GONE : View.VISIBLE);
			h.sort.setText(recommend.book.sort);
		} else {
			ImageLoader.loadImageWithPlaceholder(context, recommend.cover, R.drawable.default_cover, h.cover);
			h.title.setText(recommend.title);
			h.desc.setText(recommend.desc);
			h.info.setVisibility(View.INVISIBLE);
		}
		h.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Recommend.onClick(context, recommend);
			}
		});
	}
}
