/*
 * A single-item vlayout section hosting one HorizontalScrollVH, which receives the whole FullRec
 * on bind. The adapter always reports one item and ignores the position, so any layout of
 * individual entries across the row is handled inside that holder.
 */
package com.pelsatra.reader.bookstore.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.layout.SingleLayoutHelper;
import com.alibaba.android.vlayout.LayoutHelper;
import com.pelsatra.reader.bookstore.adapter.vh.HorizontalScrollVH;
import com.pelsatra.reader.entity.FullRec;

public class HorizontalScrollAdapter extends DelegateAdapter.Adapter {
	private Context context;
	private FullRec fullRec;

	/**
	 * Only this reference to fullRec is kept, so later changes to that object appear on the next
	 * bind.
	 */
	public HorizontalScrollAdapter(Context context, FullRec fullRec) {
		this.context = context;
		this.fullRec = fullRec;
	}

	@Override
	public LayoutHelper onCreateLayoutHelper() {
		return new SingleLayoutHelper();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return createHorizontalViewHolder(parent, viewType);
	}

	@NonNull
	public HorizontalScrollVH createHorizontalViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new HorizontalScrollVH(context, parent);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		bindHorizontalViewHolder((HorizontalScrollVH)holder, position);
	}

	public void bindHorizontalViewHolder(@NonNull HorizontalScrollVH holder, int position) {
		// Runs on every bind, passing the same fullRec each time.
		holder.bind(fullRec);
	}

	@Override
	public int getItemCount() {
		return 1;
	}
}
