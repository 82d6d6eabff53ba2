/*
 * A single-item vlayout section whose one row is a BookGridColumn2VH, built with 2 as its third
 * argument and bound to the whole FullRec. Any cells inside the grid belong to that holder rather
 * than being separate adapter items, so getItemCount stays 1 and the position argument is ignored.
 */
package com.pelsatra.reader.bookstore.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.layout.SingleLayoutHelper;
import com.alibaba.android.vlayout.LayoutHelper;
import com.pelsatra.reader.bookstore.adapter.vh.BookGridColumn2VH;
import com.pelsatra.reader.entity.FullRec;

public class Column2xRow2Adapter extends DelegateAdapter.Adapter {
	private Context context;
	private FullRec fullRec;

	public Column2xRow2Adapter(Context context, FullRec fullRec) {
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
		return createColumnViewHolder(parent, viewType);
	}

	@NonNull
	public BookGridColumn2VH createColumnViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new BookGridColumn2VH(context, parent, 2);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		bindColumnViewHolder((BookGridColumn2VH) holder, position);
	}

	public void bindColumnViewHolder(@NonNull BookGridColumn2VH holder, int position) {
		// The holder receives the full FullRec, not one entry per position.
		holder.bind(fullRec);
	}

	@Override
	public int getItemCount() {
		return 1;
	}
}
