/*
 * Builds a paged recommendation feed in a RecyclerView from server JSON, with each entry shown by
 * its own vlayout sub-adapter, two ad slots, and a first-page cache that stays valid for 30
 * minutes. loadData either renders the cached first page or calls disposeAll, which requests the
 * current page. On success, disposeAll's handleResponse caches page 1 and passes the result to
 * renderData, which parses entries and hands them to renderList. renderList settles the refresh
 * layout's state and then appends adapters. The fields page, lastPage, pageCounts and adShowCount
 * are shared across these steps, and resetState, the refresh and load-more listeners, and EventBus
 * messages all change them.
 */
package com.pelsatra.reader.bookstore;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.fenbetec.ad.AdStatistics;
import com.fenbetec.ad.AdView;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.bookstore.adapter.AdAdapter;
import com.pelsatra.reader.bookstore.adapter.BannerAdapter;
import com.pelsatra.reader.bookstore.adapter.Column2xRow2Adapter;
import com.pelsatra.reader.bookstore.adapter.Column4xRow1Adapter;
import com.pelsatra.reader.bookstore.adapter.Column4xRow2Adapter;
import com.pelsatra.reader.bookstore.adapter.DividerAdapter;
import com.pelsatra.reader.bookstore.adapter.HorizontalScrollAdapter;
import com.pelsatra.reader.bookstore.adapter.LinearAdapter;
import com.pelsatra.reader.bookstore.adapter.MixedHorizontalScrollAdapter;
import com.pelsatra.reader.bookstore.adapter.NavigatorAdapter;
import com.pelsatra.reader.bookstore.adapter.OnePlusAndColumn4xRow1Adapter;
import com.pelsatra.reader.bookstore.adapter.PictureGridColumn2xRow2Adapter;
import com.pelsatra.reader.common.ApiParser;
import com.pelsatra.reader.common.BaseRecyclerFragment;
import com.pelsatra.reader.common.rx.BaseObserver;
import com.pelsatra.reader.entity.FullRec;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.FileHelper;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the default EventBus in onCreate and unregisters in onDestroy, so it gets
 * Message events for its whole lifetime.
 */
public class GirlBookStoreFragment extends BaseRecyclerFragment {

    /**
     * Holds one sub-adapter per rendered entry, in server order; it is cleared when a refresh
     * result arrives and in resetState.
     */
    private DelegateAdapter delegateAdapter;
    /**
     * After page 1, every type 2 entry is merged into this single adapter instead of adding a new
     * one; it is set back to null whenever the list is cleared.
     */
    private LinearAdapter lastLinearAdapter;
    /**
     * The ad views and their adapters are created lazily the first time a slot is filled, and
     * destroyed and nulled in resetState; onDestroyView destroys and nulls only the views.
     */
    private AdView topAdView;
    private AdView bottomAdView;
    private AdAdapter topAdAdapter;
    private AdAdapter bottomAdAdapter;
    /**
     * Total page count reported by the server, read only while page is 1; renderList compares page
     * with it to decide whether more data can be loaded.
     */
    private int pageCounts;
    /**
     * Number of ad slots placed since the last reset; only the values 0 and 1 place an ad, so it
     * stops at 2.
     */
    private int adShowCount;

    private String cacheFilePath;

    /**
     * Page to fall back to when a request fails, e.g. a load-more from page 2 sets lastPage=2 and
     * page=3, and onError puts page back to 2.
     */
    private int lastPage = 1;
    private int page = 1;

