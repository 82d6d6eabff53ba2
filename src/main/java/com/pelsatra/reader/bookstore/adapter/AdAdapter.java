/*
 * Places one AdView, created by the caller, as a single-item section of a vlayout DelegateAdapter.
 * Every holder this adapter creates wraps that same AdView, which gets full-width, wrap-content
 * layout params each time. The ad follows the holder's window attachment: attaching resumes it and
 * calls loadAndShow, and detaching pauses it. Binding and recycling add nothing beyond the base
 * class.
 */
package com.pelsatra.reader.bookstore.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.layout.SingleLayoutHelper;
import com.alibaba.android.vlayout.LayoutHelper;
import com.fenbetec.ad.AdView;

public class AdAdapter extends DelegateAdapter.Adapter {
	/**
	 * Shared with the caller. It may be null, which attachAd and detachAd check and
	 * createAdViewHolder does not.
	 */
	private AdView adView;

	public AdAdapter(AdView adView) {
		this.adView = adView;
	}

	@Override
	public LayoutHelper onCreateLayoutHelper() {
		return new SingleLayoutHelper();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return createAdViewHolder(parent, viewType);
	}

	@NonNull
	public AdViewHolder createAdViewHolder(@NonNull ViewGroup parent, int viewType) {
		adView.setLayoutParams(new RecyclerView.LayoutParams(
				RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
		return new AdViewHolder(adView);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// This cast and the ones in the lifecycle callbacks assume the holder came from
		// createAdViewHolder.
		bindAdViewHolder((AdViewHolder)holder, position);
	}

	public void bindAdViewHolder(@NonNull AdViewHolder holder, int position) {

	}

	@Override
	public int getItemCount() {
		return 1;
	}

	@Override
	public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
		attachAd((AdViewHolder) holder);
	}

	public void attachAd(@NonNull AdViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		if (adView != null) {
			// resume runs before loadAndShow on every attach, so each time the row comes back into
			// view the ad is loaded and shown again.
			adView.resume();
			adView.loadAndShow();
		}
	}

	@Override
	public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
		detachAd((AdViewHolder) holder);
	}

	public void detachAd(@NonNull AdViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
		recycleAd((AdViewHolder)holder);
	}

	public void recycleAd(@NonNull AdViewHolder holder) {
		super.onViewRecycled(holder);
	}

	class AdViewHolder extends RecyclerView.ViewHolder {

		AdViewHolder(@NonNull View itemView) {
			super(itemView);
		}
	}

}
