/*
 * Shows the user's reading history as a paged list fetched from the server, and lets the user
 * clear that history. initView and initData set up the title bar, the list and the load-more
 * listener, then request page 1. Each later page comes from the load-more callback, which advances
 * page before calling loadHistory. loadHistory turns a server page into Book objects and hands
 * them to appendBooks, which grows the shared books list, settles the refresh footer and copies
 * the page into the record database. clearHistory deletes the history on the server first and,
 * only if that succeeds, clears the local shelf store, then empties the list.
 */
package com.pelsatra.reader.bookshelf;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.pelsatra.reader.bookshelf.adapter.ReadHistoryAdapter;
import com.pelsatra.reader.bookshelf.store.ShelfBookRepository;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.BaseRecyclerActivity;
import com.pelsatra.reader.common.rx.BaseObserver;
import com.pelsatra.reader.common.view.ConfirmDialog;
import com.pelsatra.reader.database.DatabaseManager;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.util.DensityUtil;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReadHistoryActivity extends BaseRecyclerActivity {
    /**
     * Sent as the request's page size and also used by calcPageCount, so both must match how the
     * server splits pages.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Handed to the adapter when it is built and afterwards only changed in place, by addAll in
     * appendBooks and clear in clearHistory.
     */
    private List<Book> books = new ArrayList<>();
    private ReadHistoryAdapter adapter;
    /**
     * page is the page being requested, starting at 1. totalPage is set only from the first page's
     * response. pageBackup holds the page from before a load-more, so a failed request can roll
     * page back.
     */
    private int page = 1, totalPage, pageBackup = page;

    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, ReadHistoryActivity.class);
        // NEW_TASK allows starting from a non-activity context; CLEAR_TOP reuses an instance
        // already in the task by clearing the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void initView() {
        // Puts the screen into its loading state until the first page arrives or fails.
        setLoading(true, false);
        mTitleBar.getMiddleTextView().setTypeface(mTypeface);

        mRecyclerView.setPadding(0, 0, 0, DensityUtil.dpToPx(15f));

        // Pull-to-refresh is off, so the layout serves only as the load-more footer. appendBooks
        // and onError check its Loading state to tell a load-more from the first load.
        mRefreshLayout.setEnableRefresh(false);
        mRefreshLayout.setOnLoadMoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Saves the current page before advancing: page 2 becomes 3, and a failed request
                // puts it back to 2.
                pageBackup = page;
                page++;
                loadHistory();
            }
        });

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
    }

    @Override
    public void initData() {
        mTitleBar.setMiddleText("\u9605\u8bfb\u8bb0\u5f55");
        mTitleBar.setRightText("\u6e05\u7a7a");
        mTitleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only the right-hand text acts as the clear button, so the right image stays hidden.
        mTitleBar.getRightImageView().setVisibility(View.GONE);
        mTitleBar.setRightTextViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // History is cleared only after the user confirms in this dialog.
                ConfirmDialog.show(ReadHistoryActivity.this, "\u786e\u8ba4\u6e05\u7a7a\u9605\u8bfb\u8bb0\u5f55\uff1f",
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearHistory();
                    }
                });
            }
        });
        // The adapter is bound to the shared list before the first request, so appended pages have
        // somewhere to show.
        mRecyclerView.setAdapter(adapter = new ReadHistoryAdapter(mContext, books));

        loadHistory();
    }

    @Override
    public void onRetry() {
        setLoading(true, false);
        setErrorVisible(false, false);
        loadHistory();
    }

    /**
     * Shows the right-hand clear action only while the list has items. When the list is empty it
     * hides the right side and forces the right image off again.
     */
    private void updateTitleBar(boolean hasData) {
        if (hasData) {
            mTitleBar.hideRight(false);
        } else {
            mTitleBar.hideRight(true);
            mTitleBar.getRightImageView().setVisibility(View.GONE);
        }
    }

    /**
     * load history
     */
    private void loadHistory() {
        // The request body carries the page number and PAGE_SIZE and is base64-encoded before the
        // params are built.
        JSONObject json = JsonUtils.newJsonObject();

        JsonUtils.putValue(json, "page", page);
        JsonUtils.putValue(json, "size", PAGE_SIZE);

        Map<String, String> params = ApiClient.buildRequestParams(
                "/index/user/user_history", ApiClient.base64Json(json));
        // The request runs on the io scheduler and its results arrive on the main thread, because
        // onNext and onError update views.
        ApiClient.getAppApi().request("/index/user/user_history", params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject resultObject = JsonUtils.parseObject(s);
                        String sn = JsonUtils.optString(resultObject,
                                "ServerNo");
                        // Only ServerNo SN000 counts as success. Any other code goes to
                        // handleErrorCode and then to this observer's own onError, which rolls the
                        // page back.
                        if ("SN000".equals(sn)) {
                            JSONObject objectData = JsonUtils.optJSONObject(resultObject,
                                    "ResultData");

                            int total = JsonUtils.optInt(objectData, "nums");
                            // The total is read only on page 1, so totalPage stays fixed while
                            // paging; nums 45 gives 3 pages.
                            if (page == 1)
                                totalPage = calcPageCount(total);

                            JSONArray bookArray = JsonUtils.optJSONArray(
                                    objectData, "booklist");
                            List<Book> receiptBooks = new ArrayList<>();
                            // A missing booklist or null entries just yield fewer books, possibly
                            // none. appendBooks still runs, so the footer and loading state are
                            // settled.
                            for (int index = 0; bookArray != null && index < bookArray.length(); index++) {
                                JSONObject object = JsonUtils.optArrayObject(bookArray, index);
                                if (object != null) {
                                    Book book = new Book();
                                    book.id = JsonUtils.optInt(object, "wid");
                                    book.title = JsonUtils.optString(object, "title");
                                    book.cover = JsonUtils.optString(object, "h_url");
                                    book.author = JsonUtils.optString(object, "author");
                                    book.desc = JsonUtils.optString(object, "description");
                                    book.sort = JsonUtils.optString(object, "sort");
                                    book.wordCount = JsonUtils.optInt(object, "word_total");
                                    book.counts = JsonUtils.optInt(object, "counts");
                                    book.lastId = JsonUtils.optInt(object, "cid");
                                    // The server order becomes a zero-based index clamped at 0:
                                    // order 5 gives 4, and order 0 gives -1, which is raised to 0.
                                    book.lastOrder = JsonUtils.optInt(object, "order") - 1;
                                    book.lastOrder = Math.max(0, book.lastOrder);
                                    book.lastDate = JsonUtils.optInt(object, "readtime");
                                    // History books get source code 10; the shelf sync code uses 3
                                    // and 4.
                                    book.from = 10;
                                    receiptBooks.add(book);
                                }
                            }

                            appendBooks(receiptBooks);
                        } else {
                            ApiClient.handleErrorCode(sn);
                            onError(new Throwable());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On the first load page and pageBackup are both 1, so this restore
                        // changes nothing there.
                        page = pageBackup;
                        // A failed load-more only closes the footer and keeps the items already
                        // loaded. A failed first load switches to the error view, from which
                        // onRetry starts again.
                        if (mRefreshLayout.getState() == RefreshState.Loading) {
                            mRefreshLayout.finishLoadMore();
                        } else {
                            setLoading(false, true);
                            setErrorVisible(true, true);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private int calcPageCount(int count) {
        // Rounds up to whole pages with a minimum of one: 45 items give 3, 40 give 2, and 0 gives
        // 1, so an empty history is at once the last page.
        return Math.max(1, count % PAGE_SIZE == 0 ? count / PAGE_SIZE : count / PAGE_SIZE + 1);
    }

    private void appendBooks(final List<Book> list) {
        books.addAll(list);

        // Loading means a load-more is open, so the footer is closed, and marked as having no more
        // data once page reaches totalPage. Otherwise this is the first page, so the loading view
        // ends and the no-more flag is set directly. With totalPage 3, reaching page 3 ends
        // paging.
        if (mRefreshLayout.getState() == RefreshState.Loading) {
            if (page >= totalPage)
                mRefreshLayout.finishLoadMoreWithNoMoreData();
            else
                mRefreshLayout.finishLoadMore();
        } else {
            setLoading(false, true);
            mRefreshLayout.setNoMoreData(page >= totalPage);
        }

        // The refresh is skipped while RecyclerView is computing a layout, where change
        // notifications are not allowed.
        if (adapter != null && !mRecyclerView.isComputingLayout())
            adapter.notifyDataSetChanged();

        // Runs after the list has grown, so the clear action appears as soon as any item exists.
        updateTitleBar(!books.isEmpty());

        /* write to database */
        Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(ObservableEmitter<Void> emitter) throws Exception {
                DatabaseManager.getRecordDatabase().saveBooks(list);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(new BaseObserver<Void>());
    }

    private void clearHistory() {
        // Receives the first value of the chained clears on the main thread. true means the server
        // and local clears both ran; false means the server did not confirm.
        Consumer<Boolean> mOnSuccessConsumer = new Consumer<Boolean>() {
            @Override
            public void accept(Boolean status) throws Exception {
                // A finishing activity gets no dialog or view updates.
                if (isFinishing()) return;

                dismissLoadingDialog();
                if (status) {
                    books.clear();

                    if (adapter != null && !mRecyclerView.isComputingLayout())
                        adapter.notifyDataSetChanged();

                    updateTitleBar(!books.isEmpty());

                    ToastUtil.showIconToast(1, "\u6e05\u7406\u5b8c\u6210\uff01");

                    // Posts a Message with a fixed what code on EventBus after the list is
                    // emptied.
                    Message message = Message.obtain();
                    message.what = 2147483639;
                    EventBus.getDefault().post(message);
                } else {
                    dismissLoadingDialog();
                    ToastUtil.showIconToast(3, "\u7f51\u7edc\u7f62\u5de5\u5566\uff01");
                }
            }
        };

        // Handles request or parsing errors from either clear; the list is left unchanged.
        Consumer<Throwable> mOnErrorConsumer = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                if (isFinishing()) return;

                dismissLoadingDialog();
                ToastUtil.showIconToast(3, "\u7f51\u7edc\u51fa\u9519\u5566\uff01");
            }
        };

        // Clears the local shelf store on an io thread and emits true. It never completes, which
        // works because only its first value is taken.
        Observable<Boolean> clearLocalCloudObservable
                = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                ShelfBookRepository.clear();
                emitter.onNext(true);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

        Map<String, String> params = ApiClient.buildRequestParams(
                "/index/user/delete_read_history", "");

        // Calls the server delete and maps the reply. SN000 with status 1 becomes an empty
        // Observable that completes; any other reply becomes a single false.
        Observable<Boolean> clearCloudObservable
                = ApiClient.getRequest("/index/user/delete_read_history", params)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<String, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> apply(String jsonStr) throws Exception {
                        JSONObject resultObject = JsonUtils.parseObject(jsonStr);
                        String sn = JsonUtils.optString(resultObject, "ServerNo");
                        if ("SN000".equals(sn)) {
                            JSONObject objectData = JsonUtils.optJSONObject(
                                    resultObject, "ResultData");
                            if (JsonUtils.optInt(objectData, "status") == 1)
                                return Observable.create(new ObservableOnSubscribe<Boolean>() {
                                    @Override
                                    public void subscribe(ObservableEmitter<Boolean> emitter)
                                            throws Exception {
                                        emitter.onComplete();
                                    }
                                });
                        } else {
                            ApiClient.handleErrorCode(sn);
                        }
                        return Observable.create(new ObservableOnSubscribe<Boolean>() {
                            @Override
                            public void subscribe(ObservableEmitter<Boolean> emitter)
                                    throws Exception {
                                emitter.onNext(false);
                            }
                        });
                    }
                }).observeOn(AndroidSchedulers.mainThread());

        // concat subscribes to the local clear only after the server part completes with no value,
        // and firstElement keeps the first value. On server success the server part completes
        // empty, the local clear runs and true arrives. On server failure false arrives first, so
        // the local clear never runs. The subscription's Disposable is passed to showLoadingDialog
        // together with its text.
        showLoadingDialog("\u5220\u9664\u4e2d...",
                Observable.concat(clearCloudObservable, clearLocalCloudObservable)
                .firstElement()
                .toObservable()
                .subscribe(mOnSuccessConsumer, mOnErrorConsumer));
    }
}
