/*
 * Builds a paged book-store home list from recommendation sections. Each section gets a row
 * adapter chosen by its showType, and all of them are stacked in one DelegateAdapter on a
 * VirtualLayoutManager. Data comes either from a half-hour file cache on first load or from a page
 * request, whose page-1 result is rewritten to that cache; both paths end in showRecommend and
 * renderList. The refresh layout's listeners only move the page counters and fire the request,
 * while renderList and the request's error path close the matching refresh or load-more state. The
 * fields page, prevPage, pageCount, adCount and linearAdapter are shared paging state that
 * resetState, initViews and pull-to-refresh put back to their start.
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

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 男生书库
 */
public class BoyBookStoreFragment extends BaseRecyclerFragment {

    /**
     * Holds every section adapter in display order; clear() on refresh or reset empties the list
     * before new sections are appended.
     */
    private DelegateAdapter delegateAdapter;

    /**
     * Load-more target for type-2 sections after page 1: the first such section on a later page
     * creates it, and later ones append their recommends to it; null again after refresh or reset.
     */
    private LinearAdapter linearAdapter;

    /**
     * Top ad view and its adapter, created for the first type-3 section and reused across
     * pull-to-refresh until destroyed and nulled.
     */
    private AdView topAdView;
    private AdAdapter topAdAdapter;

    /**
     * Bottom ad counterpart, created for the second type-3 section.
     */
    private AdView bottomAdView;
    private AdAdapter bottomAdAdapter;

    /**
     * prevPage is the page to fall back to when a request fails, page is the one being requested,
     * and pageCount is the total read from a page-1 response.
     */
    private int prevPage = 1;
    private int page = 1;
    private int pageCount;
    private boolean loading = false;

    /**
     * Number of ads placed since the last refresh or reset; load-more keeps it, so once both ads
     * are in, later pages add no more ads.
     */
    private int adCount;

    private String cacheFile;

