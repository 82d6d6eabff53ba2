/*
 * Shows a ranked list of recommendations for one rec_id. newIntent packs the id and title into the
 * launching Intent; initData reads them, attaches BookListAdapter and calls loadRecommends.
 * loadRecommends posts the id to the recommend_list endpoint and appends the parsed entries to the
 * shared recommends list, which the adapter and the holders both read. An empty list is shown as a
 * single placeholder row. Each row is either a book, with author, status, category and an
 * add-to-shelf button backed by ShelfBookManager, or a plain recommendation showing only cover,
 * title and description; a failed response shows the retry view, and onRetry clears the list and
 * loads again.
 */
package com.pelsatra.reader.bookstore;

import io.reactivex.disposables.Disposable;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.library.radiusview.RadiusTextView;
import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.bookshelf.BookshelfCallback;
import com.pelsatra.reader.bookshelf.store.ShelfBookManager;
import com.pelsatra.reader.bookshelf.store.ShelfBookRepository;
import com.pelsatra.reader.common.ApiParser;
import com.pelsatra.reader.common.BaseRecyclerActivity;
import com.pelsatra.reader.common.NoneResultVH;
import com.pelsatra.reader.common.rx.BaseObserver;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.ImageLoader;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 榜单
 *
 */

public class BookListActivity extends BaseRecyclerActivity {

