/*
 * Shows the user's saved books in a grid under a rolling recommendation banner, and manages a
 * floating ad and an ad slot inside the shelf list. loadData builds the adapter, then fills the
 * banner from a file cache younger than 30 minutes or from the network, then loads cached books
 * through requestShelfBooks. Its bindItems swaps the list contents and either tears the ads down
 * or sets them up, depending on AdStatistics.shouldHideAds. refreshBookUpdates sends the book ids
 * to the server, merges the returned metadata into the Book objects, deletes stale chapter caches
 * and saves the list back. shelfItems is the one list shared by the adapter, the manage dialog and
 * the ad callbacks; a singleton placeholder sits at index 0 while the shelf ad is live.
 */
package com.pelsatra.reader.bookshelf;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.fenbetec.ad.AdView;
import com.fenbetec.ad.AdStatistics;
import com.fenbetec.ad.AdDismissListener;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.pelsatra.reader.AppInfoActivity;
import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.bookshelf.adapter.BookShelfAdapter;
import com.pelsatra.reader.bookshelf.store.ShelfBookManager;
import com.pelsatra.reader.bookshelf.view.ShelfManageDialog;
import com.pelsatra.reader.catalog.DirCache;
import com.pelsatra.reader.common.ApiParser;
import com.pelsatra.reader.common.BaseFragment;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.common.rx.ApiObserver;
import com.pelsatra.reader.common.rx.BaseObserver;
import com.pelsatra.reader.database.BookReadRecord;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.entity.FullRec;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.AppPrefs;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.DensityUtil;
import com.pelsatra.reader.util.FileHelper;
import com.pelsatra.reader.util.ImmersiveUtils;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.SettingsPrefs;
import com.pelsatra.reader.view.AutoRollRecyclerView;
import com.pelsatra.reader.view.MainTitleBar;
import com.pelsatra.reader.view.NoPaddingTextView;
import com.pelsatra.reader.view.listener.OnBookItemClickListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad callbacks onAdRelease and onAdDismiss, which come from AdDismissListener, hide or show
 * the shelf ad slot and remove or insert the placeholder to match.
 */
public class BookShelfFragment extends BaseFragment implements AdDismissListener {

    @BindView(R.id.MainTitleBar)
    MainTitleBar mMainTitleBar;

    @BindView(R.id.RecyclerView)
    RecyclerView mRecyclerView;

    @BindView(R.id.RefreshLayout)
    SmartRefreshLayout mRefreshLayout;

    @BindView(R.id.ScrollView)
    NestedScrollView mScrollView;

    @BindView(R.id.weekTimes)
    NoPaddingTextView mWeekTimes;

    @BindView(R.id.headerPanel)
    View mHeaderPanel;

    @BindView(R.id.autoRollRecyclerView)
    AutoRollRecyclerView mAutoRollRecyclerView;

    // 悬浮广告容器
    @BindView(R.id.FloatAdContainer)
    FrameLayout mFloatAdContainer;

    /**
     * Created in disposeAll only while null, hosted in mFloatAdContainer, and destroyed and nulled
     * in adjustTitleBarForStatusBar and onDestroy.
     */
    private AdView headAdView; // 悬浮广告位
    /**
     * Passed to the adapter, with this fragment as its display listener; it stays GONE until
     * onAdDismiss makes it visible.
     */
    private AdView shelfAdView; // 书架列表广告位

    private BookShelfAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Mutated in place with clear, addAll, add and remove, and never reassigned, because the
     * adapter and ShelfManageDialog hold this same instance.
     */
    private List<ShelfItem> shelfItems = new ArrayList<>();
    /**
     * Set in loadData; showErrorView and cacheRecommend read it, so they only work after loadData
     * has run.
     */
    private String cacheFileName;

