/*
 * Shows the hot bookstore page as a paged, refreshable list in which each recommendation block
 * gets its own sub-adapter inside a DelegateAdapter on a VirtualLayoutManager. loadData resets
 * state and first tries a page-one response cached in a file less than 1800 seconds old; otherwise
 * requestData fetches the current page, and a successful page-one response is written back to that
 * cache. Pull-to-refresh, load-more and two EventBus message codes all lead to requestData,
 * sharing currentPage, lastPage and pageCounts so that a failed load can roll the page back. Two
 * AdView instances are created lazily, resumed and paused with fragment visibility, and destroyed
 * whenever state is reset or the view goes away; EventBus registration spans onCreate to
 * onDestroy.
 */
package com.pelsatra.reader.bookstore;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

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
import com.pelsatra.reader.entity.FullRec;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.FileHelper;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotBookStoreFragment extends BaseRecyclerFragment {
    /**
     * Page to fall back to when a request fails; refresh and load-more set it before requestData
     * runs with the new currentPage.
     */
    private int lastPage = 1;
    private int currentPage = 1;
    /**
     * Total page count, read only from page one and compared with currentPage to decide whether
     * load-more has anything left.
     */
    private int pageCounts;

    private DelegateAdapter delegateAdapter;
    /**
     * On pages after the first, type-2 blocks append into this single adapter instead of adding
     * new ones; a refresh or reset sets it back to null.
     */
    private LinearAdapter linearAdapter;

    /**
     * Number of ad slots placed since the last reset: the first type-3 block takes the first ad,
     * the second takes the second, and any later type-3 block adds nothing.
     */
    private int adIndex;
    private AdView firstAdView;
    private AdView secondAdView;
    private AdAdapter firstAdAdapter;
    private AdAdapter secondAdAdapter;

    /**
     * Set in initViews and read by loadData and saveCache, so initViews needs to have run before
     * either.
     */
    private String cacheFileName;

    @Override
    public void initViews() {
        setLoading(true, false);
        AppLog.logInfo("HotBookStoreFragment initView");
        // A recreated view starts again from page one, with any earlier ads destroyed before the
        // new layout manager and DelegateAdapter are built.
        lastPage = 1;
        currentPage = 1;
        pageCounts = 0;
        adIndex = 0;
        if (firstAdView != null) {
            firstAdView.destroy();
        }

        if (secondAdView != null) {
            secondAdView.destroy();
        }

        firstAdView = null;
        secondAdView = null;
        firstAdAdapter = null;
        secondAdAdapter = null;
        linearAdapter = null;
        onVisibilityChanged(false);
        VirtualLayoutManager layoutManager = new VirtualLayoutManager(appContext);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        delegateAdapter = new DelegateAdapter(layoutManager);
        mRecyclerView.setAdapter(delegateAdapter);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A refresh starts over at page 1 with the ad slots free again; lastPage equals
                // currentPage, so a failure keeps page 1.
                adIndex = 0;
                currentPage = 1;
                lastPage = currentPage;
                requestData();
            }
        }).setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Example: on page 2, lastPage becomes 2 and currentPage 3; if the request fails,
                // onError sets currentPage back to 2.
                lastPage = currentPage;
                currentPage++;
                requestData();
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Re-posts the scrolled state on every scroll so the title bar tracks the list
                // position.
                adjustTitleBarForStatusBar();
            }
        });
        cacheFileName = CachePaths.getHotBookStorePath();

    }

    @Override
    public void onFragmentShow() {
        super.onFragmentShow();
        adjustTitleBarForStatusBar();
    }

    // Posts whether the list has been scrolled away from its first item.
    private void adjustTitleBarForStatusBar() {
        if (mRecyclerView == null) {
            return;
        }
        VirtualLayoutManager layoutManager = (VirtualLayoutManager) mRecyclerView.getLayoutManager();
        Message message = Message.obtain();
        message.what = 2147483640;
        // A missing layout manager gives false; a result of -1, meaning no item is fully visible,
        // counts as scrolled and gives true.
        message.obj = layoutManager != null && layoutManager.findFirstCompletelyVisibleItemPosition() != 0;
        EventBus.getDefault().post(message);
    }

    @Override
    public void loadData() {
        AppLog.logInfo("HotBookStoreFragment initData");
        // Clears paging, ads and adapters first, so a cached response is bound as page one.
        resetState();

        int time = 0;
        String cacheData = "";
        String content = FileHelper.readText(cacheFileName, "utf-8");
        try {
            // The cache is a JSON object holding hot_rec_time in seconds and cache_hot_rec, the
            // ResultData string written by saveCache; a read or parse failure leaves time 0 and
            // cacheData empty, which leads to a network request.
            if (!TextUtils.isEmpty(content)) {
                JSONObject jsonObject = new JSONObject(content);
                time = jsonObject.getInt("hot_rec_time");
                cacheData = jsonObject.getString("cache_hot_rec");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The cached response is used for up to 1800 seconds.
        if (DateUtil.currentTimeSeconds() - time <= 1800 && !TextUtils.isEmpty(cacheData)) {
            // Example: saved at 1000 s and read at 2700 s gives 1700 ≤ 1800, so the cache is used;
            // at 2900 s the page is fetched. If the cached string no longer parses, it falls back
            // to requestData.
            JSONObject recommendReponse = JsonUtils.parseObject(cacheData);
            if (recommendReponse != null) {
                loadRecommendData(recommendReponse);
                AppLog.logInfo("HotBookStoreFragment initData3");
            } else {
                requestData();
                AppLog.logInfo("HotBookStoreFragment initData4");
            }
        } else {
            requestData();
        }

        AppLog.logInfo("HotBookStoreFragment initData5");
    }

    @Override
    public void onRetry() {
        // The spinner goes back on and the error view away before the same page is requested
        // again.
        setLoading(true, false);
        setErrorVisible(false, false);
        requestData();
    }

    @Override
    public View createView() {
        return super.createView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The ads are released together with the view; their adapters stay until resetState or
        // initViews clears them.
        if (firstAdView != null) {
            firstAdView.destroy();
        }

        if (secondAdView != null) {
            secondAdView.destroy();
        }

        firstAdView = null;
        secondAdView = null;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so events stop reaching the fragment once it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void showFragment() {
        super.showFragment();
        // Ad playback follows fragment visibility: resumed here and paused in hideFragment.
        if (firstAdView != null) {
            firstAdView.resume();
        }

        if (secondAdView != null) {
            secondAdView.resume();
        }
    }

    @Override
    public void hideFragment() {
        super.hideFragment();
        if (firstAdView != null) {
            firstAdView.pause();
        }

        if (secondAdView != null) {
            secondAdView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(Message event) {
        // Both message codes are handled the same way: any scrolling is stopped if the refresh
        // layout is mid-gesture, state is reset, and autoRefresh(0) starts a refresh at once,
        // which runs the onRefresh listener and so requestData.
        if (event.what == 2147483634) {
            if (mRefreshLayout.getState() == RefreshState.PullDownToRefresh
                    || mRefreshLayout.getState() == RefreshState.PullUpToLoad
                    || mRefreshLayout.getState() == RefreshState.ReleaseToRefresh
                    || mRefreshLayout.getState() == RefreshState.ReleaseToLoad
                    || mRefreshLayout.getState() == RefreshState.ReleaseToTwoLevel) {
                mRecyclerView.stopScroll();
            }
            resetState();
            mRefreshLayout.autoRefresh(0);
        } else if (event.what == 2147483633) {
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

    private void requestData() {
        // page_id is always 1 and page is currentPage; the JSON is base64-encoded into the signed
        // parameters, the call runs on the io scheduler, and results arrive on the main thread.
        JSONObject jsonObject = JsonUtils.newJsonObject();
        JsonUtils.putValue(jsonObject, "page_id", 1);
        JsonUtils.putValue(jsonObject, "page", currentPage);

        String interfaceName = "/index/bookstore_v0130/index";
        Map<String, String> params = ApiClient.buildRequestParams(interfaceName, ApiClient.base64Json(jsonObject));
        ApiClient.getAppApi().request(interfaceName, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering the subscription lets the base class dispose it together
                        // with the fragment.
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(Object o) {
                        String response = (String) o;
                        handleResponse(response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        t.fillInStackTrace().printStackTrace();
                        RefreshState state = mRefreshLayout.getState();
                        // The page is rolled back first; then whichever indicator is active is
                        // closed, and when neither a refresh nor a load is running (the first
                        // load), the error view with retry is shown instead.
                        currentPage = lastPage;
                        if (state == RefreshState.Refreshing) {
                            mRefreshLayout.finishRefresh();
                        } else if (state == RefreshState.Loading) {
                            mRefreshLayout.finishLoadMore();
                        } else {
                            setErrorVisible(true, false);
                            setLoading(false, true);
                        }

                    }

                    @Override
                    public void onComplete() {

                    }

                    public void handleResponse(String response) {
                        // Only ServerNo "SN000" with ResultData.status 1 counts as success;
                        // otherwise the server message is toasted or the code goes to
                        // ApiClient.handleErrorCode, and control falls through to onError so the
                        // page is rolled back.
                        JSONObject jsonObject = JsonUtils.parseObject(response);
                        String serverNo = JsonUtils.optString(jsonObject, "ServerNo");

                        if ("SN000".equals(serverNo)) {
                            JSONObject resultData = JsonUtils.optJSONObject(jsonObject, "ResultData");
                            int status = JsonUtils.optInt(resultData, "status");

                            if (status == 1) {
                                // Only page one is cached, because loadData binds the cache as
                                // page one.
                                if (currentPage == 1) {
                                    saveCache(resultData.toString());
                                }

                                loadRecommendData(resultData);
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

    private void saveCache(String data) {
        // Stores the current time in seconds next to the raw ResultData string; if a JSON put
        // fails, nothing is written.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("hot_rec_time", DateUtil.currentTimeSeconds());
            jsonObject.put("cache_hot_rec", data);
            FileHelper.writeBytes(cacheFileName, jsonObject.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadRecommendData(JSONObject resultData) {
        List<FullRec> recommends = new ArrayList<>();
        if (currentPage == 1) {
            // Later pages keep the count that page one reported.
            pageCounts = JsonUtils.optInt(resultData, "page_counts");
        }

        JSONArray array = JsonUtils.optJSONArray(resultData, "recommend_data");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = JsonUtils.optArrayObject(array, i);
            FullRec recommend = ApiParser.parseFullRec(object);
            // Ad blocks are dropped before binding when ads are turned off, so they take no ad
            // slot.
            if (recommend.showType == 3 && AdStatistics.isAdDisabled()) {
                continue;
            }

            recommends.add(recommend);
        }

        bindRecommends(recommends);
    }

    private void bindRecommends(List<FullRec> recommends) {
        // The refresh layout's state shows how this data arrived: load-more appends, pull refresh
        // replaces, anything else is the first load.
        RefreshState state = mRefreshLayout.getState();
        if (state == RefreshState.Loading) {
            // Example: with pageCounts 3, finishing the load of page 3 marks no more data; loading
            // page 2 only finishes the load.
            if (currentPage >= pageCounts) {
                mRefreshLayout.finishLoadMoreWithNoMoreData();
            } else {
                mRefreshLayout.finishLoadMore();
            }
        } else if (state == RefreshState.Refreshing) {
            mRefreshLayout.finishRefresh();
            mRefreshLayout.setNoMoreData(currentPage >= pageCounts);
            // On a pull refresh the old blocks are removed only now that new data has arrived.
            delegateAdapter.clear();
            linearAdapter = null;
        } else {
            setLoading(false, true);
            mRefreshLayout.setNoMoreData(currentPage >= pageCounts);
        }

        // Blocks are added in response order, one sub-adapter per showType; any type not listed
        // here is skipped.
        for (FullRec recommend : recommends) {
            if (recommend.showType == 13) {
                delegateAdapter.addAdapter(new BannerAdapter(appContext, recommend));
            } else if (recommend.showType == 2) {
                // On page one, each type-2 block gets its own LinearAdapter and divider, none kept
                // in linearAdapter; each is given the item count in front of it.
                if (currentPage == 1) {
                    delegateAdapter.addAdapter(new LinearAdapter(appContext, recommend, delegateAdapter.getItemCount()));
                    delegateAdapter.addAdapter(new DividerAdapter(appContext));
                } else {
                    if (linearAdapter == null) {
                        linearAdapter = new LinearAdapter(appContext, recommend, delegateAdapter.getItemCount());
                        delegateAdapter.addAdapter(linearAdapter);
                    } else {
                        linearAdapter.addRecommends(recommend.recommends);
                    }
                }
            } else if (recommend.showType == 3) {
                if (adIndex == 0) {
                    addFirstAd();
                } else if (adIndex == 1) {
                    addSecondAd();
                }
            } else if (recommend.showType == 4) {
                Column4xRow2Adapter adapter = new Column4xRow2Adapter(appContext, recommend);
                delegateAdapter.addAdapter(adapter);
                // The new block is notified after a refresh only when the RecyclerView is not in a
                // layout pass, since RecyclerView throws when notified during one.
                if (state == RefreshState.Refreshing && !mRecyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                }
            } else if (recommend.showType == 5) {
                delegateAdapter.addAdapter(new OnePlusAndColumn4xRow1Adapter(appContext, recommend));
            } else if (recommend.showType == 7) {
                delegateAdapter.addAdapter(new Column2xRow2Adapter(appContext, recommend));
            } else if (recommend.showType == 8) {
                delegateAdapter.addAdapter(new Column4xRow1Adapter(appContext, recommend));
            } else if (recommend.showType == 9) {
                delegateAdapter.addAdapter(new HorizontalScrollAdapter(appContext, recommend));
            } else if (recommend.showType == 10) {
                delegateAdapter.addAdapter(new PictureGridColumn2xRow2Adapter(appContext, recommend));
            } else if (recommend.showType == 11) {
                delegateAdapter.addAdapter(new MixedHorizontalScrollAdapter(appContext, recommend));
            } else if (recommend.showType == 14) {
                delegateAdapter.addAdapter(new NavigatorAdapter(appContext, recommend));
            }
        }
    }

    private void addFirstAd() {
        // The AdView and its adapter are created once and reused until a reset, so after a refresh
        // clears the DelegateAdapter the same adapter is added again.
        if (firstAdView == null) {
            firstAdView = AdView.create(activity, "6");
            firstAdAdapter = new AdAdapter(firstAdView);
        }
        delegateAdapter.addAdapter(firstAdAdapter);
        delegateAdapter.addAdapter(new DividerAdapter(appContext));
        adIndex++;
    }

    private void addSecondAd() {
        if (secondAdView == null) {
            secondAdView = AdView.create(activity, "7");
            secondAdAdapter = new AdAdapter(secondAdView);
        }
        delegateAdapter.addAdapter(secondAdAdapter);
        delegateAdapter.addAdapter(new DividerAdapter(appContext));
        adIndex++;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    private void resetState() {
        // delegateAdapter is null until initViews creates it, hence the check; mRecyclerView is
        // dereferenced without one, so it must already exist.
        lastPage = 1;
        currentPage = 1;
        pageCounts = 0;
        adIndex = 0;
        if (firstAdView != null) {
            firstAdView.destroy();
        }

        if (secondAdView != null) {
            secondAdView.destroy();
        }

        firstAdView = null;
        secondAdView = null;
        firstAdAdapter = null;
        secondAdAdapter = null;
        linearAdapter = null;
        if (delegateAdapter != null) {
            delegateAdapter.clear();
        }
        mRecyclerView.setAdapter(delegateAdapter);
    }
}
