/*
 * A single-item vlayout section holding one MixedHorizontalScrollVH, which receives the whole
 * FullRec on every bind. getItemCount is fixed at 1 and the position is ignored, so how the
 * entries are arranged inside the row is up to that holder. The structure matches
 * HorizontalScrollAdapter apart from the holder type.
 */
package com.pelsatra.reader.bookstore.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.layout.SingleLayoutHelper;
import com.alibaba.android.vlayout.LayoutHelper;
import com.pelsatra.reader.bookstore.adapter.vh.MixedHorizontalScrollVH;
import com.pelsatra.reader.entity.FullRec;

public class MixedHorizontalScrollAdapter extends DelegateAdapter.Adapter {
	private Context context;
	private FullRec fullRec;

	public MixedHorizontalScrollAdapter(Context context, FullRec fullRec) {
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
		return createMixedHorizontalViewHolder(parent, viewType);
	}

	@NonNull
	public MixedHorizontalScrollVH createMixedHorizontalViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new MixedHorizontalScrollVH(context, parent);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		bindMixedHorizontalViewHolder((MixedHorizontalScrollVH)holder, position);
	}

	public void bindMixedHorizontalViewHolder(@NonNull MixedHorizontalScrollVH holder, int position) {
		// The same fullRec reference is passed on each bind, so changes made to it show up on the
		// next rebind.
		holder.bind(fullRec);
	}

	@Override
	public int getItemCount() {
		return 1;
	}
}