    @Override
    public void initViews() {
        // Starts from the loading view with paging and ad state back at the start; previous ad
        // views are destroyed before the fields drop them.
        setLoading(true, false);
        AppLog.logInfo("BoyBookStoreFragment initView");
        prevPage = 1;
        page = 1;
        pageCount = 0;
        adCount = 0;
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
        linearAdapter = null;
        onVisibilityChanged(false);
        // A fresh layout manager and DelegateAdapter are bound each time views are built, so
        // sections from an older view are not carried over.
        VirtualLayoutManager virtualLayoutManager = new VirtualLayoutManager(appContext);
        mRecyclerView.setLayoutManager(virtualLayoutManager);
        delegateAdapter = new DelegateAdapter(virtualLayoutManager);
        mRecyclerView.setAdapter(delegateAdapter);

        // Refresh restarts at page 1 with no ads counted; load-more stores the current page in
        // prevPage before advancing so a failed request can step back. Both only fire the request,
        // and the response or error closes the refresh state.
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                adCount = 0;
                page = 1;
                prevPage = page;
                disposeAll();
            }
        }).setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                prevPage = page;
                page++;
                disposeAll();
            }
        });

        // Each scroll re-posts the title-bar message so receivers follow whether the first item is
        // fully visible.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                adjustTitleBarForStatusBar();
            }
        });

        cacheFile = CachePaths.getBoyBookStorePath();
    }

    @Override
    public void onFragmentShow() {
        super.onFragmentShow();
        adjustTitleBarForStatusBar();
    }

    /**
     * Posts a Message whose obj is true only when the layout manager exists and its first
     * completely visible position is not 0, e.g. after scrolling past the top item; with no layout
     * manager it posts false.
     */
    private void adjustTitleBarForStatusBar() {
        if (mRecyclerView == null) {
            return;
        }
        VirtualLayoutManager layoutParams = (VirtualLayoutManager) mRecyclerView.getLayoutManager();
        Message event = Message.obtain();
        event.what = 2147483640;
        event.obj = layoutParams != null
                && layoutParams.findFirstCompletelyVisibleItemPosition() != 0;
        EventBus.getDefault().post(event);
    }

    @Override
    public void loadData() {
        AppLog.logInfo("BoyBookStoreFragment initData");
        resetState();
        int cacheTime = 0;
        String cacheContent = "";
        try {
            // The cache is a JSON object holding boy_rec_time in seconds and the page-1 result as
            // the string cache_boy_rec; with no file text, cacheTime stays 0 and cacheContent
            // stays empty.
            String json = FileHelper.readText(cacheFile, "utf-8");
            if (!TextUtils.isEmpty(json)) {
                JSONObject object = new JSONObject(json);
                cacheTime = object.getInt("boy_rec_time");
                cacheContent = object.getString("cache_boy_rec");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int Limit = 30 * 60;// 半小时
        // Requests from the server when the cache is over 1800 seconds old or empty: saved at 1000
        // and now 2900 gives 1900 > 1800, so a request goes out. A missing cache gives an age
        // equal to the current time and also requests.
        if (DateUtil.currentTimeSeconds() - cacheTime > Limit || TextUtils.isEmpty(cacheContent)) {
            disposeAll();
        } else {
            JSONObject jsonObject = JsonUtils.parseObject(cacheContent);
            if (jsonObject != null) {
                // Cached data goes through the same rendering as a response; with the layout idle,
                // renderList takes its final branch and hides the loading view.
                showRecommend(jsonObject);
            } else {
                disposeAll();
            }
        }
    }

    @Override
    public void onRetry() {
        setLoading(true, false);
        setErrorVisible(false, false);
        disposeAll();
    }

    @Override
    public void onDestroy() {
        // Pairs with register in onCreate so the event bus stops delivering to this fragment once
        // it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void showFragment() {
        super.showFragment();
        // Ad views follow fragment visibility: resumed here, paused in hideFragment.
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
    public void onEventBus(Message event) {
        // Both message codes restart the list the same way: stop a drag-time scroll, reset paging
        // and ads, then trigger a refresh without delay, which requests page 1.
        if (event.what == 2147483634) {
            stopScrollIfPulling();
            resetState();
            mRefreshLayout.autoRefresh(0);
        } else if (event.what == 2147483633) {
            stopScrollIfPulling();
            resetState();
            mRefreshLayout.autoRefresh(0);
        }
    }

    private void disposeAll() {
        // Sends a request for the current page with a base64-encoded JSON body holding page_id 2
        // and page; each subscription is handed to addDisposable.
        JSONObject jsonParent = JsonUtils.newJsonObject();
        JsonUtils.putValue(jsonParent, "page_id", 2);
        JsonUtils.putValue(jsonParent, "page", page);
        ApiClient.getRequest("/index/bookstore_v0130/index",
                ApiClient.buildRequestParams("/index/bookstore_v0130/index", ApiClient.base64Json(jsonParent)))
                .subscribe(new BaseObserver() {
                    @Override
                    public void onNext(Object response) {
                        handleResponse((String) response);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    public void handleResponse(String responseData) {
                        JSONObject rQueryServer = JsonUtils.parseObject(responseData);
                        String serverNo = JsonUtils.optString(rQueryServer, "ServerNo");
                        // Only a ServerNo of SN000 with status 1 renders; any other outcome shows
                        // a toast or runs error-code handling, then falls through to onError,
                        // which rolls the page back.
                        if ("SN000".equals(serverNo)) {
                            JSONObject resultObj = JsonUtils.optJSONObject(rQueryServer, "ResultData");
                            if (JsonUtils.optInt(resultObj, "status") == 1 && resultObj != null) {
                                // Only page 1 is cached, so a cached load always starts from the
                                // first page.
                                if (page == 1) {
                                    saveCache(resultObj.toString());
                                }
                                showRecommend(resultObj);
                                return;
                            }
                            ToastUtil.showIconToast(2,
                                    JsonUtils.optString(resultObj, "msg"));
                        } else {
                            ApiClient.handleErrorCode(serverNo);
                        }
                        onError(new Throwable());
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.fillInStackTrace().printStackTrace();
                        RefreshState state = mRefreshLayout.getState();
                        // Restores the page from before the attempt: load-more from 1 sets page 2,
                        // and a failure sets it back to 1, so the next load-more asks for page 2
                        // again. The state then picks which indicator to close; outside a refresh
                        // or load-more, the error view replaces the loading view.
                        page = prevPage;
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

    /**
     * Stamps the result with the current time in seconds so loadData can apply its half-hour
     * limit.
     */
    private void saveCache(String cacheRec) {
        JSONObject object = new JSONObject();
        try {
            object.put("boy_rec_time", DateUtil.currentTimeSeconds());
            object.put("cache_boy_rec", cacheRec);
            FileHelper.writeBytes(cacheFile, object.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showRecommend(JSONObject resultObj) {
        List<FullRec> rList = new ArrayList<FullRec>();

        // pageCount is read only from page 1, so later pages compare against the total seen at the
        // start.
        if (page == 1) {
            pageCount = JsonUtils.optInt(resultObj, "page_counts");
        }

        JSONArray jsonArray = JsonUtils.optJSONArray(resultObj, "recommend_data");
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject obj = JsonUtils.optArrayObject(jsonArray, i);
            FullRec fullRec = ApiParser.parseFullRec(obj);
            // Ad sections are dropped before rendering when ads are disabled, so they neither take
            // a slot nor raise adCount.
            if (fullRec.showType == 3 && AdStatistics.isAdDisabled()) {
                // skip show ad
            } else {
                rList.add(fullRec);
            }
        }

        renderList(rList);
    }

    private void renderList(List<FullRec> rList) {
        // The refresh state on entry decides the setup. Load-more closes with no-more-data once
        // page reaches pageCount (page 3 of 3 stops further loads). Refresh clears all sections
        // and the load-more adapter before rebuilding. An idle layout, as on a cached load, just
        // leaves the loading view.
        RefreshState curState = mRefreshLayout.getState();
        if (curState == RefreshState.Loading) {
            if (page >= pageCount) {
                mRefreshLayout.finishLoadMoreWithNoMoreData();
            } else {
                mRefreshLayout.finishLoadMore();
            }
        } else if (curState == RefreshState.Refreshing) {
            mRefreshLayout.finishRefresh();
            mRefreshLayout.setNoMoreData(page >= pageCount);
            delegateAdapter.clear();
            linearAdapter = null;
        } else {
            setLoading(false, true);
            mRefreshLayout.setNoMoreData(page >= pageCount);
        }

        for (FullRec rec : rList) {
            if (rec.showType == 13) {//bigBanner
                BannerAdapter adapter = new BannerAdapter(appContext, rec);
                delegateAdapter.addAdapter(adapter);
            } else if (rec.showType == 2) {//lineType
                // On page 1, each list section gets its own adapter plus a divider; on later
                // pages, list sections merge into one adapter that keeps growing across pages,
                // with no divider. The current total item count is passed in at creation.
                if (page == 1) {
                    delegateAdapter.addAdapter(new LinearAdapter(appContext, rec, delegateAdapter.getItemCount()));
                    delegateAdapter.addAdapter(new DividerAdapter(appContext));
                } else {
                    if (linearAdapter == null) {
                        linearAdapter = new LinearAdapter(appContext, rec, delegateAdapter.getItemCount());
                        delegateAdapter.addAdapter(linearAdapter);
                    } else {
                        linearAdapter.addRecommends(rec.recommends);
                    }
                }
            } else if (rec.showType == 3) {//ad
                // The first type-3 entry places the top ad, the second the bottom ad; later
                // type-3 entries are skipped.
                if (adCount == 0) {
                    showErrorView();
                } else if (adCount == 1) {
                    addBottomAd();
                }
            } else if (rec.showType == 4) {//GridView
                Column4xRow2Adapter adapter = new Column4xRow2Adapter(appContext, rec);
                delegateAdapter.addAdapter(adapter);
                // A new grid during refresh is also notified, but only outside a layout pass,
                // because RecyclerView throws on data-change notices while computing layout.
                if (curState == RefreshState.Refreshing
                        && !mRecyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                }
            } else if (rec.showType == 5) {//Grid1Xface2X
                OnePlusAndColumn4xRow1Adapter adapter = new OnePlusAndColumn4xRow1Adapter(appContext, rec);
                delegateAdapter.addAdapter(adapter);
            } else if (rec.showType == 7) {//Grid2X
                Column2xRow2Adapter adapter = new Column2xRow2Adapter(appContext, rec);
                delegateAdapter.addAdapter(adapter);
            } else if (rec.showType == 8) {//Grid4X
                Column4xRow1Adapter adapter = new Column4xRow1Adapter(appContext, rec);
                delegateAdapter.addAdapter(adapter);
            } else if (rec.showType == 9) {//lineScroll
                HorizontalScrollAdapter adapter = new HorizontalScrollAdapter(appContext, rec);
                delegateAdapter.addAdapter(adapter);
            } else if (rec.showType == 10) {//GridPicCharDouble
                PictureGridColumn2xRow2Adapter adapter = new PictureGridColumn2xRow2Adapter(appContext, rec);
                delegateAdapter.addAdapter(adapter);
            } else if (rec.showType == 11) {//lineScrollCharPic
                MixedHorizontalScrollAdapter adapter = new MixedHorizontalScrollAdapter(appContext, rec);
                delegateAdapter.addAdapter(adapter);
            } else if (rec.showType == 14) {//NavType
                NavigatorAdapter adapter = new NavigatorAdapter(appContext, rec);
                delegateAdapter.addAdapter(adapter);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Ad views are destroyed with the view, while the ad adapters keep their references; a
        // later ad section sees a null view and creates both anew.
        if (topAdView != null) {
            topAdView.destroy();
        }
        if (bottomAdView != null) {
            bottomAdView.destroy();
        }
        topAdView = null;
        bottomAdView = null;
    }

    private void showErrorView() {
        // Adds the top ad followed by a divider. The view and adapter are made once and reused
        // after pull-to-refresh, and adCount rises so the next ad section goes to the bottom.
        if (topAdView == null) {
            topAdView = AdView.create(activity, "6");
            topAdAdapter = new AdAdapter(topAdView);
        }
        delegateAdapter.addAdapter(topAdAdapter);
        delegateAdapter.addAdapter(new DividerAdapter(appContext));
        adCount++;
    }

    private void addBottomAd() {
        // Same pattern for the bottom ad; afterwards adCount is 2, and further ad sections are
        // skipped until adCount is reset.
        if (bottomAdView == null) {
            bottomAdView = AdView.create(activity, "7");
            bottomAdAdapter = new AdAdapter(bottomAdView);
        }
        delegateAdapter.addAdapter(bottomAdAdapter);
        delegateAdapter.addAdapter(new DividerAdapter(appContext));
        adCount++;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, matching the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    private void resetState() {
        // Returns paging and ad counts to the start, destroys ad views, empties the section list
        // and reattaches the adapter. It reads mRecyclerView without a null check, so it needs the
        // views built by initViews.
        prevPage = 1;
        page = 1;
        pageCount = 0;
        adCount = 0;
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
        linearAdapter = null;
        if (delegateAdapter != null) {
            delegateAdapter.clear();
        }
        mRecyclerView.setAdapter(delegateAdapter);
    }

    private void stopScrollIfPulling() {
        // Halts list scrolling only while the refresh layout is being dragged or sits in a release
        // state, before the list is cleared and refreshed.
        if (mRefreshLayout.getState() == RefreshState.PullDownToRefresh
                || mRefreshLayout.getState() == RefreshState.PullUpToLoad
                || mRefreshLayout.getState() == RefreshState.ReleaseToRefresh
                || mRefreshLayout.getState() == RefreshState.ReleaseToLoad
                || mRefreshLayout.getState() == RefreshState.ReleaseToTwoLevel) {
            mRecyclerView.stopScroll();
        }
    }

}
