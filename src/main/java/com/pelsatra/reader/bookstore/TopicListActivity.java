/*
 * Shows one recommendation list in a vertical RecyclerView, chosen by the rec_id and title that
 * newIntent puts into the intent's extras. initData reads those extras, installs the adapter and
 * starts loadRecommendList. That request's observer either parses the reply into the shared
 * recommends list and refreshes the adapter, or turns on the error view. onRetry empties the list
 * and loads again. While the list is empty the adapter shows a single placeholder row, so both an
 * empty reply and the time before the first reply show it.
 */
package com.pelsatra.reader.bookstore;

import io.reactivex.disposables.Disposable;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.ApiParser;
import com.pelsatra.reader.common.BaseRecyclerActivity;
import com.pelsatra.reader.common.NoneResultVH;
import com.pelsatra.reader.common.rx.BaseObserver;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.util.ImageLoader;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicListActivity extends BaseRecyclerActivity {

	private int recId;
	/**
	 * Filled only by appendRecommends and emptied only by onRetry; the adapter reads it directly,
	 * so every change must be followed by a notify call.
	 */
	private List<Recommend> recommends = new ArrayList<>();

	private TopicListAdapter adapter;

	public static Intent newIntent(Context context, int recId, String title) {
		Intent i = new Intent(context, TopicListActivity.class);
		// These keys must match the ones initData reads back.
		i.putExtra("rec_id", recId);
		i.putExtra("title", title);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	@Override
	public void initView() {
		// Pull-to-refresh and load-more are both off, so onRetry is the only way to reload.
		mRefreshLayout.setEnableRefresh(false).setEnableLoadMore(false);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		mTitleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mTitleBar.getRightImageView().setVisibility(View.GONE);
	}

	@Override
	public void initData() {
		Intent intent = getIntent();
		// Without the extra, recId is 0, and that value is still sent as the request's rec_id.
		recId = intent.getIntExtra("rec_id", 0);
		mTitleBar.setMiddleText(intent.getStringExtra("title"));
		// The adapter must exist before loadRecommendList runs, because appendRecommends and
		// onRetry notify it.
		mRecyclerView.setAdapter(adapter = new TopicListAdapter());
		loadRecommendList();
	}

	@Override
	public void onRetry() {
		setErrorVisible(false, false);
		setLoading(true, false);
		// Clearing and notifying before the new request drops the old rows, so the placeholder row
		// shows while the request runs.
		recommends.clear();
		adapter.notifyDataSetChanged();
		loadRecommendList();
	}

	private void loadRecommendList() {
		// The body {"rec_id": recId} is Base64-encoded as JSON and combined with the same path to
		// build the request parameters.
		JSONObject requestBody = JsonUtils.newJsonObject();
		JsonUtils.putValue(requestBody, "rec_id", recId);
		ApiClient.getRequest(
				"/index/recommend/recommend_list",
				ApiClient.buildRequestParams("/index/recommend/recommend_list", ApiClient.base64Json(requestBody)))
				.subscribe(new BaseObserver() {
					@Override
					public void onSubscribe(Disposable d) {
						addDisposable(d);
					}

					@Override
					public void onNext(Object o) {
						handleResponse((String) o);
					}

					public void handleResponse(String response) {
						JSONObject responseJson = JsonUtils.parseObject(response);
						String serverNo = JsonUtils.optString(responseJson, "ServerNo");
						// Only ServerNo "SN000" together with ResultData status 1 counts as
						// success and returns early. Every other path falls through to onError
						// below, so the error view shows even after the toast or the error-code
						// handler has run.
						if ("SN000".equals(serverNo)) {
							JSONObject resultData = JsonUtils.optJSONObject(responseJson, "ResultData");
							int status = JsonUtils.optInt(resultData, "status");
							if (status == 1) {
								JSONArray recList = JsonUtils.optJSONArray(resultData, "rec_list");
								appendRecommends(recList);
								return;
							} else {
								String msg = JsonUtils.optString(resultData, "msg");
								ToastUtil.showIconToast(2, msg);
							}
						} else {
							ApiClient.handleErrorCode(serverNo);
						}
						// The new Throwable only reuses onError's view switching; onError never
						// reads it.
						onError(new Throwable());
					}

					@Override
					public void onError(Throwable e) {
						setErrorVisible(true, false);
						setLoading(false, true);
					}
				});
	}

	private void appendRecommends(JSONArray array) {
		// A null array skips the loop but still notifies and ends loading, so the list stays empty
		// and the placeholder shows. Entries that parse to null are dropped.
		for (int i = 0; array != null && i < array.length(); i++) {
			Recommend recommend = ApiParser.parseRecommend(JsonUtils.optArrayObject(array, i));
			if (recommend != null) {
				recommends.add(recommend);
			}
		}
		adapter.notifyDataSetChanged();
		setLoading(false, true);
	}

	class TopicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// Type 1 comes from getItemViewType only while recommends is empty.
			if (viewType == 1) {
				return new NoneResultVH(mContext, parent);
			} else {
				return new VH(mContext, parent);
			}
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			// The placeholder holder takes no data, and binding it would index an empty list.
			if (holder instanceof VH) {
				((VH) holder).bind(recommends.get(position));
			}
		}

		@Override
		public int getItemCount() {
			// Example: 0 entries give 1 placeholder row; 3 entries give 3 rows and no placeholder.
			return recommends.isEmpty() ? 1 : recommends.size();
		}

		// View type 1 shows the empty-result placeholder
		@Override
		public int getItemViewType(int position) {
			return recommends.isEmpty() ? 1 : super.getItemViewType(position);
		}
	}

	class VH extends RecyclerView.ViewHolder {
		@BindView(R.id.cover)
		ImageView cover;
		@BindView(R.id.title)
		TextView title;
		@BindView(R.id.desc)
		TextView desc;

		VH(Context context, ViewGroup parent) {
			this(LayoutInflater.from(context).inflate(R.layout.item_topic, parent, false));
		}

		VH(@NonNull View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}

		void bind(final Recommend recommend) {
			// Each view is filled only when its binding is non-null.
			if (cover != null) {
				ImageLoader.loadImageWithPlaceholder(TopicListActivity.this, recommend.cover, R.drawable.default_banner, cover);
			}
			if (title != null) {
				title.setText(recommend.title);
			}
			if (desc != null) {
				desc.setText(recommend.desc);
			}
			// The listener is replaced on every bind, so a recycled holder opens the
			// recommendation it now shows.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Recommend.onClick(mContext, recommend);
				}
			});
		}
	}
}
