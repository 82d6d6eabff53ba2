/*
 * Shows one ranking list of books in a pull-to-refresh RecyclerView, 20 books per page. initData
 * sets the title and picks a cache file from the page type and rank type. A cached first page
 * younger than 30 minutes is shown directly; otherwise loadRank asks the server. Server responses
 * and cache hits both go through showCachedOrParsedRank, which turns JSON into Book entries, and
 * then showBooks, which ends any pull gesture and replaces or extends the books list the adapter
 * displays. The listeners move page, a failure rolls it back to lastPage, and parsing page 1 sets
 * totalPages.
 */
package com.pelsatra.reader.rank;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.ApiParser;
import com.pelsatra.reader.common.BaseRecyclerActivity;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.rank.adapter.RankListAdapter;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.FileHelper;
import com.pelsatra.reader.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 排行
 */
public class RankListActivity extends BaseRecyclerActivity {
    private int pageType; //排行列表页类型（1代表男生排行 2代表女生排行）
    private int rankType; //排行内容类型（1代表男生收藏飙升榜 2完结经典榜 3男生畅读更新版 4男生抢先追书版 5女生收藏飙升榜 ）
    /**
     * page is the page being requested or shown. lastPage holds its value before the last change
     * so a failed request can roll back. totalPages is set only when page 1 is parsed.
     */
    private int page = 1, lastPage = page, totalPages;

    /**
     * The same list instance is given to the adapter in initData, and showBooks changes it in
     * place rather than replacing it.
     */
    private List<Book> books = new ArrayList<>();
    private RankListAdapter adapter;

