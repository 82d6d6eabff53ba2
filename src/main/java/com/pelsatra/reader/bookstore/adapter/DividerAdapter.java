/*
 * Adds a fixed spacer row between vlayout sections. The row is one full-width FrameLayout, 5 dp
 * tall with an opaque background colour, built in code with no layout file. It carries no data, so
 * binding does nothing and getItemCount is always 1.
 */
package com.pelsatra.reader.bookstore.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.layout.SingleLayoutHelper;
import com.alibaba.android.vlayout.LayoutHelper;
import com.pelsatra.reader.util.DensityUtil;

public class DividerAdapter extends DelegateAdapter.Adapter {
	/**
	 * Needed only to construct the FrameLayout.
	 */
	private Context context;

	public DividerAdapter(Context context) {
		this.context = context;
	}

	@Override
	public LayoutHelper onCreateLayoutHelper() {
		return new SingleLayoutHelper();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return createDividerViewHolder(parent, viewType);
	}

	@NonNull
	public DividerViewHolder createDividerViewHolder(@NonNull ViewGroup parent, int viewType) {
		FrameLayout layout = new FrameLayout(context);
		layout.setBackgroundColor(0xfff8f8f8);
		// The height is converted from 5 dp through DensityUtil, so the gap scales with screen
		// density instead of being a raw pixel count.
		layout.setLayoutParams(new RecyclerView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(5.0F)));
		return new DividerViewHolder(layout);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		bindDividerViewHolder((DividerViewHolder) holder, position);
	}

	public void bindDividerViewHolder(@NonNull DividerViewHolder holder, int position) {

	}

	@Override
	public int getItemCount() {
		return 1;
	}

	class DividerViewHolder extends RecyclerView.ViewHolder {

		DividerViewHolder(@NonNull View itemView) {
			super(itemView);
		}
	}
}