    /**
     * Recommendation list id from the launching Intent; 0 when the extra is absent.
     */
    private int recId;
    /**
     * Shared by the adapter and the holders; addRecommends only appends, so a reload must clear it
     * first.
     */
    private List<Recommend> recommends = new ArrayList<>();
    private BookListAdapter adapter;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen, and
     * FLAG_ACTIVITY_CLEAR_TOP reuses an instance already in the task by finishing the activities
     * above it.
     */
    public static Intent newIntent(Context context, int recId, String title) {
        Intent intent = new Intent(context, BookListActivity.class);
        intent.putExtra("rec_id", recId);
        intent.putExtra("title", title);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void initView() {
        setLoading(true, false);
        // Pull-to-refresh and load-more are off because the whole list arrives in one request.
        mRefreshLayout.setEnableRefresh(false).setEnableLoadMore(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(appContext));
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
        recId = intent.getIntExtra("rec_id", 0);
        mTitleBar.setMiddleText(intent.getStringExtra("title"));
        // The adapter is attached before the request, so the empty-list placeholder row is what
        // gets bound until data arrives.
        mRecyclerView.setAdapter(adapter = new BookListAdapter());
        loadRecommends();
    }

    @Override
    public void onRetry() {
        setLoading(true, false);
        setErrorVisible(false, false);
        // Cleared before reloading because addRecommends appends; otherwise a retry would add rows
        // on top of any already held.
        recommends.clear();
        adapter.notifyDataSetChanged();
        loadRecommends();
    }

    private void loadRecommends() {
        JSONObject params = JsonUtils.newJsonObject();
        JsonUtils.putValue(params, "rec_id", recId);
        // The JSON params are base64-encoded and passed to buildRequestParams with the same path;
        // the response reaches onNext as a String.
        ApiClient.getRequest("/index/recommend/recommend_list", ApiClient.buildRequestParams("/index/recommend/recommend_list", ApiClient.base64Json(params)))
                .subscribe(new BaseObserver() {
                    @Override
                    public void onNext(Object t) {
                        handleResponse((String) t);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Handed to addDisposable so this request is tracked with the activity's
                        // other subscriptions.
                        addDisposable(d);
                    }

                    // Rows are added only when ServerNo is "SN000" and ResultData.status is 1, and
                    // only that case returns early. A status other than 1 toasts the server's msg,
                    // and any other ServerNo goes to handleErrorCode. Both then fall through to
                    // onError to show the retry view. Example: {ServerNo:"SN000",
                    // ResultData:{status:0, msg:"x"}} toasts "x" and then shows the error view.
                    public void handleResponse(String response) {
                        JSONObject object = JsonUtils.parseObject(response);
                        String serverNo = JsonUtils.optString(object, "ServerNo");
                        if ("SN000".equals(serverNo)) {
                            JSONObject resultData = JsonUtils.optJSONObject(object, "ResultData");
                            if (JsonUtils.optInt(resultData, "status") == 1) {
                                JSONArray recList = JsonUtils.optJSONArray(resultData, "rec_list");
                                addRecommends(recList);
                                return;
                            } else {
                                ToastUtil.showIconToast(2, JsonUtils.optString(resultData, "msg"));
                            }
                        } else {
                            ApiClient.handleErrorCode(serverNo);
                        }
                        onError(new Throwable());

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reached both for request failures and directly from handleResponse;
                        // shows the error view with retry and ends loading.
                        setErrorVisible(true, true);
                        setLoading(false, true);
                    }
                });
    }

    private void addRecommends(JSONArray list) {
        // A null array adds nothing but still refreshes and ends loading. Entries that parse to
        // null are skipped, so there can be fewer rows than array elements.
        for (int i = 0; list != null && i < list.length(); i++) {
            Recommend recommend = ApiParser.parseRecommend(JsonUtils.optArrayObject(list, i));
            if(recommend != null) {
                recommends.add(recommend);
            }
        }
        adapter.notifyDataSetChanged();
        setLoading(false, true);
    }

    /**
     * Shows one row per recommendation, or a single placeholder row of view type 1 while the list
     * is empty.
     */
    class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // Example: with 0 items, getItemCount returns 1 and this returns 1, so
            // onCreateViewHolder builds a NoneResultVH.
            return recommends.isEmpty() ? 1 : super.getItemViewType(position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return viewType == 1 ? new NoneResultVH(appContext, parent) : new VH(appContext, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The instanceof check keeps the placeholder row from indexing the empty list.
            if (holder instanceof VH) ((VH) holder).bind(position, recommends.get(position));
        }

        @Override
        public int getItemCount() {
            return recommends.isEmpty() ? 1 : recommends.size();
        }
    }

    /**
     * Holds one item_book_linear row. Holders are recycled, so bind sets the visibility of each
     * optional view on every call.
     */
    class VH extends RecyclerView.ViewHolder {

        @BindView(R.id.cover)
        ImageView mCover;
        @BindView(R.id.title)
        TextView mTitle;
        @BindView(R.id.words)
        RadiusTextView mWord;
        @BindView(R.id.desc)
        TextView mDesc;
        @BindView(R.id.order)
        TextView mOrder;
        @BindView(R.id.author)
        TextView mAuthor;
        @BindView(R.id.sort)
        RadiusTextView mSort;
        @BindView(R.id.shelf)
        RadiusTextView mShelf;

        VH(Context context, ViewGroup viewGroup) {
            this(LayoutInflater.from(context).inflate(R.layout.item_book_linear, viewGroup, false));
        }

        VH(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Positions 0, 1 and 2 get a badge reading 1, 2 or 3 with its own background, and later
         * rows hide it. Example: position 1 shows "2" on search_sort_2.
         */
        void bind(int position, final Recommend recommend) {
            if (position == 0) {
                mOrder.setText(String.valueOf(1));
                mOrder.setBackgroundResource(R.drawable.search_sort_1);
                mOrder.setVisibility(View.VISIBLE);
            } else if (position == 1) {
                mOrder.setText(String.valueOf(2));
                mOrder.setBackgroundResource(R.drawable.search_sort_2);
                mOrder.setVisibility(View.VISIBLE);
            } else if (position == 2) {
                mOrder.setText(String.valueOf(3));
                mOrder.setBackgroundResource(R.drawable.search_sort_3);
                mOrder.setVisibility(View.VISIBLE);
            } else {
                mOrder.setVisibility(View.GONE);
            }

            // Type 1 rows take their fields from the nested book; any other type uses the
            // recommendation's own cover, title and desc.
            if (recommend.type == 1) {
                ImageLoader.loadImageWithPlaceholder(BookListActivity.this, recommend.book.cover, R.drawable.default_cover, mCover);
                mTitle.setText(recommend.book.title);
                mDesc.setText(recommend.book.desc);
                mAuthor.setText(recommend.book.author);
                // isfinish 1 picks the finished label; any other value picks the ongoing label.
                mWord.setText(recommend.book.isfinish == 1 ? "已完结" : "连载中");
                mSort.setText(recommend.book.sort);

                // The button's visibility is set when the asynchronous lookup answers: hidden if
                // the book is already on the shelf, shown otherwise.
                ShelfBookManager.isOnShelfAsync(recommend.book.id, new BookshelfCallback() {
                    @Override
                    public void onResult(boolean isOnShelf) {
                        mShelf.setVisibility(isOnShelf ? View.GONE : View.VISIBLE);
                    }
                });
                mShelf.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If a shelved copy exists, its lastId, lastOrder and lastPos are copied
                        // onto the book before adding, so adding does not reset reading progress.
                        // lastDate is always stamped with the current time in seconds.
                        final Book book = ShelfBookRepository.getBook(recommend.book.id);
                        recommend.book.lastId = book != null ? book.lastId : recommend.book.lastId;
                        recommend.book.lastOrder = book != null ? book.lastOrder : recommend.book.lastOrder;
                        recommend.book.lastPos = book != null ? book.lastPos : recommend.book.lastPos;
                        recommend.book.lastDate = DateUtil.currentTimeSeconds();
                        ShelfBookManager.addBookAsync(recommend.book, new BookshelfCallback() {
                            @Override
                            public void onResult(boolean isOnShelf) {
                                // Hides the button once the add reports that the book is on the
                                // shelf.
                                mShelf.setVisibility(isOnShelf ? View.GONE : View.VISIBLE);
                            }
                        });
                    }
                });

                mAuthor.setVisibility(View.VISIBLE);
                mWord.setVisibility(View.VISIBLE);
                // The category tag appears only when the book has a non-empty sort.
                mSort.setVisibility(TextUtils.isEmpty(recommend.book.sort) ? View.GONE : View.VISIBLE);
            } else {
                ImageLoader.loadImageWithPlaceholder(BookListActivity.this, recommend.cover, R.drawable.default_cover, mCover);
                mTitle.setText(recommend.title);
                mDesc.setText(recommend.desc);
                mShelf.setVisibility(View.GONE);
                // INVISIBLE rather than GONE hides the author but keeps its space in the row
                // layout.
                mAuthor.setVisibility(View.INVISIBLE);
                mWord.setVisibility(View.GONE);
                mSort.setVisibility(View.GONE);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row of either type is handled by Recommend.onClick with the
                    // application context.
                    Recommend.onClick(appContext, recommend);
                }
            });
        }
    }
}