    // 连续点击标题栏进入应用信息界面
    private int titleClickCount;
    /**
     * Time of the previous title bar click in milliseconds, used with titleClickCount to detect a
     * fast burst of clicks.
     */
    private long lastTitleClickTime;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_book_shelf;
    }

    /**
     * Pull-to-refresh starts disabled; bindItems turns it on only when the shelf has items.
     */
    @Override
    public void initViews() {
        onVisibilityChanged(false);
        setLoading(false, false);
        mWeekTimes.setTypeface(com.pelsatra.reader.common.PrefKeys.SONG_TYPEFACE);

        // Three columns for a non-empty list; the other methods switch the span count to 1
        // whenever shelfItems is empty.
        layoutManager = new GridLayoutManager(appContext, 3);
        mRecyclerView.setLayoutManager(layoutManager);
        // Stops the grid from taking part in nested scrolling itself.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRefreshLayout.setEnableRefresh(false);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // The manual refresh passes false, which skips the 20-minute throttle and makes
                // refreshBookUpdates finish the refresh indicator on every path.
                refreshBookUpdates(false);
            }
        });
    }

    /**
     * 移除所有广告
     */
    private void adjustTitleBarForStatusBar() {
        // Nulling after destroy matters, because disposeAll only creates a new float ad when the
        // field is null.
        if (headAdView != null) {
            headAdView.destroy();
            headAdView = null;
        }

        // 更新书架数据
        if (shelfItems.remove(ShelfAddPlaceholder.Instance())) {
            if (layoutManager != null) {
                // For example, placeholder plus two books leaves two items and 3 columns, while a
                // placeholder alone leaves an empty list and 1 column.
                layoutManager.setSpanCount(shelfItems.isEmpty() ? 1 : 3);
            }
            // RecyclerView throws IllegalStateException if the adapter is notified during a layout
            // pass, so the notify is skipped then.
            if (adapter != null && !mRecyclerView.isComputingLayout()) {
                adapter.notifyDataSetChanged();
            }
        }

        if (shelfAdView != null) {
            shelfAdView.destroy();
            if (adapter != null) {
                // The adapter is detached from the destroyed ad view before the field is dropped.
                adapter.setAdView(null);
            }
            shelfAdView = null;
        }

        mFloatAdContainer.removeAllViews();
    }

    /**
     * Reuses existing ad views, so repeated calls from loadData, bindItems and events reload the
     * same views instead of stacking new ones.
     */
    private void disposeAll() {
        if (GlobalApp.sPrivacyAccepted) {
            AppLog.logInfo("广告曝光", "广商曝光-create"+"AdViews");
        }
        if (headAdView == null) {
            headAdView = AdView.create(activity, "16");
        }
        if (shelfAdView == null) {
            shelfAdView = AdView.create(activity, "20");
            shelfAdView.setDisplayListener(this);
        }

        // 添加悬浮广告
        mFloatAdContainer.removeAllViews();
        // A view can have only one parent, and addView throws if headAdView is still attached
        // elsewhere.
        ViewGroup parent = (ViewGroup) headAdView.getParent();
        if (parent != null) {
            parent.removeView(headAdView);
        }
        mFloatAdContainer.addView(headAdView);
        headAdView.loadAndShow();

        // Removing first and then inserting at index 0 keeps repeated calls from adding more
        // placeholders.
        shelfItems.remove(ShelfAddPlaceholder.Instance());
        shelfItems.add(0, ShelfAddPlaceholder.Instance());

        // Stays hidden until onAdDismiss reports content; onAdRelease hides it again and removes
        // the placeholder.
        shelfAdView.setVisibility(View.GONE); // 广告内容就绪后再显示
        if (adapter != null) {
            // The previous adapter is released before it is replaced by one built around the
            // current shelfAdView.
            adapter.release(); // 释放广告资源
        }
        adapter = null;
        adapter = new BookShelfAdapter(activity, shelfItems, shelfAdView).setOnItemClickListener(new OnBookItemClickListener() {

            @Override
            public void onItemClick(int position) {
                // Guards against a click arriving after the list was cleared.
                if (shelfItems.isEmpty()) {
                    return;
                }

                // 显示书籍选项
                ShelfItem item = shelfItems.get(position);
                // Only Book items open the manage dialog; a click on the placeholder does nothing
                // here.
                if (item instanceof Book) {
                    // Dialog height is the content height plus 50dp, minus the status bar when
                    // immersive mode applies; for example, 1800 + 150 − 72 = 1878 px if
                    // dpToPx(50f) gives 150 and the status bar is 72.
                    int height = contentView.getHeight() + DensityUtil.dpToPx(50f) - (ImmersiveUtils.isImmersiveNeeded()?ImmersiveUtils.getStatusBarHeight():0);
                    ShelfManageDialog dialog = new ShelfManageDialog(getActivity(), height, shelfItems);
                    // Resumes the shelf ad that is paused right after the dialog is shown.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (shelfAdView != null) {
                                shelfAdView.resume();
                            }
                        }
                    });
                    dialog.show();

                    if (shelfAdView != null) {
                        shelfAdView.pause();
                    }
                }
            }
        });
        // The adapter gets the ad view both through its constructor and through setAdView after it
        // is attached.
        mRecyclerView.setAdapter(adapter);
        adapter.setAdView(shelfAdView);

        if (layoutManager != null) {
            layoutManager.setSpanCount(shelfItems.isEmpty() ? 1 : 3);
        }
        if (!mRecyclerView.isComputingLayout()) {
            adapter.notifyDataSetChanged();
        }

        // Loading starts last, once the adapter, the placeholder and the span count are in place
        // for the display callbacks.
        shelfAdView.loadAndShow();
    }

    @Override
    public boolean shouldSkipStatusBarPadding() {
        mMainTitleBar.setPadding(0, ImmersiveUtils.getStatusBarHeight(), 0, 0);
        return true;
    }

    @Override
    public void loadData() {
        // Must come first, because showErrorView reads the cache path.
        cacheFileName = CachePaths.getBookShelfCachePath();

        mMainTitleBar.setHeadUrl(GlobalApp.getUserInfo().headUrl);
        mMainTitleBar.setReadHistoryVisible(true);
        // shelfAdView is null here unless disposeAll already ran; disposeAll or
        // adjustTitleBarForStatusBar below replaces or adjusts this adapter.
        adapter = new BookShelfAdapter(activity, shelfItems, shelfAdView).setOnItemClickListener(new OnBookItemClickListener() {

            @Override
            public void onItemClick(int position) {
                if (shelfItems.isEmpty()) {
                    return;
                }

                // 显示书籍选项
                ShelfItem item = shelfItems.get(position);
                if (item instanceof Book) {
                    int height = contentView.getHeight() + DensityUtil.dpToPx(50f) - (ImmersiveUtils.isImmersiveNeeded()?ImmersiveUtils.getStatusBarHeight():0);
                    ShelfManageDialog dialog = new ShelfManageDialog(getActivity(), height, shelfItems);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (shelfAdView != null) {
                                shelfAdView.resume();
                            }
                        }
                    });
                    dialog.show();

                    if (shelfAdView != null) {
                        shelfAdView.pause();
                    }
                }
            }
        });
        mRecyclerView.setAdapter(adapter);

        // Fills the banner from the file cache or the network.
        showErrorView();
        // Loads asynchronously; bindItems repeats the ad decision once the books arrive.
        loadShelfBooks();
        // Ads are set up or torn down now, so the layout is correct before the books arrive.
        if (AdStatistics.shouldHideAds()) {
            adjustTitleBarForStatusBar();
        } else {
            disposeAll();
        }
    }

    /**
     * Runs on the main thread. Each matched what value re-runs one step: shelf reload, avatar
     * refresh, banner request, ad teardown or ad setup; any other value is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(Message msg) {
        if (msg.what == 2147483643) {
            requestShelfBooks();
        } else if (msg.what == 2147483644) {
            mMainTitleBar.setHeadUrl(GlobalApp.getUserInfo().headUrl);
        } else if (msg.what == 2147483628) {
            requestBannerData();
        } else if (msg.what == 2147483634) {
            adjustTitleBarForStatusBar();
        } else if (msg.what == 2147483633) {
            disposeAll();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps an incoming event from calling disposeAll and re-creating ads
        // while they are being destroyed.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        if (headAdView != null) {
            headAdView.destroy();
            headAdView = null;
        }
        if (shelfAdView != null) {
            shelfAdView.destroy();
            shelfAdView = null;
        }
        if (adapter != null) {
            adapter.release();
        }
        adapter = null;
        super.onDestroy();
    }

    @Override
    public void showFragment() {
        super.showFragment();
        if (mWeekTimes != null) {
            int weekReadTimes = SettingsPrefs.getInstance().getInt("WEEK_READ_TIMES");
            // The stored value is divided by 60 and rounded up; for example, 125 gives 2.08, shown
            // as 3.
            mWeekTimes.setText(String.valueOf((int) Math.ceil(weekReadTimes / 60f)));
        }

        if (headAdView != null) {
            headAdView.resume();
        }
        if (shelfAdView != null) {
            shelfAdView.resume();
            // The shelf ad is resumed and loaded again each time the fragment becomes visible.
            shelfAdView.loadAndShow();
        }
       if (mAutoRollRecyclerView != null) {
            mAutoRollRecyclerView.startRoll();
        }

    }


    @Override
    public void hideFragment() {
        super.hideFragment();

        if (headAdView != null) {
            // Mirrors showFragment: both ads pause and the banner stops rolling while the fragment
            // is hidden.
            headAdView.pause();
        }
        if (shelfAdView != null) {
            shelfAdView.pause();
        }
       if (mAutoRollRecyclerView != null) {
            mAutoRollRecyclerView.stopRoll();
        }
    }


    private void showErrorView() {
        // The file holds the envelope written by cacheRecommend, with cache_time in seconds and
        // cache_content as a JSON string.
        String jsonCache = FileHelper.readText(cacheFileName, "utf-8");
        int cache_time = 0;
        String cache_content = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonCache);
            cache_time = jsonObject.getInt("cache_time");
            cache_content = jsonObject.getString("cache_content");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean needReload = true;
        if (!TextUtils.isEmpty(cache_content)) {
            // The cache is fresh for 1800 seconds; cached at 1000, it is used at 2500 (1500 old)
            // and refetched at 2900 (1900 old).
            if (DateUtil.currentTimeSeconds() - cache_time < 30 * 60) {
                JSONObject result = JsonUtils.parseObject(cache_content);
                // Content that does not parse as a JSON object also falls through to a network
                // request.
                if (result != null) {
                    showRecommend(result);
                    needReload = false;
                }
            }
        }

        if (needReload) {
            requestBannerData();
        }
    }

    private void loadShelfBooks() {
        requestShelfBooks();
    }


    // 缓存推荐数据
    private void cacheRecommend(String cache_content) {
        // Stores the banner data with the current time in seconds, in the same shape showErrorView
        // reads back.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cache_time", DateUtil.currentTimeSeconds());
            jsonObject.put("cache_content", cache_content);
            FileHelper.writeBytes(cacheFileName, jsonObject.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void requestShelfBooks() {
        ApiClient.toObservable(new ObservableOnSubscribe<List<ShelfItem>>() {
            @Override
            public void subscribe(ObservableEmitter<List<ShelfItem>> emitter) throws Exception {
                // The cached books are copied into a new list, so bindItems clearing shelfItems
                // cannot touch the manager's list.
                List<ShelfItem> items = new ArrayList<>(ShelfBookManager.getCachedBooks());
                emitter.onNext(items);
            }
        }).subscribe(new BaseObserver() {
            @Override
            public void onNext(Object response) {
                bindItems((List<ShelfItem>) response);
            }

            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
            }

            // Replaces the list contents, which also drops any placeholder; the ad branch below
            // puts it back when ads are shown.
            private void bindItems(List<ShelfItem> items) {
                shelfItems.clear();
                shelfItems.addAll(items);

                boolean hasBooks = !shelfItems.isEmpty();
                layoutManager.setSpanCount(hasBooks ? 3 : 1);
                // Pull-to-refresh is only offered when there is something to update.
                mRefreshLayout.setEnableRefresh(hasBooks);
                if (!mRecyclerView.isComputingLayout() && adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                if (AdStatistics.shouldHideAds()) {
                    adjustTitleBarForStatusBar();
                } else {
                    disposeAll();
                }

                // Starts a throttled update check for any non-empty list.
                if (!shelfItems.isEmpty() || (shelfItems.size() == 1 && shelfItems.contains(ShelfAddPlaceholder.Instance()))) {
                    refreshBookUpdates(true);
                }
            }

        });
    }

    /**
     * 加載banner
     */
    private void requestBannerData() {
        // The same path is passed to buildRequestParams and to the request.
        String HOST = "/index/recommend_v0200/shelf_banner";
        Map<String, String> paramMap = ApiClient.buildRequestParams(HOST,"");
        // The request runs on the IO scheduler and results arrive on the main thread, where the
        // views are updated.
        ApiClient.getAppApi().request(HOST, paramMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registered through the fragment's addDisposable.
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(Object response) {
                        handleBanner((String) response);
                    }

                    private void handleBanner(String response) {
                        JSONObject jsonObject = JsonUtils.parseObject(response);
                        String serverNo = JsonUtils.optString(jsonObject, "ServerNo");
                        // Only the ServerNo value SN000 is handled as success; any other value
                        // goes to ApiClient.handleErrorCode.
                        if ("SN000".equals(serverNo)) {
                            JSONObject data = JsonUtils.optJSONObject(jsonObject, "ResultData");
                            if (data != null) {
                                // Only non-null data is written to the file cache; showRecommend
                                // is called either way.
                                cacheRecommend(data.toString());
                            }
                            showRecommend(data);
                        } else {
                            ApiClient.handleErrorCode(serverNo);
                        }
                    }
                });
    }

    /**
     * 设置banner显示
     */
    private void showRecommend(JSONObject response) {
        // Reads the recommend_data object; a null parse result leaves the banner unchanged.
        FullRec fullRec = ApiParser.parseFullRec(JsonUtils.optJSONObject(response, "recommend_data"));
        if (fullRec == null) {
            return;
        }
      if (mAutoRollRecyclerView != null) {
            mAutoRollRecyclerView.setData(fullRec.recommends);
            // The header panel is hidden when the recommendation list is empty.
            mHeaderPanel.setVisibility(fullRec.recommends.isEmpty()?View.GONE:View.VISIBLE);
        }
    }

    private void refreshBookUpdates(final boolean throttled) {
        AppPrefs appPrefs = AppPrefs.getInstance();
        final long lastSyncTime = appPrefs.getShelfSyncTime();
        // A throttled call proceeds only 1200 seconds after the last successful sync; with the
        // last sync at 10000, it skips at 11000 and proceeds at 11300. A manual call proceeds
        // whenever the list is non-empty.
        if (!shelfItems.isEmpty() && (!throttled || lastSyncTime + 20 * 60 <= DateUtil.currentTimeSeconds())) {
            final String HOST = "/index/shelf/book_update";
            // Book ids are joined with ##; for example, [placeholder, book 5, book 9] gives 5##9.
            StringBuilder books = new StringBuilder();
            for (int i = 0; i < shelfItems.size(); i++) {
                if (shelfItems.get(i) instanceof Book) {
                    books.append(((Book) shelfItems.get(i)).id);
                    books.append(i != shelfItems.size() - 1 ? "##" : "");
                }
            }
            JSONObject embeddedParams = JsonUtils.newJsonObject();
            JsonUtils.putValue(embeddedParams, "books", books);
            Map<String, String> paramsMap = ApiClient.buildRequestParams(HOST,
                    ApiClient.base64Json(embeddedParams));
            ApiClient.getRequest(HOST, paramsMap).subscribe(new BaseObserver() {
                @Override
                public void onSubscribe(Disposable d) {
                    addDisposable(d);
                }

                @Override
                public void onNext(Object response) {
                    handleUpdates((String) response);
                }

                private void handleUpdates(String response) {
                    // Only a manual refresh has a visible indicator to finish.
                    if (!throttled) {
                        mRefreshLayout.finishRefresh();
                    }
                    JSONObject jsonResp = JsonUtils.parseObject(response);
                    String serverNo = JsonUtils.optString(jsonResp, "ServerNo");
                    if ("SN000".equals(serverNo)) {
                        JSONArray list = JsonUtils.optJSONArray(JsonUtils.optJSONObject(jsonResp, "ResultData"), "booklist");
                        // A missing booklist is treated as empty.
                        for (int i = 0; list != null && i < list.length(); i++) {
                            JSONObject object = JsonUtils.optArrayObject(list, i);
                            int wid = JsonUtils.optInt(object, "wid");
                            // Each returned wid is matched against every Book on the shelf, and
                            // cover, title and author are overwritten from the response.
                            for (int x = 0; x < shelfItems.size(); x++) {
                                if (shelfItems.get(x) instanceof Book) {
                                    Book book = (Book) shelfItems.get(x);
                                    if (wid == book.id) {
                                        book.cover = JsonUtils.optString(object, "h_url");
                                        book.title = JsonUtils.optString(object, "title");
                                        book.author = JsonUtils.optString(object, "author");

                                        int updateTime = JsonUtils.optIntOrDefault(object, "update_time", 0);
                                        BookReadRecord record = GlobalApp.getInstance().getDataManager().getCacheBook("" + book.id);
                                        boolean needDelete = false;
                                        int count = JsonUtils.optInt(object,"counts");
                                        // A book with no stored record gets a new one with the
                                        // server's update time and -1, and nothing is deleted.
                                        if (record == null) {
                                            needDelete = false;
                                            record = BookReadRecord.create("" + book.id, updateTime, -1);
                                        } else {
                                            // The chapter cache is stale if the update time
                                            // changed, the book is already flagged as updated, or
                                            // the chapter count differs; for example, stored 100
                                            // and received 120 deletes the cache and sets update
                                            // to 1.
                                            needDelete = record.getUpdate_time() != updateTime || book.update == 1 || book.counts !=count;
                                            record.setUpdate_time(updateTime);
                                            record.setLast_sync_time(System.currentTimeMillis());
                                        }
                                        GlobalApp.getInstance().getDataManager().saveCacheBook(record);
                                        if (needDelete) {
                                            DirCache.deleteBook(record.getBookId() + "");
                                            book.update = 1;
                                        }
                                    }
                                }
                            }
                        }

                        // The placeholder is taken out so that only books are saved; it is put
                        // back at index 0 afterwards if it was there.
                        boolean removedFirst = shelfItems.remove(ShelfAddPlaceholder.Instance());

                        // Every remaining item must be a Book here, or toArray into a Book array
                        // throws ArrayStoreException.
                        ArrayList<Book> books = new ArrayList<>(Arrays.asList(shelfItems.toArray(new Book[0]))); // 原来这种方式可以转ArrayList
                        // Reset and then save replaces the stored shelf with the updated list.
                        ShelfBookManager.reset();
                        ShelfBookManager.saveBooks(books);

                        if (removedFirst) {
                            shelfItems.add(0, ShelfAddPlaceholder.Instance());
                        }

                        if (adapter != null && !mRecyclerView.isComputingLayout()) {
                            adapter.notifyDataSetChanged();
                        }

                        // 记录同步时间
                        AppPrefs appPrefs = AppPrefs.getInstance();
                        // Only a successful sync moves the throttle clock, so a failed check is
                        // retried on the next throttled call.
                        appPrefs.updateShelfSyncTime();
                    } else {
                        ApiClient.handleErrorCode(serverNo);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    // Errors leave the sync time unchanged, and only a manual refresh stops its
                    // indicator.
                    if (!throttled) {
                        mRefreshLayout.finishRefresh();
                    }
                }

            });
        } else {
            // Covers an empty list or a throttled skip; a manual refresh must still stop its
            // indicator.
            if (!throttled) {
                mRefreshLayout.finishRefresh();
            }
        }
    }

    /**
     * 点击进入关于界面
     */
    @OnClick(R.id.MainTitleBar)
    public void onTitleBarClick() {
        long now = System.currentTimeMillis();
        // The counter resets to 0 on the first click of a burst, so it takes six clicks, each
        // within 800 ms of the previous one, to reach 5.
        if (now - lastTitleClickTime <= 800) { // 0.8秒内的连续点击才计数
            titleClickCount++;
        } else {
            titleClickCount = 0;
        }
        lastTitleClickTime = now;
        if (titleClickCount >= 5) {
            startActivity(AppInfoActivity.createIntent(appContext));
            // The counter is reset so that the next burst starts over.
            titleClickCount = 0;
        }
    }

    @Override
    public void onAdRelease() {
        // Logged only after the privacy prompt has been accepted.
        if (GlobalApp.sPrivacyAccepted) {
            AppLog.logInfo("广告曝光", "onNoAdView");
        }

        // Hides the shelf ad slot and removes the placeholder, so the grid shows only books.
        if (shelfAdView != null && shelfAdView.getVisibility() == View.VISIBLE) {
            shelfAdView.setVisibility(View.GONE);
        }

        shelfItems.remove(ShelfAddPlaceholder.Instance());

        if (layoutManager != null) {
            layoutManager.setSpanCount(shelfItems.isEmpty() ? 1 : 3);
        }
        if (adapter != null && !mRecyclerView.isComputingLayout()) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAdDismiss() {
        if (GlobalApp.sPrivacyAccepted) {
            AppLog.logInfo("广告曝光", "onADContentPrepared");
        }

        // Shows the shelf ad and puts the placeholder back at index 0 for the adapter to render.
        shelfAdView.setVisibility(View.VISIBLE);
        shelfItems.remove(ShelfAddPlaceholder.Instance());
        shelfItems.add(0, ShelfAddPlaceholder.Instance());

        if (layoutManager != null) {
            layoutManager.setSpanCount(shelfItems.isEmpty() ? 1 : 3);
        }
        if (adapter != null && !mRecyclerView.isComputingLayout()) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A shared marker item for the ad slot at the front of the shelf list; ShelfBookManager never
     * stores it.
     */
    public static final class ShelfAddPlaceholder implements ShelfItem, Serializable {

        private static final ShelfAddPlaceholder INSTANCE = new ShelfAddPlaceholder();

        public static final ShelfAddPlaceholder Instance() {
            return INSTANCE;
        }

        private ShelfAddPlaceholder() {
        }

        @Override
        public boolean equals(Object obj) {
            // Any ShelfAddPlaceholder counts as equal, so remove and contains also match an
            // instance created by deserialization.
            return obj == this || obj instanceof ShelfAddPlaceholder;
        }
    }
}