    @Override
    public void initViews() {
        AppLog.logInfo("GirlBookStoreFragment initView");
        setLoading(true, false);

        // The paging and ad fields are reset here too, so a recreated view starts from page 1 with
        // no stale ad or list adapters.
        lastPage = 1;
        page = 1;
        pageCounts = 0;
        adShowCount = 0;

        topAdView = null;
        bottomAdView = null;
        topAdAdapter = null;
        bottomAdAdapter = null;
        lastLinearAdapter = null;

        onVisibilityChanged(false);

        VirtualLayoutManager layoutManager = new VirtualLayoutManager(appContext);
        mRecyclerView.setLayoutManager(layoutManager);

        // The old delegate adapter is cleared before it is replaced by one bound to the new layout
        // manager.
        if (delegateAdapter != null) {
            delegateAdapter.clear();
        }
        delegateAdapter = new DelegateAdapter(layoutManager);
        mRecyclerView.setAdapter(delegateAdapter);

        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Refresh resets the ad count and requests page 1; the old items stay on screen
                // until renderList sees the Refreshing state and clears them.
                adShowCount = 0;

                page = 1;
                lastPage = page;
                disposeAll();
            }
        }).setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // The current page is kept in lastPage before incrementing, so a failed load-more
                // can step back.
                lastPage = page;
                page++;
                disposeAll();
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Republishes the scrolled-away flag on every scroll event.
                adjustTitleBarForStatusBar();
            }
        });

        cacheFilePath = CachePaths.getGirlBookStorePath();
    }

    @Override
    public void onFragmentShow() {
        super.onFragmentShow();

        // Republishes the flag when the fragment is shown, so receivers match the current scroll
        // position.
        adjustTitleBarForStatusBar();
    }

    // Posts whether the list is scrolled away from its first item
    private void adjustTitleBarForStatusBar() {
        if (mRecyclerView == null) return;

        VirtualLayoutManager mLayoutManager = (VirtualLayoutManager) mRecyclerView.getLayoutManager();

        Message message = Message.obtain();
        message.what = Integer.MAX_VALUE - 7;
        // Any position other than 0 counts as scrolled away; the flag is false when there is no
        // layout manager.
        message.obj = mLayoutManager != null && mLayoutManager.findFirstCompletelyVisibleItemPosition() != 0;
        EventBus.getDefault().post(message);
    }

    @Override
    public void loadData() {
        AppLog.logInfo("GirlBookStoreFragment initData");
        // State is reset first, so both the cache path and the network path render into an empty
        // list at page 1.
        resetState();

        // The defaults of 0 and an empty string make a missing or unreadable cache file fall
        // through to a network request.
        int recTime = 0;
        String cache = "";
        String content = FileHelper.readText(cacheFilePath, "utf-8");
        try {
            if (!TextUtils.isEmpty(content)) {
                JSONObject rootJson = new JSONObject(content);
                recTime = rootJson.getInt("girl_rec_time");
                cache = rootJson.getString("cache_girl_rec");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The cache is valid for 30*60 = 1800 seconds; e.g. saved at 1000 and read at 2900 gives
        // 1900 > 1800, so a fresh request is made.
        if (DateUtil.currentTimeSeconds() - recTime > 30 * 60 || TextUtils.isEmpty(cache)) {
            disposeAll();
        } else {
            // Cached text that no longer parses also falls back to a request.
            JSONObject jsonObject = JsonUtils.parseObject(cache);
            if (jsonObject != null) {
                renderData(jsonObject);
            } else {
                disposeAll();
            }
        }
    }

    @Override
    public void onRetry() {
        // Hides the error view and requests the current page again.
        setLoading(true, false);
        setErrorVisible(false, false);
        disposeAll();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Ad views are destroyed with the view, but their adapters stay until initViews or
        // resetState nulls them.
        if (topAdView != null) {
            topAdView.destroy();
        }
        if (bottomAdView != null) {
            bottomAdView.destroy();
        }

        topAdView = null;
        bottomAdView = null;
    }

    @Override
    public void showFragment() {
        super.showFragment();

        // Ads are resumed and paused in step with the fragment being shown or hidden.
        if (topAdView != null) {
            topAdView.resume();
        }
        if (bottomAdView != null) {
            bottomAdView.resume();
        }
    }

    @Override
    public void hideFragment() {
        super.hideFragment();

        if (topAdView != null) {
            topAdView.pause();
        }
        if (bottomAdView != null) {
            bottomAdView.pause();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(Message message) {
        // Both message codes are handled the same way: cancel any scroll while the header or
        // footer is being dragged, clear everything, then start a refresh, which runs onRefresh
        // and requests page 1.
        if (message.what == Integer.MAX_VALUE - 13) {
            if (mRefreshLayout.getState() == RefreshState.PullDownToRefresh
                    || mRefreshLayout.getState() == RefreshState.PullUpToLoad
                    || mRefreshLayout.getState() == RefreshState.ReleaseToRefresh
                    || mRefreshLayout.getState() == RefreshState.ReleaseToLoad
                    || mRefreshLayout.getState() == RefreshState.ReleaseToTwoLevel) {
                mRecyclerView.stopScroll();
            }

            resetState();
            mRefreshLayout.autoRefresh(0);
        } else if (message.what == Integer.MAX_VALUE - 14) {
            if (mRefreshLayout.getState() == RefreshState.PullDownToRefresh
                    || mRefreshLayout.getState() == RefreshState.PullUpToLoad
                    || mRefreshLayout.getState() == RefreshState.ReleaseToRefresh
                    || mRefreshLayout.getState() == RefreshState.ReleaseToLoad
                    || mRefreshLayout.getState() == RefreshState.ReleaseToTwoLevel) {
                mRecyclerView.stopScroll();
            }

            resetState();
            mRefreshLayout.autoRefresh(0);
        }
    }

    private void disposeAll() {
        // The request body carries page_id 3 and the current page; it is base64 encoded and passed
        // with the same path that is used for the request.
        JSONObject rootJson = JsonUtils.newJsonObject();
        JsonUtils.putValue(rootJson, "page_id", 3);
        JsonUtils.putValue(rootJson, "page", page);

        ApiClient.getRequest("/index/bookstore_v0130/index", ApiClient.buildRequestParams("/index/bookstore_v0130/index", ApiClient.base64Json(rootJson)))
                .subscribe(new BaseObserver() {
                    @Override
                    public void onNext(Object value) {
                        String dataJsonStr = (String) value;
                        handleResponse(dataJsonStr);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Tracks the subscription through the base class, so it can be disposed
                        // with the others.
                        addDisposable(d);
                    }

                    // Success needs ServerNo "SN000" and ResultData status 1; otherwise the server
                    // message or error code is shown and the failure is routed to onError.
                    public void handleResponse(String data) {
                        JSONObject jsonObject = JsonUtils.parseObject(data);
                        String serverNo = JsonUtils.optString(jsonObject, "ServerNo");
                        if ("SN000".equals(serverNo)) {
                            JSONObject resultData = JsonUtils.optJSONObject(jsonObject, "ResultData");
                            int status = JsonUtils.optInt(resultData, "status");
                            if (status == 1 && resultData != null) {
                                if (page == 1) {
                                    // Only page 1 is cached, so loadData can restore at most the
                                    // first page.
                                    saveCache(resultData.toString());
                                }
                                renderData(resultData);
                            } else {
                                String msg = JsonUtils.optString(resultData, "msg");
                                ToastUtil.showIconToast(2, msg);

                                onError(new Throwable());
                            }
                        } else {
                            ApiClient.handleErrorCode(serverNo);
                            onError(new Throwable());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Restores page to lastPage and then ends whichever refresh layout action
                        // is running; when neither a refresh nor a load-more is running (the first
                        // load), it shows the error view instead.
                        e.fillInStackTrace().printStackTrace();

                        RefreshState state = mRefreshLayout.getState();
                        page = lastPage;
                        if (state == RefreshState.Refreshing) {
                            mRefreshLayout.finishRefresh();
                        } else if (state == RefreshState.Loading) {
                            mRefreshLayout.finishLoadMore();
                        } else {
                            setErrorVisible(true, false);
                            setLoading(false, true);
                        }
                    }
                });
    }

    private void saveCache(String cache) {
        JSONObject rootJson = new JSONObject();
        try {
            // Writes the two keys that loadData reads: the save time in seconds and the ResultData
            // text.
            rootJson.put("girl_rec_time", DateUtil.currentTimeSeconds());
            rootJson.put("cache_girl_rec", cache);
            FileHelper.writeBytes(cacheFilePath, rootJson.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void renderData(JSONObject resultData) {
        List<FullRec> fullRecList = new ArrayList<>();

        // pageCounts is taken only from page 1, so later pages keep the first page's total.
        if (page == 1) {
            pageCounts = JsonUtils.optInt(resultData, "page_counts");
        }

        JSONArray recData = JsonUtils.optJSONArray(resultData, "recommend_data");
        // A missing recommend_data array gives an empty list, which still goes to renderList so
        // the refresh layout state is settled.
        for (int i = 0; recData != null && i < recData.length(); i++) {
            JSONObject obj = JsonUtils.optArrayObject(recData, i);
            FullRec fullRec = ApiParser.parseFullRec(obj);

            // Type 3 entries are dropped when ads are disabled, so they never reach the ad slot
            // logic.
            if (fullRec.showType == 3) {
                if (AdStatistics.isAdDisabled()) {
                    continue;
                }
            }
            fullRecList.add(fullRec);
        }

        renderList(fullRecList);
    }

    private void renderList(List<FullRec> fullRecList) {
        // Loading finishes a load-more and marks no more data once page >= pageCounts (e.g. page 3
        // of 3); Refreshing finishes, then clears the old list just before the new one is added;
        // otherwise this is the first load and the loading view is hidden.
        RefreshState state = mRefreshLayout.getState();
        if (state == RefreshState.Loading) {
            if (page >= pageCounts) {
                mRefreshLayout.finishLoadMoreWithNoMoreData();
            } else {
                mRefreshLayout.finishLoadMore();
            }
        } else if (state == RefreshState.Refreshing) {
            mRefreshLayout.finishRefresh();
            mRefreshLayout.setNoMoreData(page >= pageCounts);

            delegateAdapter.clear();
            // Dropping the merged list adapter makes the type 2 entries of the new page 1 start
            // fresh.
            lastLinearAdapter = null;
        } else {
            setLoading(false, true);
            mRefreshLayout.setNoMoreData(page >= pageCounts);
        }

        // Each entry is mapped to an adapter by showType; types with no branch are ignored.
        for (FullRec fullRec : fullRecList) {
            if (fullRec.showType == 13) {
                delegateAdapter.addAdapter(new BannerAdapter(appContext, fullRec));
            } else if (fullRec.showType == 2) {
                // On page 1 each type 2 entry gets its own list adapter plus a divider; on later
                // pages the first type 2 entry creates one adapter at the current item count and
                // every later one adds its recommends to it.
                if (page == 1) {
                    delegateAdapter.addAdapter(new LinearAdapter(appContext, fullRec, delegateAdapter.getItemCount()));
                    delegateAdapter.addAdapter(new DividerAdapter(appContext));
                } else {
                    if (lastLinearAdapter == null) {
                        lastLinearAdapter = new LinearAdapter(appContext, fullRec, delegateAdapter.getItemCount());
                        delegateAdapter.addAdapter(lastLinearAdapter);
                    } else {
                        lastLinearAdapter.addRecommends(fullRec.recommends);
                    }
                }
            } else if (fullRec.showType == 3) {
                // The first type 3 entry fills the top ad slot, the second the bottom slot; later
                // ones are skipped until a refresh or resetState sets the count back to 0.
                if (adShowCount == 0) {
                    showErrorView();
                } else if (adShowCount == 1) {
                    showBottomAd();
                }
            } else if (fullRec.showType == 4) {
                Column4xRow2Adapter adapter = new Column4xRow2Adapter(appContext, fullRec);
                delegateAdapter.addAdapter(adapter);
                // The notify is only made during a refresh and outside a layout pass, because
                // RecyclerView throws if its data is changed while it is computing a layout.
                if (state == RefreshState.Refreshing && !mRecyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                }
            } else if (fullRec.showType == 5) {
                delegateAdapter.addAdapter(new OnePlusAndColumn4xRow1Adapter(appContext, fullRec));
            } else if (fullRec.showType == 7) {
                delegateAdapter.addAdapter(new Column2xRow2Adapter(appContext, fullRec));
            } else if (fullRec.showType == 8) {
                delegateAdapter.addAdapter(new Column4xRow1Adapter(appContext, fullRec));
            } else if (fullRec.showType == 9) {
                delegateAdapter.addAdapter(new HorizontalScrollAdapter(appContext, fullRec));
            } else if (fullRec.showType == 10) {
                delegateAdapter.addAdapter(new PictureGridColumn2xRow2Adapter(appContext, fullRec));
            } else if (fullRec.showType == 11) {
                delegateAdapter.addAdapter(new MixedHorizontalScrollAdapter(appContext, fullRec));
            } else if (fullRec.showType == 14) {
                delegateAdapter.addAdapter(new NavigatorAdapter(appContext, fullRec));
            }
        }
    }

    private void showErrorView() {
        // Creates the AdView for slot "6" and its adapter only once per reset; later calls reuse
        // the same adapter, then append it with a divider and count the slot.
        if (topAdView == null) {
            topAdView = AdView.create(activity, "6");
            topAdAdapter = new AdAdapter(topAdView);
        }

        delegateAdapter.addAdapter(topAdAdapter);
        delegateAdapter.addAdapter(new DividerAdapter(appContext));
        adShowCount++;
    }

    private void showBottomAd() {
        // Same as the top slot, using slot "7" for the second ad position.
        if (bottomAdView == null) {
            bottomAdView = AdView.create(activity, "7");
            bottomAdAdapter = new AdAdapter(bottomAdView);
        }

        delegateAdapter.addAdapter(bottomAdAdapter);
        delegateAdapter.addAdapter(new DividerAdapter(appContext));
        adShowCount++;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
    }

    /**
     * Brings paging back to page 1, destroys and drops both ad views so the next render creates
     * new ones, and clears the list; mRecyclerView must already exist when this is called.
     */
    private void resetState() {
        lastPage = 1;
        page = 1;
        pageCounts = 0;
        adShowCount = 0;

        if (topAdView != null) {
            topAdView.destroy();
        }
        if (bottomAdView != null) {
            bottomAdView.destroy();
        }
        topAdView = null;
        bottomAdView = null;
        topAdAdapter = null;
        bottomAdAdapter = null;
        lastLinearAdapter = null;
        if (delegateAdapter != null) {
            delegateAdapter.clear();
        }
        // Reattaches the delegate adapter so the RecyclerView rebinds from the cleared state; if
        // no delegate adapter exists yet, this sets a null adapter.
        mRecyclerView.setAdapter(delegateAdapter);
    }
}
