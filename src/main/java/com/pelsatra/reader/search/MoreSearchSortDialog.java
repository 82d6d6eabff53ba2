/*
 * Bottom-anchored dialog that lists ranked books from the sort-search endpoint, with
 * pull-to-refresh and paged load-more. show sizes the window, then renders the cached first page
 * from disk, or starts a refresh when the cache is empty or won't parse. The refresh and load-more
 * listeners set page and record previousPage before loadData runs. A successful response caches
 * page 1 and goes through renderResult, which parses the books and hands them to appendBooks to
 * finish the refresh or load state; an error restores previousPage. The adapter shows a single
 * empty-result row while no books are loaded.
 */
package com.pelsatra.reader.search;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.library.radiusview.RadiusTextView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.bookdetail.BookDetailActivity;
import com.pelsatra.reader.bookshelf.BookshelfCallback;
import com.pelsatra.reader.bookshelf.store.ShelfBookManager;
import com.pelsatra.reader.bookshelf.store.ShelfBookRepository;
import com.pelsatra.reader.common.ApiParser;
import com.pelsatra.reader.common.NoneResultVH;
import com.pelsatra.reader.common.PrefKeys;
import com.pelsatra.reader.common.rx.ApiObserver;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.FileHelper;
import com.pelsatra.reader.util.ImageLoader;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.ListUtil;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreSearchSortDialog extends AlertDialog implements PrefKeys {
    @BindView(R.id.RecyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.RefreshLayout)
    SmartRefreshLayout mRefreshLayout;
    @BindView(R.id.backTop)
    ImageView mBackTop;

    private View contentView;
    private SortAdapter2 adapter;
    /**
     * The 1-based page last requested; previousPage holds the value to restore if that request
     * fails.
     */
    private int page = 1;
    private int previousPage;
    private List<Book> books;
    /**
     * File path of the cached page-1 ResultData JSON. show reads it and loadData writes it.
     */
    private String cacheKey;
    /**
     * Number of 25-item pages, computed from the total only when a page-1 result is rendered.
     */
    private int pageCount;
    /**
     * Used both as the dialog window height and as the scroll offset at which the back-to-top
     * button appears.
     */
    private int backTopOffset;

    MoreSearchSortDialog(@NonNull Context context, int backTopOffset) {
        super(context, R.style.ShelfManageDialogStyle);
        this.backTopOffset = backTopOffset;
        // previousPage starts equal to page, so a failed first request restores page 1.
        this.previousPage = page;
        this.books = new ArrayList<>();
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_search_sort_dialog, null);
        // Fills the @BindView fields from the inflated content, so it must run before the refresh
        // layout, list and button are used below.
        ButterKnife.bind(this, contentView);
        cacheKey = CachePaths.getSearchSort120CachePath();
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A refresh always restarts at page 1; the old page is kept so onError can roll
                // back.
                previousPage = page;
                page = 1;
                loadData();
            }
        }).setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Load-more asks for the next page; previousPage lets a failed request undo the
                // increment.
                previousPage = page;
                page += 1;
                loadData();
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setAdapter(adapter = new SortAdapter2());
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The button shows only when scrolling has stopped at an offset of at least
                // backTopOffset; any other state, including active scrolling, hides it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mRecyclerView.computeVerticalScrollOffset() >= backTopOffset) {
                    mBackTop.setVisibility(View.VISIBLE);
                } else {
                    mBackTop.setVisibility(View.GONE);
                }
            }
        });
        mBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecyclerView.scrollToPosition(0);
                mBackTop.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        window.setContentView(contentView);
        // The window takes the full screen width and backTopOffset as its height, and sits at the
        // bottom of the screen.
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = DisplayUtils.getScreenWidth();
        params.height = backTopOffset;
        window.setAttributes(params);
        // The cache holds only page-1 ResultData. On a first show page is still 1, so renderResult
        // treats the cached data as page 1 and computes pageCount from it.
        String json = FileHelper.readText(cacheKey, "utf-8");
        if (TextUtils.isEmpty(json)) {
            mRefreshLayout.autoRefresh();
        } else {
            JSONObject result = JsonUtils.parseObject(json);
            if (result != null) {
                renderResult(result);
            } else {
                mRefreshLayout.autoRefresh();
            }
        }
    }

    private void loadData() {
        JSONObject requestParam = JsonUtils.newJsonObject();
        JsonUtils.putValue(requestParam, "page", page);
        // The page number travels in a JSON object that is base64-encoded into the request
        // parameters for the same path.
        ApiClient.getRequest("/index/recommend_v0120/sort_search", ApiClient.buildRequestParams("/index/recommend_v0120/sort_search", ApiClient.base64Json(requestParam)))
                .subscribe(new ApiObserver() {

                    @Override
                    public void onNext(Object o) {
                        handleResponse((String) o);
                    }

                    public void handleResponse(String responseText) {
                        JSONObject response = JsonUtils.parseObject(responseText);
                        String code = JsonUtils.optString(response, "ServerNo");
                        // Any ServerNo other than SN000 goes to the shared error-code handler and
                        // then to onError, which rolls back page and stops the running animation.
                        if ("SN000".equals(code)) {
                            JSONObject resultData = JsonUtils.optJSONObject(response, "ResultData");
                            // Only the first page is written to disk, so the next show can render
                            // it without a request.
                            if (page == 1 && resultData != null) {
                                FileHelper.writeBytes(cacheKey, resultData.toString().getBytes());
                            }
                            renderResult(resultData);
                        } else {
                            ApiClient.handleErrorCode(code);
                            onError(new Throwable());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        RefreshState state = mRefreshLayout.getState();
                        // Restoring the page number makes a retried load-more ask for the same
                        // page again.
                        page = previousPage;
                        // Finishes whichever indicator is running; in any other state nothing
                        // needs stopping.
                        if (state == RefreshState.Refreshing) {
                            mRefreshLayout.finishRefresh();
                        } else if (state == RefreshState.Loading) {
                            mRefreshLayout.finishLoadMore();
                        }
                    }
                });
    }

    private void renderResult(JSONObject response) {
        // total is read only from page-1 responses, so pageCount keeps the value from the latest
        // first page.
        if (page == 1) {
            computePageCount(JsonUtils.optInt(response, "total"));
        }
        JSONArray bookArray = JsonUtils.optJSONArray(response, "sort_list");
        List<Book> newBooks = new ArrayList<>();
        // A missing sort_list yields an empty list, and appendBooks still finishes the refresh or
        // load state.
        for (int i = 0; bookArray != null && i < bookArray.length(); i++) {
            JSONObject bookObject = JsonUtils.optArrayObject(bookArray, i);
            if (bookObject != null) {
                Book book = ApiParser.parseBook(bookObject);
                book.from = 1;
                book.recId = JsonUtils.optString(bookObject, "recn");
                // Entries whose parsed id isn't positive are dropped, so a page can add fewer
                // books than the server sent.
                if (book.id > 0) {
                    newBooks.add(book);
                }
            }
        }
        appendBooks(newBooks);
    }

    private void computePageCount(int totalCount) {
        // Ceiling of total / 25: a total of 50 gives 2, 51 gives 3, and 0 gives 0.
        pageCount = totalCount % 25 == 0 ? totalCount / 25 : totalCount / 25 + 1;
    }

    private void appendBooks(List<Book> books) {
        RefreshState state = mRefreshLayout.getState();
        if (state == RefreshState.Loading) {
            // During load-more, reaching or passing pageCount ends with no more data. For example,
            // with pageCount 3, loading page 3 stops further loads.
            if (page >= pageCount) {
                mRefreshLayout.finishLoadMoreWithNoMoreData();
            } else {
                mRefreshLayout.finishLoadMore();
            }
        } else if (state == RefreshState.Refreshing) {
            // A refresh replaces the list and sets the no-more-data flag from the new page count;
            // with a total of 20, pageCount is 1, so load-more is off.
            this.books.clear();
            mRefreshLayout.finishRefresh();
            mRefreshLayout.setNoMoreData(page >= pageCount);
        }
        // In any other state, such as rendering the cache from show, the books are appended
        // without clearing the list or finishing an animation.
        this.books.addAll(books);
        adapter.notifyDataSetChanged();
    }

    class SortAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // View type 1 comes from getItemViewType only when the list is empty.
            if (i == 1) {
                return new NoneResultVH(getContext(), viewGroup);
            }
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_search_sort_more, viewGroup, false);
            return new BookViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int i) {
            if (viewHolder instanceof BookViewHolder) {
                final BookViewHolder realViewHolder = (BookViewHolder) viewHolder;
                final Book book = books.get(i);
                ImageLoader.loadImageWithPlaceholder(getContext(), book.cover, R.drawable.default_cover,
                        realViewHolder.coverView);
                // Positions 0 to 2 each get their own rank badge, and position 3 onward share the
                // fourth background.
                if (i == 0) {
                    realViewHolder.orderView.setBackgroundResource(R.drawable.search_sort_1);
                } else if (i == 1) {
                    realViewHolder.orderView.setBackgroundResource(R.drawable.search_sort_2);
                } else if (i == 2) {
                    realViewHolder.orderView.setBackgroundResource(R.drawable.search_sort_3);
                } else {
                    realViewHolder.orderView.setBackgroundResource(R.drawable.search_sort_4);
                }
                realViewHolder.orderView.setText(String.valueOf(i + 1)); // 排名
                realViewHolder.titleView.setText(book.title);
                realViewHolder.descView.setText(book.desc);
                realViewHolder.authorView.setText(book.author);
                realViewHolder.sortView.setText(book.sort);
                realViewHolder.wordsView.setText(ListUtil.formatWordCount(book.wordCount) + "字");
                // The add-to-shelf button is hidden once the lookup reports the book is already on
                // the shelf.
                ShelfBookManager.isOnShelfAsync(book.id, new BookshelfCallback() {
                    @Override
                    public void onResult(boolean onShelf) {
                        realViewHolder.shelfButton.setVisibility(onShelf ? View.GONE : View.VISIBLE);
                    }
                });
                realViewHolder.shelfButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the book is already stored on the shelf, its lastId, lastOrder and
                        // lastPos are kept so adding it again doesn't reset reading progress;
                        // lastDate is always set to the current time in seconds.
                        Book shelfBook = ShelfBookRepository.getBook(book.id);
                        book.lastId = shelfBook != null ? shelfBook.lastId : book.lastId;
                        book.lastOrder = shelfBook != null ? shelfBook.lastOrder : book.lastOrder;
                        book.lastPos = shelfBook != null ? shelfBook.lastPos : book.lastPos;
                        book.lastDate = DateUtil.currentTimeSeconds();
                        ShelfBookManager.addBookAsync(book, new BookshelfCallback() {
                            @Override
                            public void onResult(boolean onShelf) {
                                realViewHolder.shelfButton.setVisibility(onShelf ? View.GONE : View.VISIBLE);
                            }
                        });
                    }
                });
                realViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getContext().startActivity(BookDetailActivity.createIntent(getContext(), book));
                    }
                });
            } else {
                NoneResultVH realViewHolder = (NoneResultVH) viewHolder;
                realViewHolder.bind("");
            }
        }

        @Override
        public int getItemCount() {
            // An empty list still yields one row, the empty-result holder, so the list never shows
            // zero items.
            return books.isEmpty() ? 1 : books.size();
        }

        @Override
        public int getItemViewType(int position) {
            return books.isEmpty() ? 1 : 0;
        }
    }

    /**
     * Caches the row's child views, looked up once when the holder is created, so binding doesn't
     * search the layout again.
     */
    class BookViewHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        TextView orderView;
        TextView titleView;
        TextView descView;
        TextView authorView;
        RadiusTextView sortView;
        RadiusTextView wordsView;
        RadiusTextView shelfButton;

        BookViewHolder(@NonNull View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.cover);
            orderView = itemView.findViewById(R.id.order);
            titleView = itemView.findViewById(R.id.title);
            descView = itemView.findViewById(R.id.desc);
            authorView = itemView.findViewById(R.id.author);
            sortView = itemView.findViewById(R.id.sort);
            wordsView = itemView.findViewById(R.id.words);
            shelfButton = itemView.findViewById(R.id.shelf);
        }
    }
}
