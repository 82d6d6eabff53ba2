/*
 * Lists the entries of one recommendation block, picked by the rec_id from the launch intent, in a
 * plain vertical RecyclerView with refresh and load-more turned off. initData reads the extras,
 * sets the title, attaches RecommendAdapter and calls requestRecommendList; a successful response
 * parses rec_list into the shared recommends list that the adapter reads, and onRetry empties that
 * list before asking again. An empty list is shown as a single NoneResultVH row. VH binds each
 * row, and for book entries (type 1) it checks and changes bookshelf membership asynchronously.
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
import com.pelsatra.reader.common.rx.BaseObserver;
import com.pelsatra.reader.common.BaseRecyclerActivity;
import com.pelsatra.reader.common.NoneResultVH;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.ImageLoader;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreOfRecommendActivity extends BaseRecyclerActivity{
    /**
     * Read by RecommendAdapter and filled only by addRecommends; it is emptied only in onRetry.
     */
    private List<Recommend> recommends = new ArrayList<>();
    private int recId;
    private RecommendAdapter adapter;

    public static Intent createIntent(Context context, int recId, String title) {
        // NEW_TASK lets a non-Activity context start this screen; CLEAR_TOP finishes any
        // activities above an existing instance instead of stacking a new one.
        Intent intent = new Intent(context, MoreOfRecommendActivity.class);
        intent.putExtra("rec_id", recId);
        intent.putExtra("title", title);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void initView() {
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
        // A missing extra gives rec_id 0, which is sent to the server unchanged.
        recId = intent.getIntExtra("rec_id", 0);
        String mTitle = intent.getStringExtra("title");
        mTitleBar.setMiddleText(mTitle);

        mRecyclerView.setAdapter(adapter = new RecommendAdapter());
        requestRecommendList();
    }

    @Override
    public void onRetry() {
        setErrorVisible(false, false);
        setLoading(true, false);
        // Emptying the list and notifying makes the adapter show the placeholder row while the
        // request runs.
        recommends.clear();
        adapter.notifyDataSetChanged();
        requestRecommendList();
    }

    private void requestRecommendList() {
        JSONObject jsonObject = JsonUtils.newJsonObject();
        JsonUtils.putValue(jsonObject, "rec_id", recId);

        String interfaceName = "/index/recommend/recommend_list";
        Map<String, String> params = ApiClient.buildRequestParams(interfaceName, ApiClient.base64Json(jsonObject));
        ApiClient.getRequest(interfaceName, params)
                .subscribe(new BaseObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(Object o) {
                        String response = (String) o;
                        handleResponse(response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        setErrorVisible(true, false);
                        setLoading(false, true);
                    }

                    public void handleResponse(String response) {
                        JSONObject jsonObject = JsonUtils.parseObject(response);
                        String serverNo = JsonUtils.optString(jsonObject, "ServerNo");

                        if ("SN000".equals(serverNo)) {
                            JSONObject resultData = JsonUtils.optJSONObject(jsonObject, "ResultData");
                            int status = JsonUtils.optInt(resultData, "status");

                            if (status == 1) {
                                JSONArray array = JsonUtils.optJSONArray(resultData, "rec_list");
                                addRecommends(array);
                                return;
                            } else {
                                ToastUtil.showIconToast(2, JsonUtils.optString(resultData, "msg"));
                            }
                        } else {
                            ApiClient.handleErrorCode(serverNo);
                        }

                        onError(new Throwable());
                    }
                });
    }

    private void addRecommends(JSONArray array) {
        // Entries that parseRecommend returns as null are skipped; a missing array adds nothing
        // but still ends the loading state, so the placeholder row appears.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = JsonUtils.optArrayObject(array, i);
            Recommend recommend = ApiParser.parseRecommend(object);
            if (recommend != null) {
                recommends.add(recommend);
            }
        }

        adapter.notifyDataSetChanged();
        setLoading(false, true);
    }

    class RecommendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
            if (type == 1) {
                return new NoneResultVH(appContext, viewGroup);
            }

            return new VH(appContext, viewGroup);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            // The placeholder row is skipped here, so recommends.get is never called on an empty
            // list.
            if (viewHolder instanceof VH) {
                ((VH) viewHolder).bind(recommends.get(position));
            }
        }

        @Override
        public int getItemCount() {
            // An empty list still yields one row, so the placeholder is visible.
            return recommends.isEmpty() ? 1 : recommends.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 selects NoneResultVH in onCreateViewHolder; the superclass returns 0, so
            // every row of a non-empty list is a VH.
            return recommends.isEmpty() ? 1 : super.getItemViewType(position);
        }
    }

    class VH extends RecyclerView.ViewHolder {
        @BindView(R.id.cover)
        ImageView mCover;
        @BindView(R.id.title)
        TextView mTitle;
        @BindView(R.id.desc)
        TextView mDesc;
        @BindView(R.id.order)
        TextView mOrder;
        @BindView(R.id.words)
        RadiusTextView mWord;
        @BindView(R.id.sort)
        RadiusTextView mSort;
        @BindView(R.id.author)
        TextView mAuthor;
        @BindView(R.id.shelf)
        RadiusTextView mShelf;

        VH(Context context, ViewGroup viewGroup) {
            this(LayoutInflater.from(context).inflate(R.layout.item_book_linear, viewGroup, false));
        }

        VH(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // The order label is hidden once, in the constructor, because no row in this list sets
            // it.
            mOrder.setVisibility(View.GONE);
        }

        void bind(final Recommend recommend) {
            // Type 1 rows show the nested book's fields; other rows show the entry's own cover,
            // title and description. Each branch sets the visibility of the shelf button, author,
            // word and sort views, so a recycled holder does not keep the other branch's layout.
            if (recommend.type == 1) {
                ImageLoader.loadImageWithPlaceholder(MoreOfRecommendActivity.this, recommend.book.cover, R.drawable.default_cover, mCover);
                mTitle.setText(recommend.book.title);
                mDesc.setText(recommend.book.desc);
                mAuthor.setText(recommend.book.author);
                mWord.setText(recommend.book.isfinish == 1 ? "已完结" : "连载中");
                mSort.setText(recommend.book.sort);
                // The add-to-shelf button is shown only when the lookup reports the book is not on
                // the shelf.
                ShelfBookManager.isOnShelfAsync(recommend.book.id, new BookshelfCallback() {
                    @Override
                    public void onResult(boolean onShelf) {
                        mShelf.setVisibility(onShelf ? View.GONE : View.VISIBLE);
                    }
                });
                mShelf.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Before adding, the reading position (lastId, lastOrder, lastPos) is
                        // copied from any stored copy of the book so it survives, and lastDate is
                        // set to now; the button hides once the add reports the book is on the
                        // shelf.
                        Book book = ShelfBookRepository.getBook(recommend.book.id);
                        recommend.book.lastId = book != null ? book.lastId : recommend.book.lastId;
                        recommend.book.lastOrder = book != null ? book.lastOrder : recommend.book.lastOrder;
                        recommend.book.lastPos = book != null ? book.lastPos : recommend.book.lastPos;
                        recommend.book.lastDate = DateUtil.currentTimeSeconds();
                        ShelfBookManager.addBookAsync(recommend.book, new BookshelfCallback() {
                             @Override
                            public void onResult(boolean onShelf) {
                                 mShelf.setVisibility(onShelf ? View.GONE : View.VISIBLE);
                            }
                        });
                    }
                });
                mAuthor.setVisibility(View.VISIBLE);
                mWord.setVisibility(View.VISIBLE);
                mSort.setVisibility(TextUtils.isEmpty(recommend.book.sort) ? View.GONE : View.VISIBLE);
            } else {
                ImageLoader.loadImageWithPlaceholder(MoreOfRecommendActivity.this, recommend.cover, R.drawable.default_cover, mCover);
                mTitle.setText(recommend.title);
                mDesc.setText(recommend.desc);
                mShelf.setVisibility(View.GONE);
                mAuthor.setVisibility(View.INVISIBLE);
                mWord.setVisibility(View.GONE);
                mSort.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking anywhere on the row hands the entry to Recommend.onClick, for book
                    // and non-book rows alike.
                    Recommend.onClick(appContext, recommend);
                }
            });
        }
    }
}
