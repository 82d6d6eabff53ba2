/*
 * A single-item vlayout section holding one BookGridColumn4VH, created with 1 as its third
 * argument. It differs from Column4xRow2Adapter only in that argument. The whole FullRec is bound
 * into that one holder, and getItemCount stays 1 whatever FullRec contains.
 */
package com.pelsatra.reader.bookstore.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.layout.SingleLayoutHelper;
import com.alibaba.android.vlayout.LayoutHelper;
import com.pelsatra.reader.bookstore.adapter.vh.BookGridColumn4VH;
import com.pelsatra.reader.entity.FullRec;

public class Column4xRow1Adapter extends DelegateAdapter.Adapter {
	private Context context;
	private FullRec fullRec;

	public Column4xRow1Adapter(Context context, FullRec fullRec) {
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
	public BookGridColumn4VH createColumnViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new BookGridColumn4VH(context, parent, 1);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		bindColumnViewHolder((BookGridColumn4VH) holder, position);
	}

	public void bindColumnViewHolder(@NonNull BookGridColumn4VH holder, int position) {
		// The holder gets the entire FullRec; the position is unused.
		holder.bind(fullRec);
	}

	@Override
	public int getItemCount() {
		return 1;
	}
}