    /**
     * pid and rid become pageType and rankType in initData, which defaults each to 1 if the extra
     * is missing.
     */
    public static Intent newIntent(Context from, int pid, int rid) {
        Intent intent = new Intent(from, RankListActivity.class);
        intent.putExtra("pid", pid);
        intent.putExtra("rid", rid);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void initView() {
        setLoading(true, false);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A refresh restarts at page 1 and remembers the old page, so a failed refresh on
                // page 3 puts page back to 3.
                lastPage = page;
                page = 1;
                loadRank();
            }
        }).setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // On failure onError resets page to lastPage. For example, a load from page 2 to 3
                // that fails goes back to 2, and the next pull asks for page 3 again.
                lastPage = page;
                page++;
                loadRank();
            }
        });

        mTitleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBar.setRightImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts a Message with a fixed what code on the default EventBus for any
                // subscriber, then closes this screen.
                Message msg = Message.obtain();
                msg.what = 2147483642;
                EventBus.getDefault().post(msg);
                finish();
            }
        });
    }

    @Override
    public void initData() {
        // The adapter is attached before any load so showBooks always has something to notify.
        mRecyclerView.setAdapter(adapter = new RankListAdapter(mContext, books));

        Intent intent = getIntent();
        pageType = intent.getIntExtra("pid", 1);
        rankType = intent.getIntExtra("rid", 1);
        // Rank types pair up by title: 1 and 5, 2 and 6, 3 and 7, 4 and 8 share a title. Any other
        // value leaves the title unset.
        switch (rankType) {
            case 1:
            case 5:
                mTitleBar.setMiddleText("收藏飙升榜");
                break;
            case 2:
            case 6:
                mTitleBar.setMiddleText("完结经典榜");
                break;
            case 3:
            case 7:
                mTitleBar.setMiddleText("畅读更新榜");
                break;
            case 4:
            case 8:
                mTitleBar.setMiddleText("抢先追书榜");
                break;
        }

        String cacheJson = "";
        // Uses the same pair-to-file mapping as saveRankCache: page type 1 goes with ranks 1–4 and
        // page type 2 with ranks 5–8. Any other pair leaves cacheJson empty.
        if (pageType == 1 && rankType == 1) {
            cacheJson = FileHelper.readText(CachePaths.getCachePath("boy_rank_1"), "utf-8");
        } else if (pageType == 1 && rankType == 2) {
            cacheJson = FileHelper.readText(CachePaths.getCachePath("boy_rank_2"), "utf-8");
        } else if (pageType == 1 && rankType == 3) {
            cacheJson = FileHelper.readText(CachePaths.getCachePath("boy_rank_3"), "utf-8");
        } else if (pageType == 1 && rankType == 4) {
            cacheJson = FileHelper.readText(CachePaths.getCachePath("boy_rank_4"), "utf-8");
        } else if (pageType == 2 && rankType == 5) {
            cacheJson = FileHelper.readText(CachePaths.getCachePath("girl_rank_1"), "utf-8");
        } else if (pageType == 2 && rankType == 6) {
            cacheJson = FileHelper.readText(CachePaths.getCachePath("girl_rank_2"), "utf-8");
        } else if (pageType == 2 && rankType == 7) {
            cacheJson = FileHelper.readText(CachePaths.getCachePath("girl_rank_3"), "utf-8");
        } else if (pageType == 2 && rankType == 8) {
            cacheJson = FileHelper.readText(CachePaths.getCachePath("girl_rank_4"), "utf-8");
        }
        JSONObject cacheObject = null;
        int timeSeconds = 0;
        String contentStr = "";
        // An empty or malformed cache makes the JSONObject constructor or a getter throw. The
        // catch leaves timeSeconds at 0 and contentStr empty, so the check below falls through to
        // a network load.
        try {
            cacheObject = new JSONObject(cacheJson);
            timeSeconds = cacheObject.getInt("cache_time");
            contentStr = cacheObject.getString("cache_content");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // the cached list is used for at most 30 minutes
        if (TextUtils.isEmpty(contentStr)
                || (DateUtil.currentTimeSeconds() - timeSeconds) > 30 * 60) {
            // Reached when there is no cache or its age passes 1800 seconds. A cache written 1801
            // seconds ago is reloaded; one written 1800 seconds ago is still shown.
            loadRank();
        } else {
            // The cached content is the ResultData of page 1. page is still 1 here, so
            // showCachedOrParsedRank also sets totalPages from it.
            JSONObject objectContent = JsonUtils.parseObject(contentStr);
            if (objectContent != null) {
                showCachedOrParsedRank(objectContent);
            } else {
                loadRank();
            }
        }
    }

    @Override
    public void onRetry() {
        // Clears the error view and shows loading again, then requests whatever page onError left
        // in place.
        setLoading(true, false);
        setErrorVisible(false, false);
        loadRank();
    }

    /**
     * Asks for the current page of 20 books for this page and rank type. The JSON body goes
     * through ApiClient.base64Json and buildRequestParams. The request runs on the io scheduler
     * and the callbacks run on the main thread, so they can update views.
     */
    private void loadRank() {
        final JSONObject object = JsonUtils.newJsonObject();
        JsonUtils.putValue(object, "page", page);
        JsonUtils.putValue(object, "pagesize", 20);
        JsonUtils.putValue(object, "cycle_type", 1);
        JsonUtils.putValue(object, "page_type", pageType);
        JsonUtils.putValue(object, "rank_type", rankType);

        String mPath = "/index/rank/rank_list";
        Map<String, String> params = ApiClient.buildRequestParams(
                mPath, ApiClient.base64Json(object));

        ApiClient.getAppApi()
                .getRequest(mPath, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject o = JsonUtils.parseObject(s);
                        String serverNo = JsonUtils.optString(o, "ServerNo");
                        // SN000 is the only code treated as success. Only page 1 is written to the
                        // cache, so a cache hit in initData restores the first page.
                        if ("SN000".equals(serverNo)) {
                            JSONObject result = JsonUtils.optJSONObject(o, "ResultData");
                            if (page == 1 && result != null) saveRankCache(result.toString());
                            showCachedOrParsedRank(result);
                        } else {
                            // Other codes go to ApiClient.handleErrorCode and then to onError, so
                            // they get the same page rollback and UI recovery as network failures.
                            ApiClient.handleErrorCode(serverNo);
                            onError(new Throwable());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        page = lastPage;
                        // Loading means a load-more gesture and Refreshing means a pull-down; in
                        // both cases the gesture ends and the current list stays. Any other state
                        // is the first load or a retry, so the error view is shown instead.
                        RefreshState state = mRefreshLayout.getState();
                        if (state == RefreshState.Loading) {
                            mRefreshLayout.finishLoadMore();
                        } else if (state == RefreshState.Refreshing) {
                            mRefreshLayout.finishRefresh();
                        } else {
                            setErrorVisible(true, true);
                            setLoading(false, true);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Only page 1 sets totalPages from "total"; later pages keep that value. A missing "lists"
     * array gives an empty list, which is still passed to showBooks so the gesture finishes. Each
     * book is tagged with from 8 and with the rank type as its recId.
     */
    private void showCachedOrParsedRank(JSONObject result) {
        if (page == 1) {
            totalPages = calcPageCount(JsonUtils.optInt(result, "total"));
        }

        List<Book> models = new ArrayList<>();
        JSONArray list = JsonUtils.optJSONArray(result, "lists");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject object = JsonUtils.optArrayObject(list, i);
            Book info = ApiParser.parseBook(object);
            info.from = 8;
            info.recId = String.valueOf(rankType);
            models.add(info);
        }
        showBooks(models);
    }

    /**
     * Rounds total / 20 up, with a minimum of 1. For example 45 gives 2 with remainder 5, so 3
     * pages; 40 gives 2; 0 gives 0, which is raised to 1.
     */
    private int calcPageCount(int total) {
        int pCount = total % 20 == 0 ? total / 20 : total / 20 + 1;
        return Math.max(1, pCount);
    }

    /**
     * During load-more (Loading) the new books are appended, and no-more-data is set once page
     * reaches totalPages, for example page 3 of 3. A refresh or first load clears the list so page
     * 1 replaces old content, and sets the no-more flag from the same comparison.
     */
    private void showBooks(List<Book> models) {
        RefreshState state = mRefreshLayout.getState();
        if (state == RefreshState.Loading) {
            if (page >= totalPages) {
                mRefreshLayout.finishLoadMoreWithNoMoreData();
            } else {
                mRefreshLayout.finishLoadMore();
            }
        } else if (state == RefreshState.Refreshing) {
            mRefreshLayout.finishRefresh();
            mRefreshLayout.setNoMoreData(page < totalPages ? false : true);
            books.clear();
        } else {
            setLoading(false, true);
            mRefreshLayout.setNoMoreData(page < totalPages ? false : true);
            books.clear();
        }

        books.addAll(models);
        // RecyclerView rejects adapter change notifications while it is computing a layout, so the
        // notify is skipped in that case.
        if (mRecyclerView != null && !mRecyclerView.isComputingLayout()) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes page-1 ResultData to the file chosen by the same mapping as initData. It is wrapped
     * with the current time in seconds as cache_time for the 30-minute check. JSON errors are only
     * printed.
     */
    private void saveRankCache(String result) {
        String filename = "";
        if (pageType == 1 && rankType == 1) {
            filename = "boy_rank_1";
        } else if (pageType == 1 && rankType == 2) {
            filename = "boy_rank_2";
        } else if (pageType == 1 && rankType == 3) {
            filename = "boy_rank_3";
        } else if (pageType == 1 && rankType == 4) {
            filename = "boy_rank_4";
        } else if (pageType == 2 && rankType == 5) {
            filename = "girl_rank_1";
        } else if (pageType == 2 && rankType == 6) {
            filename = "girl_rank_2";
        } else if (pageType == 2 && rankType == 7) {
            filename = "girl_rank_3";
        } else if (pageType == 2 && rankType == 8) {
            filename = "girl_rank_4";
        }

        try {
            JSONObject object = new JSONObject();
            object.put("cache_time", DateUtil.currentTimeSeconds());
            object.put("cache_content", result);
            FileHelper.writeBytes(CachePaths.getCachePath(filename), object.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
