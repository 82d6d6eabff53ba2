/*
 * Shows the chapter list of the book passed in the intent, lets the user flip its order, and opens
 * the reader at a tapped chapter. initData reads the book, attaches the adapter and starts a load;
 * a successful load refills the shared chapters list, and onCenterTap redraws it. A failed load
 * shows the error view, whose onRetry runs the same load again. syncCatalog compares the server's
 * update time with the cached record; when it differs, the cached directory is deleted and an
 * EventBus message is posted, which onBus answers by reloading the catalog. The subscription made
 * in initView is removed in onDestroy.
 */
package com.pelsatra.reader.bookdetail;

import io.reactivex.functions.Consumer;

import android.content.Context;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import android.content.Intent;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelsatra.reader.R;
import com.pelsatra.reader.catalog.CatalogLoader;
import com.pelsatra.reader.catalog.CatalogResult;
import com.pelsatra.reader.catalog.DirCache;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.BaseActivity;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.common.rx.ApiObserver;
import com.pelsatra.reader.database.BookReadRecord;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.read.ReadActivity;
import com.pelsatra.reader.read.page2.Chapter;
import com.pelsatra.reader.util.ToastUtil;
import com.pelsatra.reader.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class CatalogActivity extends BaseActivity {

    @BindView(R.id.catalogCount)
    TextView mCatalogCount;
    @BindView(R.id.catalogSort)
    TextView mCatalogSort;
    @BindView(R.id.RecyclerView)
    RecyclerView mRecyclerView;

    private Book book;
    /**
     * The adapter and view holders read this list directly, so it is only cleared and refilled in
     * place, never reassigned.
     */
    private List<Chapter> chapters = new ArrayList<>();
    /**
     * The Book cast picks the Parcelable overload of putExtra, and the class loader is set so the
     * Book can be rebuilt when the extra is read.
     */
    public static Intent createIntent(Context context, @NonNull Book book) {
        Intent intent = new Intent(context, CatalogActivity.class);
        // NEW_TASK lets a non-activity context start this screen. CLEAR_TOP removes activities
        // above an existing instance of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("book", (Parcelable) book);
        intent.setExtrasClassLoader(Book.class.getClassLoader());
        return intent;
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_catalog;
    }

    @Override
    public void initView() {
        setLoading(true, false);
        // This registration lets onBus receive sync messages. It stays active until onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);

        mTitleBar.getRightImageView().setVisibility(View.GONE);
        mTitleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // catalogSort casts the layout manager to LinearLayoutManager, so it must stay one.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(appContext));
    }

    @Override
    public void initData() {
        // With no book there is nothing to load, so the screen closes before any title or request
        // is set up.
        book = getIntent().getParcelableExtra("book");
        if (book == null) {
            finish();
            return;
        }
        mTitleBar.setMiddleText(book.title);
        // Each call builds a fresh adapter over the same chapters list, including calls made
        // through onNewIntent.
        adapter = new CatalogAdapter();
        mRecyclerView.setAdapter(adapter);
        onCatalogPending();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initData();
    }

    private CatalogAdapter adapter;

    private void onCatalogPending() {

        // The book id is sent as a string, and 0 and -1 are passed unchanged. The result is
        // delivered to the first consumer and errors to the second. The disposable goes to
        // addDisposable.
        addDisposable(CatalogLoader.loadCatalog("" + book.id, 0, -1, new Consumer<CatalogResult>() {
            @Override
            public void accept(CatalogResult result) throws Exception {
                if (result != null) {
                    if (result.isSuccess()) {
                        setLoading(false, true);
                        // Clearing before addAll swaps the contents without replacing the list the
                        // adapter holds.
                        chapters.clear();
                        chapters.addAll(result.getChapters());
                        onCenterTap();
                    } else {
                        showLoadError();
                        // A result that is not a success hands its message to ApiClient's
                        // error-code handling after the error view is shown.
                        ApiClient.handleErrorCode(result.getMessage());
                    }
                } else {
                    showLoadError();
                    ToastUtil.showCenteredToast("目录加载失败...");
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                showLoadError();
                ToastUtil.showCenteredToast("目录加载失败...");
            }
        }));
    }

    /** A failed load leaves the error view, whose retry loads again, in place of the loading view. */
    private void showLoadError() {
        setLoading(false, false);
        setErrorVisible(true, false);
    }

    private void onCenterTap() {
        // RecyclerView throws if it is notified while computing a layout, so the refresh is
        // skipped then. The count text is still updated.
        if(adapter != null && !mRecyclerView.isComputingLayout()){
            adapter.notifyDataSetChanged();
        }
        mCatalogCount.setText(String.valueOf(chapters.size()));
    }



    @OnClick(R.id.catalogSort)
    public void catalogSort() {
        RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
        if (manager == null) {
            return;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) manager;

        // Each tap inverts the current direction, so two taps return to normal order.
        linearLayoutManager.setReverseLayout(!linearLayoutManager.getReverseLayout());

        boolean isReverse = linearLayoutManager.getReverseLayout();

        // The label and the icon are both chosen from the same flag, so they stay in step.
        mCatalogSort.setText(isReverse ? "倒序" : "正序");
        mCatalogSort.setCompoundDrawablesWithIntrinsicBounds(isReverse ?
            R.drawable.list_close_icon_gray : R.drawable.list_open_icon_gray, 0, 0, 0);

        // For example, with 120 chapters a reversed list scrolls to position 119, the far end in
        // the new direction.
        mRecyclerView.scrollToPosition(isReverse ? chapters.size() - 1 : 0);
    }

    @Override
    public void onRetry() {
        setErrorVisible(false, false);
        setLoading(true, false);
        chapters.clear();
        onCenterTap();
        onCatalogPending();
    }

    static class CatalogViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.title)
        TextView title;

        /**
         * Holds the chapter last bound to this row.
         */
        Chapter chapter;

        CatalogViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        public void bindChapter(Chapter chapter) {
            this.chapter = chapter;
            title.setText(chapter.title);

            // This is a fixed opaque dark grey colour, so every row uses the same text colour.
            title.setTextColor(0xff222222);

        }
    }

    public class CatalogAdapter extends RecyclerView.Adapter<CatalogViewHolder> {

        @NonNull
        @Override
        public CatalogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CatalogViewHolder(LayoutInflater.from(appContext).inflate(R.layout.item_catalog, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final CatalogViewHolder holder, int position) {

            // The adapter position is used instead of the position argument, so the row reads the
            // chapter at its current place.
            holder.bindChapter(chapters.get(holder.getAdapterPosition()));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read again at click time, so a row that has moved since
                    // binding still opens the chapter it currently shows.
                    Chapter chapter = chapters.get(holder.getAdapterPosition());
                    // The book's reading position is set to the start of the chosen chapter. This
                    // screen then closes before the reader is started with that book.
                    book.lastId = chapter.id;
                    book.lastPos = 0;
                    finish();
                    startActivity(ReadActivity.createIntent(GlobalApp.getAppContext(), book));
                }
            });

        }

        @Override
        public int getItemCount() {
            return chapters.size();
        }
    }


    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * MAIN thread mode delivers this on the UI thread, even though syncCatalog posts from an io
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBus(Message msg) {
        switch (msg.what) {
            // posted by syncCatalog when a book's catalog has changed on the server
            case 2147483630:
                // A message that arrives before a book is loaded, or while the screen is closing,
                // is dropped.
                if (book == null || isFinishing()) {
                    return;
                }
                // arg1 carries the id of the book that changed, so messages for other books are
                // ignored.
                if (book.id == msg.arg1) {
                    addDisposable(CatalogLoader.loadCatalog("" + book.id, 0, -1, new Consumer<CatalogResult>() {
                        @Override
                        public void accept(CatalogResult result) throws Exception {
                            if (result != null) {
                                if (result.isSuccess()) {
                                    // A successful reload also hides any error view left by an
                                    // earlier failure. A failed reload only shows a toast and
                                    // keeps the current list.
                                    setLoading(false, true);
                                    setErrorVisible(false, false);
                                    chapters.clear();
                                    chapters.addAll(result.getChapters());
                                    onCenterTap();
                                } else {
                                    ApiClient.handleErrorCode(result.getMessage());
                                }
                            } else {
                                ToastUtil.showCenteredToast("目录加载失败...");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            ToastUtil.showCenteredToast("目录加载失败...");
                        }
                    }));
                }
                break;
        }
    }

    public void syncCatalog(final int bookId, String last_rec_id) {
        // The cached record decides whether a check is due, and it later receives the new update
        // time.
        final BookReadRecord record = GlobalApp.getInstance().getDataManager().getCacheBook("" + bookId);
        // a known book is checked against the server at most every ten minutes
        if (record != null && record.getLast_sync_time() + 600000L > System.currentTimeMillis()) {
            return;
        }

        // The request body holds the book id and the last record id. It is base64-encoded into the
        // request parameters for the update path.
        JSONObject requestJson = JsonUtils.newJsonObject();
        JsonUtils.putValue(requestJson, "wid", bookId);
        JsonUtils.putValue(requestJson, "rec_id", last_rec_id);
        String path = "/index/work/app_update_work";
        Map<String, String> map = ApiClient.buildRequestParams(path, ApiClient.base64Json(requestJson));
        // Without observeOn, onNext runs on the io thread; the UI is reached only through the
        // EventBus post.
        ApiClient.getAppApi().getRequest(path, map)
            .subscribeOn(Schedulers.io())
            .subscribe(new ApiObserver<String>() {

                @Override
                public void onSubscribe(Disposable d) {
                    addDisposable(d);
                }

                @Override
                public void onNext(String result) {
                    JSONObject jsonObject = JsonUtils.parseObject(result);
                    // Only a response whose ServerNo matches this code and whose status is 1 is
                    // processed. Anything else is ignored without feedback.
                    if ("SN000".equals(JsonUtils.optString(jsonObject, "ServerNo"))) {
                        JSONObject resultData = JsonUtils.optJSONObject(jsonObject, "ResultData");

                        if (JsonUtils.optInt(resultData, "status") == 1) {
                            int updateTime = JsonUtils.optInt(resultData, "update_time");
                            boolean infoChanged = false;
                            BookReadRecord ret = record;
                            // A book with no record gets a new one holding the server time.
                            // infoChanged stays false, so a first sync never triggers a reload.
                            if (null == record) {
                                ret = BookReadRecord.create("" + bookId, updateTime, -1);
                            } else {
                                // For example, a stored time of 100 and a server time of 120 mark
                                // the book as changed. The record is then saved with 120 and the
                                // current sync time.
                                if (ret.getUpdate_time() != updateTime) {
                                    infoChanged = true;
                                }
                                ret.setUpdate_time(updateTime);
                                ret.setLast_sync_time(System.currentTimeMillis());
                            }
                            GlobalApp.getInstance().getDataManager().saveCacheBook(ret);
                            if (infoChanged) {
                                // The cached directory is deleted before the message is posted, so
                                // the reload in onBus does not read the stale copy.
                                DirCache.deleteBook(String.valueOf(bookId));
                                Message message = Message.obtain(null, 2147483630);
                                message.arg1 = bookId;
                                EventBus.getDefault().post(message);
                            }
                        }
                    }
                }
            });
    }
}
