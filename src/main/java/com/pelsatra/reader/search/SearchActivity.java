/*
 * Drives a search screen that turns typed text, a hint, a suggestion or a history entry into paged
 * search requests and shows the results in a load-more list. Each text change resets any applied
 * search, hides the results and, unless the change came from an event-bus message, sends a
 * debounced request for suggestions. Confirmed searches are written to the search database first
 * and then passed to applySearch, which resets paging and calls loadResults for page 1. Further
 * pages are loaded by the refresh layout's load-more callback. Hot words, recommendations and the
 * ranked book list come from a local JSON cache that expires after 30 minutes, or from the network
 * when the cache is stale. Event-bus messages can also apply a search, clear suggestions, or
 * remove and show the banner ad.
 */
package com.pelsatra.reader.search;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.fenbetec.ad.AdView;
import com.fenbetec.ad.AdStatistics;
import com.fenbetec.ad.view.NightModeBannerView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.pelsatra.reader.R;
import com.pelsatra.reader.database.DatabaseManager;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.BaseActivity;
import com.pelsatra.reader.common.ApiParser;
import com.pelsatra.reader.common.rx.ApiObserver;
import com.pelsatra.reader.common.rx.BaseObserver;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.entity.SearchWord;
import com.pelsatra.reader.log.LogItem;
import com.pelsatra.reader.log.StaticsLogService;
import com.pelsatra.reader.search.adapter.SearchLinkAdapter;
import com.pelsatra.reader.search.adapter.SearchResultAdapter;
import com.pelsatra.reader.search.adapter.SearchSortAdapter;
import com.pelsatra.reader.search.adapter.SearchWordAdapter;
import com.pelsatra.reader.search.adapter.RecommendAdapter;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.ToastUtil;
import com.pelsatra.reader.util.FileHelper;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.KeyboardUtil;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.ImmersiveUtils;
import com.pelsatra.reader.view.PowerEditText;
import com.pelsatra.reader.view.listener.OnTextChangeListener;
import com.pelsatra.reader.view.flow.FlowLayout;
import com.qmuiteam.qmui.util.QMUIViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {

    /**
     * When true, afterTextChanged skips requestLinks; onEventBus sets it before putting a word
     * into the box, and applySearch clears it again.
     */
    private boolean ignoreTextChange;
    /**
     * The search whose results are shown; null means no search is applied, and loadResults returns
     * early in that case. afterTextChanged resets it on every edit, and handleLinks only replaces
     * suggestions while it is null.
     */
    private SearchWord currentWord;
    private List<SearchItem> linkItems = new ArrayList<>();
    private List<SearchWord> historyWords = new ArrayList<>();
    private List<String> hotWords = new ArrayList<>();
    private List<Recommend> recommends = new ArrayList<>();
    private List<Book> sortBooks = new ArrayList<>();
    private SearchSortAdapter sortAdapter;
    /**
     * Page requested from the server, starting at 1; the load-more callback increments it before
     * calling loadResults.
     */
    private int page = 1;
    /**
     * Page to return to if a load-more request fails; onError copies it back into page.
     */
    private int lastPage = page;
    /**
     * Total pages for the current search, set from the first page's total; 0 until page 1 arrives.
     */
    private int pageCount;
    private List<Book> books = new ArrayList<>();
    private SearchResultAdapter resultAdapter;
    private SearchLinkAdapter linkAdapter;
    /**
     * Search id from the first page of results; it is stored as recId on every book from that
     * search.
     */
    private String searchId;
    /**
     * The latest suggestion chain; a new chain disposes the previous one, so only the newest text
     * can produce suggestions.
     */
    private Disposable linkDisposable;
    /**
     * The in-flight load-more request, kept so afterTextChanged can cancel it when the text
     * changes mid-load.
     */
    private Disposable loadMoreDisposable;
    /**
     * Created lazily by showAd and reused across calls; destroyAd and onDestroy set it back to
     * null.
     */
    private AdView adView;
    @BindView(R.id.AdContainer)
    NightModeBannerView mAdContainer;
    @BindView(R.id.editLinkView)
    RecyclerView mEditLinkView;
    @BindView(R.id.search)
    TextView mSearch;
    @BindView(R.id.backTop)
    View mBackTop;
    @BindView(R.id.EditText)
    PowerEditText mEditText;
    @BindView(R.id.searchResultRecyclerView)
    RecyclerView mSearchResultRecyclerView;
    @BindView(R.id.RefreshLayout)
    SmartRefreshLayout mRefreshLayout;
    @BindView(R.id.scrollView)
    NestedScrollView mScrollView;
    @BindView(R.id.searchHistoryClear)
    View mSearchHistoryClear;
    @BindView(R.id.searchHistoryFlow)
    FlowLayout mSearchHistoryFlow;
    @BindView(R.id.searchHistoryPanel)
    LinearLayout mSearchHistoryPanel;
    @BindView(R.id.hotSearchRefresh)
    TextView mHotSearchRefresh;
    @BindView(R.id.hotSearchPanel)
    LinearLayout mHotSearchPanel;
    @BindView(R.id.hotSearchFlow)
    FlowLayout mHotSearchFlow;
    @BindView(R.id.searchSortListView)
    RecyclerView mSearchSortListView;
    @BindView(R.id.searchSortPanel)
    LinearLayout mSearchSortPanel;
    @BindView(R.id.searchSortMore)
    TextView mSearchSortMore;

    public static Intent newIntent(Context context) {
        return newIntent(context, "");
    }

    /**
     * The hint is passed as an extra; initData only applies it when it is non-empty, so the
     * no-argument overload keeps the layout's own hint.
     */
    public static Intent newIntent(Context context, String hint) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("hint", hint);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    public void initView() {
        setTitleBarVisible(false);
        setLoading(false, false);
        // Pull-to-refresh is off; the layout is used only for its load-more footer and its Loading
        // state, which the request code reads to tell a first-page search from a next-page load.
        mRefreshLayout.setEnableRefresh(false);
        // 搜索结果列表
        mSearchResultRecyclerView.setLayoutManager(new LinearLayoutManager(appContext));
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Remember the current page before moving on, so a failed request can restore it;
                // for example, page 2 becomes lastPage 2 and page 3, and on failure page goes back
                // to 2.
                lastPage = page;
                page++;
                loadResults();
            }
        });
        mSearchResultRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The back-to-top button shows only after scrolling stops at least one list height
                // down; with a 1600 px list, an offset of 1700 shows it and an offset of 900 hides
                // it. Any scrolling hides it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (recyclerView.computeVerticalScrollOffset() >= recyclerView.getHeight()) {
                        mBackTop.setVisibility(View.VISIBLE);
                    } else {
                        mBackTop.setVisibility(View.GONE);
                    }
                } else {
                    mBackTop.setVisibility(View.GONE);
                }
            }
        });
        // The keyboard's search key behaves like the search button, including its cancel state.
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        mEditText.setOnTextChangeListener(new OnTextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit discards the applied search: the button returns to search mode, results
                // are cleared and hidden, and a running load-more is disposed and its footer
                // finished so the layout leaves the Loading state.
                mSearch.setText("搜索");
                currentWord = null;
                books.clear();
                resultAdapter.notifyDataSetChanged();
                mBackTop.setVisibility(View.GONE);
                mRefreshLayout.setVisibility(View.GONE);
                if (mRefreshLayout.getState() == RefreshState.Loading) {
                    if (loadMoreDisposable != null) {
                        loadMoreDisposable.dispose();
                    }
                    mRefreshLayout.finishLoadMore();
                }
                // Blank text only hides suggestions; requestLinks also drops blank text in its
                // filter, so no request is sent for it.
                if (s != null && TextUtils.isEmpty(s.toString().trim())) {
                    clearLinks();
                }
                // 来自sug，不继续执行sug请求
                if (!ignoreTextChange) {
                    requestLinks(s);
                }
            }
        });
        // 搜索推荐
        mSearchSortListView.setLayoutManager(new GridLayoutManager(appContext, 5));
        // 联想列表
        mEditLinkView.setLayoutManager(new LinearLayoutManager(appContext));
    }

    @Override
    public void initData() {
        // Registration here is matched by the unregister in onDestroy.
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        if (intent != null) {
            String hint = intent.getStringExtra("hint");
            if (!TextUtils.isEmpty(hint)) {
                mEditText.setHint(hint);
            }
        }
        // The adapters must exist before the cache and history loads below, because parseSortBooks
        // and the edit listener call notifyDataSetChanged on them.
        sortAdapter = new SearchSortAdapter(appContext, sortBooks);
        mSearchSortListView.setAdapter(sortAdapter);
        resultAdapter = new SearchResultAdapter(appContext, books);
        mSearchResultRecyclerView.setAdapter(resultAdapter);
        linkAdapter = new SearchLinkAdapter(appContext, linkItems);
        mEditLinkView.setAdapter(linkAdapter);
        // 从缓存中加载推荐列表
        loadHotSearchCache();
        // 加载搜索历史
        loadHistory();
        // 展示广告
        showAd();
    }

    @Override
    public boolean shouldSkipStatusBarPadding() {
        // Pads the content view by the status bar height itself and returns true, so the base
        // class skips its own padding.
        this.contentView.setPadding(0, ImmersiveUtils.getStatusBarHeight(), 0, 0);
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(Message message) {
        // A message carrying a SearchWord runs that word as a search. Two other codes refresh the
        // first result row, one hides suggestions, and one pair removes or shows the ad.
        if (message.what == 2147483638
                && message.obj instanceof SearchWord) {
            // The flag is set before setText so the text change it causes does not start a
            // suggestion request; applySearch clears it.
            ignoreTextChange = true;
            SearchWord word = (SearchWord) message.obj;
            mEditText.setText(word.word);
            mEditText.setSelection(word.word.length());
            saveHistory(word);
            applySearch(word);
        } else if (message.what == 2147483643) {
            resultAdapter.notifyItemChanged(0);
        } else if (message.what == 2147483639) {
            resultAdapter.notifyItemChanged(0);
        } else if (message.what == 2147483627) {
            clearLinks();
        } else if (message.what == 2147483634) {
            destroyAd();
        } else if (message.what == 2147483633) {
            showAd();
        }
    }

    /**
     * Destroys the ad and drops the reference, so a later showAd builds a new one.
     */
    private void destroyAd() {
        if (adView != null) {
            adView.destroy();
        }
        mAdContainer.clearContent();
        adView = null;
    }

    /**
     * Back works in steps: it first hides open suggestions, then clears a shown result list by
     * emptying the box (afterTextChanged hides the list), and only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        // 关闭suggest
        if (mEditLinkView.getVisibility() == View.VISIBLE) {
            clearLinks();
        } else if (mRefreshLayout.getVisibility() == View.VISIBLE) {
            mEditText.setText("");
        } else {
            super.onBackPressed();
        }
    }

    @OnClick(R.id.backTop)
    public void backTop() {
        mSearchResultRecyclerView.scrollToPosition(0);
        mBackTop.setVisibility(View.GONE);
    }

    @OnClick(R.id.searchHistoryClear)
    public void searchHistoryClear() {
        // After clearing, the history is reloaded from the database so the panel and the clear
        // button reflect the empty list.
        DatabaseManager.getSearchDatabase().clearAll();
        loadHistory();
    }

    @OnClick(R.id.back)
    public void back() {
        // Same as system back, except that open suggestions are not closed first.
        if (mRefreshLayout.getVisibility() == View.VISIBLE) {
            mEditText.setText("");
        } else {
            super.onBackPressed();
        }
    }

    @OnClick(R.id.search)
    public void search() {
        // After a search the button reads cancel; pressing it empties the box, and
        // afterTextChanged resets the results and the button.
        if (mSearch.getText().toString().equals("取消")) {
            mEditText.setText("");
            return;
        }
        // The hint is read before setRandomHint replaces it, so the search uses the hint the user
        // saw and the next hint is shown afterwards.
        CharSequence hint = mEditText.getHint();
        Editable s = mEditText.getText();
        if (s != null && !TextUtils.isEmpty(s.toString().trim())) {
            SearchWord word = new SearchWord();
            word.word = s.toString().trim();
            word.time = DateUtil.currentTimeSeconds();
            word.type = 0;
            saveHistory(word);
            applySearch(word);
        } else if (hint != null && !TextUtils.isEmpty(hint.toString().trim())){
            setRandomHint();
            SearchWord word = new SearchWord();
            word.word = hint.toString().trim();
            word.time = DateUtil.currentTimeSeconds();
            word.type = 0;
            saveHistory(word);
            applySearch(word);
        } else {
            ToastUtil.showCenteredToast("请输入搜索关键字");
        }
    }

    // 推荐换一组
    @OnClick(R.id.hotSearchRefresh)
    public void hotSearchRefresh() {
        // Shuffles the loaded recommendations in place and rebuilds the flow from the new order.
        Collections.shuffle(recommends);
        refreshRecommends();
    }

    @OnClick(R.id.searchSortMore)
    public void searchSortMore() {
        // 获取当前控件在整个屏幕的位置，然后根据这个位置，判断底部距离
        int[] location = new int[2];
        mScrollView.getLocationOnScreen(location);
        // 底部留给content的高度
        int height = contentView.getHeight() - location[1];
        // 非沉浸式时加上状态栏高度
        int statusBarHeight = ImmersiveUtils.isImmersiveNeeded() ? 0 : ImmersiveUtils.getStatusBarHeight();
        // The dialog height is the part of the content view below the scroll view's top edge. For
        // example, a 1920 px content view with the scroll view at y 400 gives 1520, plus the
        // status bar height when the screen is not immersive.
        new MoreSearchSortDialog(this, height + statusBarHeight).show();
    }

    // 加载搜索历史
    private void loadHistory() {
        // Reads all saved words on an io thread and updates the history panel on the main thread.
        Observable.create(new ObservableOnSubscribe<List<SearchWord>>() {
                    @Override
                    public void subscribe(ObservableEmitter<List<SearchWord>> e) throws Exception {
                        List<SearchWord> list = DatabaseManager.getSearchDatabase().queryAll();
                        e.onNext(list);
                        e.onComplete();
                    }
                })
                .compose(new ObservableTransformer<List<SearchWord>, List<SearchWord>>() {
                    @Override
                    public ObservableSource<List<SearchWord>> apply(Observable<List<SearchWord>> upstream) {
                        return upstream.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread());
                    }
                })
                .subscribe(new ApiObserver() {
                    @Override
                    public void onNext(Object object) {
                        updateHistory((List<SearchWord>) object);
                    }

                    private void updateHistory(List<SearchWord> searchWords) {
                        historyWords.clear();
                        historyWords.addAll(searchWords);
                        // Descending on time, so larger values come first. Equal values compare as 0
                        // and keep their order.
                        Collections.sort(historyWords, new Comparator<SearchWord>() {
                            @Override
                            public int compare(SearchWord o1, SearchWord o2) {
                                // Newer words come first; for times 100 and 50, compare returns
                                // -1, so the word saved at 100 is shown first.
                                if (o1.time > o2.time) {
                                    return -1;
                                } else if (o1.time == o2.time){
                                    return 0;
                                } else {
                                    return 1;
                                }
                            }
                        });
                        // The clear button is disabled and the panel is hidden whenever the
                        // history is empty.
                        mSearchHistoryClear.setEnabled(!historyWords.isEmpty());
                        mSearchHistoryFlow.setFlowAdapter(new SearchWordAdapter(appContext, historyWords));
                        mSearchHistoryPanel.setVisibility(historyWords.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                });
    }

    private void loadHotSearchCache() {
        // The cache file holds search_rec_time, in seconds, and the data object under
        // search_rec_120.
        String json = FileHelper.readText(CachePaths.getSearch140CachePath(), "utf-8");
        int lastTime = 0;
        JSONObject data = null;
        try {
            JSONObject root = new JSONObject(json);
            // A missing or unreadable file ends up in the catch blocks, leaving data null and
            // lastTime 0, which forces a network fetch.
            lastTime = root.getInt("search_rec_time");
            data = root.optJSONObject("search_rec_120");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cache is used up to 30 * 60 = 1800 seconds old; a gap of 1800 uses it and 1801
        // fetches again.
        if (data != null && DateUtil.currentTimeSeconds() - lastTime <= 30 * 60) {
            applyHotSearch(data);
        } else {
            fetchHotSearch();
        }
    }

    private void cacheHotSearch(JSONObject data) {
        try {
            JSONObject root = new JSONObject();
            // Stores the time of writing next to the data, in the same seconds unit that
            // loadHotSearchCache compares against.
            root.put("search_rec_time", DateUtil.currentTimeSeconds());
            root.put("search_rec_120", data);
            FileHelper.writeBytes(CachePaths.getSearch140CachePath(), root.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void fetchHotSearch() {
        String url = "/index/recommend_v0120/search";
        // The request body is empty; the path selects what the server returns.
        ApiClient.getRequest(url, ApiClient.buildRequestParams(url, ""))
                .subscribe(new ApiObserver() {
                    @Override
                    public void onNext(Object object) {
                        handleHotSearch((String) object);
                    }

                    private void handleHotSearch(String s) {
                        JSONObject root = JsonUtils.parseObject(s);
                        String no = JsonUtils.optString(root, "ServerNo");
                        // SN000 marks success; any other code is handed to
                        // ApiClient.handleErrorCode and nothing is shown.
                        if ("SN000".equals(no)) {
                            JSONObject data = JsonUtils.optJSONObject(root, "ResultData");
                            if (data != null) {
                                cacheHotSearch(data);
                            }
                            applyHotSearch(data);
                        } else {
                            ApiClient.handleErrorCode(no);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registered with the activity so the request is disposed along with the
                        // activity's other subscriptions.
                        addDisposable(d);
                    }
                });
    }

    /**
     * Each parser appends to its own list and updates its own panel, so the three sections fill
     * independently from one data object.
     */
    private void applyHotSearch(JSONObject data) {
        // 热门搜索词
        parseHotWords(data);
        // 推荐词
        parseRecommends(data);
        // 搜索榜单
        parseSortBooks(data);
    }

    private void parseHotWords(JSONObject data) {
        String str = JsonUtils.optString(data, "hot_words");
        // Entries are separated by ';' and each keeps only the text before '#'; for example
        // "abc#12;def" adds "abc" and "def".
        String[] words = str.split(";");
        if (words.length <= 0) {
            return;
        }
        for (String word : words) {
            if (word != null && !TextUtils.isEmpty(word.trim())) {
                hotWords.add(word.trim().split("#")[0]);
            }
        }
        // A hint already shown is kept; a random hot word is used only when the box has none.
        if (mEditText.getHint() == null) {
            setRandomHint();
        }
    }

    private void setRandomHint() {
        // Shuffles the list and uses its first item, so each call can show a different hot word.
        if (hotWords.size() > 0) {
            Collections.shuffle(hotWords);
            mEditText.setHint(hotWords.get(0));
        }
    }

    private void parseRecommends(JSONObject data) {
        JSONArray array = JsonUtils.optJSONArray(data, "search");
        // Entries that ApiParser cannot turn into a Recommend are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            Recommend recommand = ApiParser.parseRecommend(JsonUtils.optArrayObject(array, i));
            if (recommand != null) {
                recommends.add(recommand);
            }
        }
        // The panel is shown or hidden from the full list, including items added earlier.
        refreshRecommends();
    }

    // 换一批
    private void refreshRecommends() {
        if (recommends.isEmpty()) {
            mHotSearchPanel.setVisibility(View.GONE);
            mHotSearchFlow.removeAllViews();
        } else {
            mHotSearchPanel.setVisibility(View.VISIBLE);
            // A new adapter is set on each call, so the flow always follows the current order of
            // recommends.
            mHotSearchFlow.setFlowAdapter(new RecommendAdapter(appContext, recommends));
        }
    }

    // 搜索榜单
    private void parseSortBooks(JSONObject data) {
        // Books are marked with from 1 and carry their recn as recId.
        JSONArray array = JsonUtils.optJSONArray(data, "sort_list");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject obj = JsonUtils.optArrayObject(array, i);
            if (obj != null) {
                Book book = ApiParser.parseBook(obj);
                book.from = 1;
                book.recId = JsonUtils.optString(obj, "recn");
                // Only books with a positive id are listed.
                if (book.id > 0) {
                    sortBooks.add(book);
                }
            }
        }
        sortAdapter.notifyDataSetChanged();
        mSearchSortPanel.setVisibility(sortBooks.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // 输入联想：防抖、过滤空白后请求联想词并展示
    private void requestLinks(final Editable s) {
        // 输入防抖
        debounceInput(s)
                // 非空白过滤
                .filter(nonBlankFilter())
                // 请求联想词
                .flatMap(new Function<Editable, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(Editable editable) throws Exception {
                        // The keyword is read from the Editable when the debounced request is
                        // built, so it holds the text as it is 500 ms after the change.
                        JSONObject data = JsonUtils.newJsonObject();
                        JsonUtils.putValue(data, "keywords", s.toString().trim());
                        String url = "/index/search/prepare_search";
                        return ApiClient.getRequest(url, ApiClient.buildRequestParams(url, ApiClient.base64Json(data)));
                    }
                })
                .subscribe(new BaseObserver() {
                    @Override
                    public void onNext(Object object) {
                        handleLinks((String) object);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Each edit builds a new chain; disposing the previous one here cancels
                        // its pending debounce or request, so only the latest edit can fill the
                        // list.
                        if (linkDisposable != null) {
                            linkDisposable.dispose();
                        }
                        linkDisposable = d;
                        addDisposable(d);
                    }

                    private void handleLinks(String json) {
                        JSONObject root = JsonUtils.parseObject(json);
                        String no = JsonUtils.optString(root, "ServerNo");
                        // Suggestions apply only on SN000 with status 1, and only while no search
                        // is applied, so a late reply cannot cover the results.
                        if ("SN000".equals(no)) {
                            JSONObject data = JsonUtils.optJSONObject(root, "ResultData");
                            int status = JsonUtils.optInt(data, "status");
                            // Only status 1 with no search applied replaces the suggestions; any
                            // other case leaves the current list in place.
                            if (status == 1 && currentWord == null) {
                                // The list is replaced, not merged, and the keyword is passed to
                                // the adapter along with it.
                                List<SearchItem> items = ApiParser.parseSearchItems(data);
                                linkItems.clear();
                                linkItems.addAll(items);
                                linkAdapter.setKeyword(s.toString().trim());
                                // The list fades in over 300 ms when it is hidden and has items,
                                // and fades out when it is shown but the new list is empty.
                                if (mEditLinkView.getVisibility() == View.GONE && !linkItems.isEmpty()) {
                                    // 展开
                                    QMUIViewHelper.fadeIn(mEditLinkView, 300, null, true);
                                } else if (mEditLinkView.getVisibility() == View.VISIBLE && linkItems.isEmpty()) {
                                    QMUIViewHelper.fadeOut(mEditLinkView, 300, null, true);
                                }
                            }
                        } else {
                            ApiClient.handleErrorCode(no);
                        }
                    }
                });
    }

    // 防抖处理
    private Observable<Editable> debounceInput(final Editable s) {
        // Emits the one Editable and never completes; debounce delivers it after 500 ms with no
        // later emission on this same chain, and disposal by a newer edit cuts it off first.
        return Observable.create(new ObservableOnSubscribe<Editable>() {
            @Override
            public void subscribe(ObservableEmitter<Editable> e) throws Exception {
                e.onNext(s);
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).debounce(500, TimeUnit.MILLISECONDS);
    }

    // 非空字符串过滤
    private Predicate<Editable> nonBlankFilter() {
        return new Predicate<Editable>() {
            @Override
            public boolean test(Editable editable) throws Exception {
                AppLog.logInfo("thread = " + Thread.currentThread().getName());
                // Drops null and whitespace-only text, so no suggestion request is sent for it.
                return editable != null && editable.toString().trim().length() > 0;
            }
        };
    }

    /**
     * Clears and redraws the list, then fades it out only if it is shown.
     */
    private void clearLinks() {
        linkItems.clear();
        linkAdapter.notifyDataSetChanged();
        if (mEditLinkView.getVisibility() == View.VISIBLE) {
            // 隐藏
            QMUIViewHelper.fadeOut(mEditLinkView, 300, null, true);
        }
    }

    // 保存搜索，更新界面
    private void saveHistory(final SearchWord word) {
        // Saving and reading back run in order on an io thread, so the list passed to onNext
        // already contains the new word.
        Observable.create(new ObservableOnSubscribe<List<SearchWord>>() {
            @Override
            public void subscribe(ObservableEmitter<List<SearchWord>> e) throws Exception {
                DatabaseManager.getSearchDatabase().save(word);
                List<SearchWord> list = DatabaseManager.getSearchDatabase().queryAll();
                e.onNext(list);
                e.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver() {
                    @Override
                    public void onNext(Object object) {
                        updateHistory((List<SearchWord>) object);
                    }

                    // Shows the list in the order queryAll returns it, with no sort of its own.
                    private void updateHistory(List<SearchWord> searchWords) {
                        historyWords.clear();
                        historyWords.addAll(searchWords);
                        mSearchHistoryClear.setEnabled(!historyWords.isEmpty());
                        mSearchHistoryFlow.setFlowAdapter(new SearchWordAdapter(appContext, historyWords));
                        mSearchHistoryPanel.setVisibility(historyWords.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                });
    }

    /**
     * Called after saveHistory for every confirmed search; it hides the keyboard and puts the
     * button in cancel mode.
     */
    private void applySearch(@NonNull SearchWord word) {
        KeyboardUtil.hideSoftInput(mEditText, appContext);
        mSearch.setText("取消");
        clearLinks();
        // Clearing the flag here lets later typing request suggestions again.
        ignoreTextChange = false;
        // currentWord must be set before loadResults, because loadResults returns early when it is
        // null.
        currentWord = word;
        pageCount = 0;
        page = 1;
        lastPage = page;
        // Paging restarts at page 1, so loadResults shows the loading dialog rather than the
        // load-more footer.
        loadResults();
    }

    private void loadResults() {
        // Without an applied search, a load-more request has nothing to fetch.
        if (currentWord == null) {
            return;
        }
        String url;
        JSONObject data = JsonUtils.newJsonObject();
        JsonUtils.putValue(data, "page", page);
        JsonUtils.putValue(data, "size", 20);
        // Type 2 searches by tag, type 3 by author, and any other type by keyword with sort 1;
        // every request asks for 20 items per page.
        if (currentWord.type == 2) {
            url = "/index/search/tag_search";
            JsonUtils.putValue(data, "tag", currentWord.word);
        } else if (currentWord.type == 3) {
            url = "/index/search/author_search";
            JsonUtils.putValue(data, "author", currentWord.word);
        } else {
            url = "/index/search/result";
            JsonUtils.putValue(data, "keyword", currentWord.word);
            JsonUtils.putValue(data, "sort", 1);
        }
        ApiClient.getRequest(url, ApiClient.buildRequestParams(url, ApiClient.base64Json(data)))
                .subscribe(new ApiObserver() {
                    @Override
                    public void onNext(Object object) {
                        handleResult((String) object);
                    }

                    private void handleResult(String s) {
                        // 解析数据，刷新列表，刷新加载，加载完毕
                        JSONObject root = JsonUtils.parseObject(s);
                        String no = JsonUtils.optString(root, "ServerNo");
                        JSONObject data = JsonUtils.optJSONObject(root, "ResultData");
                        // The search id is read and logged only from the first page; later pages
                        // reuse it.
                        if (page == 1) {
                            searchId = JsonUtils.optString(data, "search_id");
                            if (!TextUtils.isEmpty(searchId)) {
                                if (currentWord != null) {
                                    StaticsLogService.record(LogItem.onSearch(searchId, currentWord));
                                }
                            }
                        }
                        if ("SN000".equals(no)) {
                            int status = JsonUtils.optInt(data, "status");
                            // Status 1 is the only case that lists books; any other status shows
                            // the server's msg in a toast.
                            if (status == 1) {
                                int total = JsonUtils.optInt(data, "total");
                                List<Book> items = new ArrayList<>();
                                if (page == 1) {
                                    // The page count is fixed from the first page's total and used
                                    // by appendBooks to decide when loading stops.
                                    pageCount = computePageCount(total);
                                }
                                JSONArray array = JsonUtils.optJSONArray(data, "lists");
                                for (int i = 0; array != null && i < array.length(); i++) {
                                    JSONObject obj = JsonUtils.optArrayObject(array, i);
                                    Book book = ApiParser.parseBook(obj);
                                    book.from = 2;
                                    book.recId = searchId;
                                    AppLog.logInfo(book);
                                    items.add(book);
                                }
                                // The early return skips the onError call below, which is the
                                // shared path for every failure case.
                                appendBooks(items);
                                return;
                            } else {
                                ToastUtil.showIconToast(2, JsonUtils.optString(data, "msg"));
                            }
                        } else {
                            ApiClient.handleErrorCode(no);
                        }
                        // A server error or bad status reuses onError to put the UI back in its
                        // idle state.
                        onError(new Throwable());
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // A first-page request is tied to the loading dialog; a load-more request
                        // is kept in loadMoreDisposable so an edit can cancel it.
                        if (mRefreshLayout.getState() != RefreshState.Loading) {
                            showLoadingDialog("搜索中···", d);
                        } else {
                            loadMoreDisposable = d;
                            addDisposable(d);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed load-more restores the previous page and closes the footer; a
                        // failed first page closes the dialog and turns the button back to search.
                        if (mRefreshLayout.getState() == RefreshState.Loading) {
                            page = lastPage;
                            mRefreshLayout.finishLoadMore();
                        } else {
                            dismissLoadingDialog();
                            mSearch.setText("搜索");
                        }
                    }
                });
    }

    private int computePageCount(int total) {
        // Rounds up to whole pages of 20: total 45 gives 2 + 1 = 3, total 40 gives 2, and total 0
        // gives 0.
        return total % 20 == 0 ? total / 20 : total / 20 + 1;
    }

    private void appendBooks(List<Book> items) {
        if (mRefreshLayout.getState() == RefreshState.Loading) {
            // Once the requested page reaches pageCount, the footer is marked as having no more
            // data.
            if (page >= pageCount) {
                mRefreshLayout.finishLoadMoreWithNoMoreData();
            } else {
                mRefreshLayout.finishLoadMore();
            }
        } else {
            dismissLoadingDialog();
            mRefreshLayout.setVisibility(View.VISIBLE);
            // On the first page, a result count of 0 (pageCount 0) or up to 20 items (pageCount 1)
            // marks no more data at once.
            mRefreshLayout.setNoMoreData(page >= pageCount);
        }
        // Books are appended, so load-more pages add to the list; afterTextChanged clears it for
        // the next search.
        books.addAll(items);
        resultAdapter.notifyDataSetChanged();
    }

    private void showAd() {
        // When ads are disabled, nothing is created and the container is left as it is.
        if (AdStatistics.isAdDisabled()) {
            return;
        }
        if (adView == null) {
            // The view is created once and reused on later calls until destroyAd clears it.
            adView = AdView.create(this, "3");
        }
        mAdContainer.setVisibility(View.VISIBLE);
        // The view is detached from any parent it still has, because a view can have only one
        // parent and attachContent would fail otherwise.
        ViewGroup parent = (ViewGroup) adView.getParent();
        if (parent != null) {
            parent.removeView(adView);
        }
        mAdContainer.clearContent();
        mAdContainer.attachContent(adView);
        adView.loadAndShow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the activity's resume and pause to the ad view while one exists.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the subscriber registered in initData and destroys the ad before the base
        // class tears down the activity.
        EventBus.getDefault().unregister(this);
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }
}
