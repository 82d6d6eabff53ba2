/*
 * Shows ranking categories for the request value sex 2 in a two-column grid, reusing a file cache
 * for up to 30 minutes before fetching from the network. initViews prepares the grid,
 * pull-to-refresh and cachePath. loadData attaches the adapter and calls
 * adjustTitleBarForStatusBar to choose between the cache and disposeAll's request. A successful
 * response is saved by saveCache, and both sources go through parseSortList into showSortList,
 * which refills sortInfos and notifies the adapter.
 */
package com.pelsatra.reader.rank;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.ApiParser;
import com.pelsatra.reader.common.BaseRecyclerFragment;
import com.pelsatra.reader.entity.SortInfo;
import com.pelsatra.reader.rank.adapter.SortAdapter;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.FileHelper;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 女
 */
public class GirlFragment extends BaseRecyclerFragment {

    /**
     * Passed to the adapter in loadData; showSortList clears and refills this same list instead of
     * assigning a new one.
     */
    private List<SortInfo> sortInfos = new ArrayList<>();
    private SortAdapter sortAdapter;
    /**
     * Assigned in initViews, so loadData's cache read depends on initViews having run first.
     */
    private String cachePath;

    @Override
    public void initViews() {
        setLoading(false,false);
        onVisibilityChanged(false);
        // Two spans: position 0 takes the full width and each later position one column, so
        // positions 1 and 2 form the second row.
        final GridLayoutManager layoutManager = new GridLayoutManager(appContext, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (position==0) ? layoutManager.getSpanCount() : 1;
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        // Load-more is disabled because the list arrives whole; pulling always refetches, whatever
        // the cache's age.
        mRefreshLayout.setEnableLoadMore(false).setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                disposeAll();
            }
        });

        cachePath = CachePaths.getGirlBookRankPath();
    }

    @Override
    public void loadData() {
        // Set before the cache is read so the first showSortList can notify it. The ranking
        // callbacks open RankListActivity with arguments 2 and 5 to 8; tapping a category opens
        // SortListActivity with it.
        mRecyclerView.setAdapter(sortAdapter = new SortAdapter(appContext,sortInfos).setListener(new SortAdapter.OnSortActionListener() {
            @Override
            public void onCollect() {
                startActivity(RankListActivity.newIntent(appContext,2,5));
            }

            @Override
            public void onFinish() {
                startActivity(RankListActivity.newIntent(appContext,2,6));
            }

            @Override
            public void onUpdate() {
                startActivity(RankListActivity.newIntent(appContext,2,7));
            }

            @Override
            public void onPursue() {
                startActivity(RankListActivity.newIntent(appContext,2,8));
            }

            @Override
            public void onItemClick(SortInfo sortInfo) {
                startActivity(SortListActivity.newIntent(appContext,sortInfo));
            }
        }));

        adjustTitleBarForStatusBar();
    }

    /**
     * Reads girl_sort_time and girl_sort from the cache file. A JSONException is printed and
     * leaves sortResult empty, which triggers a fetch below.
     */
    private void adjustTitleBarForStatusBar() {
        String response = FileHelper.readText(cachePath, "utf-8");
        int lastTime = 0;
        String sortResult = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            lastTime = jsonObject.getInt("girl_sort_time");
            sortResult = jsonObject.getString("girl_sort");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Refetches when nothing is cached or the entry is older than 1800 seconds: written at 500
        // and checked at 2400 gives 1900, so it fetches; checked at 2200 gives 1700, so the cache
        // is kept.
        if (TextUtils.isEmpty(sortResult) || DateUtil.currentTimeSeconds()-lastTime>30*60) {
            disposeAll();
        }else{
            // Cached text that no longer parses falls back to a fetch instead of leaving the grid
            // empty.
            JSONObject data = JsonUtils.parseObject(sortResult);
            if(data!=null){
                parseSortList(data);
            }else{
                disposeAll();
            }
        }
    }

    /**
     * Sends the base64-encoded JSON with sex 2 to /index/rank_v0130/library, subscribing on the IO
     * scheduler and observing on the main thread.
     */
    private void disposeAll() {
        JSONObject jsonObject = JsonUtils.newJsonObject();
        JsonUtils.putValue(jsonObject,"sex",2);
        final String path = "/index/rank_v0130/library";
        Map<String, String> requestParams = ApiClient.buildRequestParams(path, ApiClient.base64Json(jsonObject));
        ApiClient.getAppApi().request(path,requestParams).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public void onSubscribe(Disposable disposable) {
                addDisposable(disposable);
            }

            @Override
            public void onNext(Object response) {
                handleResponse((String) response);
            }

            // Only ServerNo "SN000" with ResultData.status 1 caches and shows the data, then
            // returns. Otherwise ResultData.msg is shown as a toast, or ApiClient.handleErrorCode
            // handles the server code, and control reaches onError.
            public void handleResponse(String response) {
                final JSONObject jsonObject = JsonUtils.parseObject(response);
                String serverNo = JsonUtils.optString(jsonObject, "ServerNo");
                if("SN000".equals(serverNo)){
                    JSONObject data = JsonUtils.optJSONObject(jsonObject, "ResultData");
                    int status = JsonUtils.optInt(data, "status");
                    if(status==1 && data!=null){
                        // Saved before parsing, so a load within the next 30 minutes reads from
                        // disk.
                        saveCache(data.toString());
                        parseSortList(data);
                        return;
                    }else{
                        String msg = JsonUtils.optString(data, "msg");
                        ToastUtil.showIconToast(2,msg);
                    }
                }else{
                    ApiClient.handleErrorCode(serverNo);
                }
                onError(new Throwable());
            }

            @Override
            public void onError(Throwable e) {
                // Ends the pull-to-refresh animation only if one is running.
                if(mRefreshLayout.getState() == RefreshState.Refreshing){
                    mRefreshLayout.finishRefresh();
                }
            }
            @Override
            public void onComplete() {

            }
        });

    }

    /**
     * Wraps the ResultData text with the current seconds; the keys must match those read in
     * adjustTitleBarForStatusBar or the cache is never used.
     */
    private void saveCache(String response) {
        if(response!=null){
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("girl_sort_time", DateUtil.currentTimeSeconds());
                jsonObject.put("girl_sort",response);
                FileHelper.writeBytes(cachePath,jsonObject.toString().getBytes());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one SortInfo per element of the list array, in order; a missing array produces an
     * empty list that clears the grid.
     */
    private void parseSortList(JSONObject data) {
        List<SortInfo> entries = new ArrayList<>();
        JSONArray levels = JsonUtils.optJSONArray(data, "list");
        for (int i = 0; levels!=null && i < levels.length(); i++) {
            JSONObject cateInfo = JsonUtils.optArrayObject(levels, i);
            SortInfo sortInfo = ApiParser.parseSortInfo(cateInfo);
            entries.add(sortInfo);
        }
        showSortList(entries);
    }

    private void showSortList(List<SortInfo> sortList) {
        if(mRefreshLayout.getState() == RefreshState.Refreshing){
            mRefreshLayout.finishRefresh();
        }
        sortInfos.clear();
        sortInfos.addAll(sortList);
        // Notifying while RecyclerView computes a layout throws IllegalStateException, so the call
        // is skipped in that state.
        if(mRecyclerView!=null && !mRecyclerView.isComputingLayout()){
            sortAdapter.notifyDataSetChanged();
        }
    }

}
