/*
 * A single-item vlayout section that inflates the banner layout and hands the whole FullRec to the
 * holder's bannerView. getItemCount is always 1, so the banner takes one row however many entries
 * FullRec holds, and the position is never used when binding.
 */
package com.pelsatra.reader.bookstore.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.layout.SingleLayoutHelper;
import com.alibaba.android.vlayout.LayoutHelper;
import com.pelsatra.reader.R;
import com.pelsatra.reader.bookstore.adapter.vh.BannerVH;
import com.pelsatra.reader.entity.FullRec;

public class BannerAdapter extends DelegateAdapter.Adapter {
	/**
	 * Used only to obtain a LayoutInflater.
	 */
	private Context context;
	private FullRec fullRec;

	public BannerAdapter(Context context, FullRec fullRec) {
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
		return createBannerViewHolder(parent, viewType);
	}

	@NonNull
	public BannerVH createBannerViewHolder(@NonNull ViewGroup parent, int viewType) {
		BannerVH vh = new BannerVH(LayoutInflater.from(context).inflate(
				R.layout.layout_book_store_rec_banner, parent, false));
		return vh;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		bindBannerViewHolder((BannerVH)holder, position);
	}

	public void bindBannerViewHolder(@NonNull BannerVH holder, int position) {
		// setData runs on every bind, so a rebound holder always gets this adapter's fullRec.
		holder.bannerView.setData(fullRec);
	}

	@Override
	public int getItemCount() {
		return 1;
	}
}
