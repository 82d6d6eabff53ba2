/*
 * Shows ranking categories for the request value sex 1 in a two-column grid, reusing a file cache
 * for up to 30 minutes before going to the network. initViews sets up the grid, pull-to-refresh
 * and the cache path. loadData attaches the adapter and then calls adjustTitleBarForStatusBar,
 * which either parses the cached result or calls disposeAll to fetch it. Both paths end in
 * parseSortList and showSortList, which refill the list the adapter was built with, so initViews
 * must run before loadData.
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
 * 男
 */
public class BoyFragment extends BaseRecyclerFragment {

    /**
     * Given to the adapter in loadData and refilled in place by showSortList; the field itself is
     * never reassigned.
     */
    private List<SortInfo> sortInfos = new ArrayList<>();
    private SortAdapter sortAdapter;
    private String cachePath;

    @Override
    public void initViews() {
        setLoading(false,false);
        onVisibilityChanged(false);
        // Position 0 spans both columns as a full-width header and every later item takes one
        // column, so positions 1 and 2 share the second row and 3 and 4 the third.
        final GridLayoutManager layoutManager = new GridLayoutManager(appContext, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (position==0) ? layoutManager.getSpanCount() : 1;
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        // A pull always goes to the network and skips the cache age check; load-more is off
        // because the whole category list comes in one response.
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                disposeAll();
            }
        }).setEnableLoadMore(false);

        cachePath = CachePaths.getBoyBookRankPath();
    }


    @Override
    public void loadData() {
        // The adapter is attached before the cache is read so showSortList has something to
        // notify. Its four ranking callbacks open RankListActivity with arguments 1 and 1 to 4; a
        // category tap opens SortListActivity for that SortInfo.
        mRecyclerView.setAdapter(sortAdapter = new SortAdapter(appContext,sortInfos).setListener(new SortAdapter.OnSortActionListener() {
            @Override
            public void onCollect() {
                startActivity(RankListActivity.newIntent(appContext,1,1));
            }

            @Override
            public void onFinish() {
                startActivity(RankListActivity.newIntent(appContext,1,2));
            }

            @Override
            public void onUpdate() {
                startActivity(RankListActivity.newIntent(appContext,1,3));
            }

            @Override
            public void onPursue() {
                startActivity(RankListActivity.newIntent(appContext,1,4));
            }

            @Override
            public void onItemClick(SortInfo sortInfo) {
                startActivity(SortListActivity.newIntent(appContext,sortInfo));
            }
        }));
        adjustTitleBarForStatusBar();
    }

    /**
     * Reads the envelope saveCache wrote. On a parse failure or a missing key the JSONException is
     * only printed, sortResult stays empty, and a network fetch follows.
     */
    private void adjustTitleBarForStatusBar() {
        String response = FileHelper.readText(cachePath, "utf-8");
        int lastTime = 0;
        String sortResult = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            lastTime = jsonObject.getInt("boy_sort_time");
            sortResult = jsonObject.getString("boy_sort");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The cache goes stale after 30*60 = 1800 seconds: saved at 1000 and read at 2900 gives
        // 1900, so it refetches; read at 2700 gives 1700, so the cached list is used.
        if (TextUtils.isEmpty(sortResult) || DateUtil.currentTimeSeconds()-lastTime>30*60) {
            disposeAll();
        }else{
            JSONObject data = JsonUtils.parseObject(sortResult);
            if(data!=null){
                parseSortList(data);
            }else{
                disposeAll();
            }
        }
    }

    /**
     * Posts the JSON holding sex 1, base64-encoded, to /index/rank_v0130/library; the request runs
     * on the IO scheduler and the result arrives on the main thread.
     */
    private void disposeAll() {

        JSONObject jsonObject = JsonUtils.newJsonObject();
        JsonUtils.putValue(jsonObject,"sex",1);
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

            // Success needs both ServerNo "SN000" and ResultData.status 1, and only then is
            // ResultData cached and rendered before returning. A bad status shows ResultData.msg
            // in a toast, any other ServerNo goes to handleErrorCode, and both fall through to
            // onError.
            public void handleResponse(String response) {
                final JSONObject jsonObject = JsonUtils.parseObject(response);
                String serverNo = JsonUtils.optString(jsonObject, "ServerNo");
                if("SN000".equals(serverNo)){
                    JSONObject data = JsonUtils.optJSONObject(jsonObject, "ResultData");
                    int status = JsonUtils.optInt(data, "status");
                    if(status==1 && data!=null){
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
                // Called directly so that every failure path shares the spinner-stopping code; the
                // return above keeps success out.
                onError(new Throwable());
            }

            @Override
            public void onError(Throwable e) {
                // finishRefresh runs only while a refresh is in progress, so a failure during the
                // first load leaves the layout untouched.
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
     * Stores the ResultData text with the current time in seconds under the same two keys
     * adjustTitleBarForStatusBar reads; a null argument writes nothing.
     */
    private void saveCache(String response) {
        if(response!=null){
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("boy_sort_time", DateUtil.currentTimeSeconds());
                jsonObject.put("boy_sort",response);
                FileHelper.writeBytes(cachePath,jsonObject.toString().getBytes());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Maps each element of the list array through ApiParser.parseSortInfo in server order. A
     * missing array gives an empty result, which still reaches showSortList and clears the grid.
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
        // RecyclerView rejects change notifications while computing a layout, so the notify is
        // skipped then, though sortInfos already holds the new entries.
        if(mRecyclerView!=null && !mRecyclerView.isComputingLayout()){
            try{
                sortAdapter.notifyDataSetChanged();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
