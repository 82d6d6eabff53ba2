/*
 * Shows the books of one category, taken as a SortInfo from the intent, in a paged pull-to-refresh
 * list with a filter dialog. initData builds a shared requestParams object. loadCache then
 * restores the filters and the first list page from one cache file if it is under 30 minutes old;
 * otherwise loadFilters and loadBooks fetch them. Confirming the dialog writes the chosen option
 * ids into requestParams and starts a refresh, and loadBooks writes the page number into the same
 * object. parseFilters and parseBooks turn responses into filters and books, and persistCache
 * rewrites both cached strings under one timestamp.
 */
package com.pelsatra.reader.rank;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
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
import com.pelsatra.reader.common.rx.ApiObserver;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.entity.SortInfo;
import com.pelsatra.reader.rank.model.SortFilter;
import com.pelsatra.reader.rank.model.SortOption;
import com.pelsatra.reader.rank.adapter.SortListAdapter;
import com.pelsatra.reader.rank.view.SortScreenDialog;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.FileHelper;
import com.pelsatra.reader.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SortListActivity extends BaseRecyclerActivity {
    private SortInfo sortInfo;
    /**
     * page is the page being requested. lastPage is the value a failed request restores.
     * totalPages is set only when page 1 is parsed.
     */
    private int page = 1, lastPage = page, totalPages;

    /**
     * cacheKey and conditionCacheKey are keys inside the cache file's content object. filterJson
     * and listJson hold the last filter result and the last unfiltered page 1, and persistCache
     * writes both together.
     */
    private String cacheKey, conditionCacheKey, cachePath, filterJson, listJson;
    /**
     * Created in initData and changed afterwards: a filter confirm sets one key per filter type
     * plus parent_sortid, and loadBooks sets page. Each request serializes the object as it is at
     * that moment.
     */
    private JSONObject requestParams;

    private List<Book> books = new ArrayList<>();
    /**
     * Filled by parseFilters and passed by reference to SortScreenDialog. On confirm, the choices
     * are read back from each SortFilter.selected.
     */
    private List<SortFilter> filters = new ArrayList<>();
    private SortListAdapter adapter;

    public static Intent newIntent(Context from, SortInfo sort) {
        Intent intent = new Intent(from, SortListActivity.class);
        // The cast selects the Parcelable overload of putExtra, which matches getParcelableExtra
        // in initData.
        intent.putExtra("sort", (Parcelable) sort);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Delegates to newIntent, so both builders produce the same intent.
     */
    public static Intent buildIntent(Context from, SortInfo sort) {
        return newIntent(from, sort);
    }

    @Override
    public void initView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                lastPage = page;
                page = 1;
                loadBooks();
            }
        }).setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                lastPage = page;
                page++;
                loadBooks();
            }
        });

        mTitleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The filter text button starts hidden; parseFilters shows it once at least one filter
        // exists.
        mTitleBar.setRightImageViewVisible(false);
        mTitleBar.getRightTextView().setVisibility(View.GONE);
        mTitleBar.getRightTextView().setText("筛选");
        mTitleBar.setRightTextViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SortScreenDialog(SortListActivity.this, mTitleBar.getHeight(), filters)
                        .setOnConfirmListener(new SortScreenDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // Copies each filter's chosen option id into requestParams under
                                // its type. The "不限" option writes -1, which isUnfiltered treats
                                // as no restriction.
                                for (SortFilter f : filters) {
                                    JsonUtils.putValue(requestParams, f.type, f.selected);
                                }
                                // Sets parent_sortid by the same rule as initData: level 3 uses
                                // pid, other levels use sid.
                                if (sortInfo.sortLevel == 3) {
                                    JsonUtils.putValue(requestParams, "parent_sortid", sortInfo.pid);
                                } else {
                                    JsonUtils.putValue(requestParams, "parent_sortid", sortInfo.sid);
                                }
                                // autoRefresh fires onRefresh, which resets page to 1 and calls
                                // loadBooks with the updated params.
                                mRefreshLayout.autoRefresh();
                            }
                        }).show();
            }
        });
    }

    @Override
    public void initData() {
        sortInfo = getIntent().getParcelableExtra("sort");
        // Without a category there is nothing to request, so the screen closes.
        if (sortInfo == null) {
            finish();
            return;
        }

        mTitleBar.setMiddleText(sortInfo.title);

        // Both keys and the cache path come from sid, so each category has its own cache file.
        cacheKey = "cache_sort_" + sortInfo.sid;
        conditionCacheKey = "sort_condition_" + sortInfo.sid;
        cachePath = CachePaths.getSortListCachePath(sortInfo.sid);
        // Reset before loadCache so an unreadable cache leaves them empty and forces network
        // loads.
        filterJson = "";
        listJson = "";

        mRecyclerView.setAdapter(adapter = new SortListAdapter(mContext, books));

        requestParams = JsonUtils.newJsonObject();
        JsonUtils.putValue(requestParams, "pname", sortInfo.title);
        // A level-3 category sends pid as parent and sid as sort_id. Any other level sends itself
        // as parent and -1 as sort_id.
        if (sortInfo.sortLevel == 3) {
            JsonUtils.putValue(requestParams, "parent_sortid", sortInfo.pid);
            JsonUtils.putValue(requestParams, "sort_id", sortInfo.sid);
        } else {
            JsonUtils.putValue(requestParams, "parent_sortid", sortInfo.sid);
            JsonUtils.putValue(requestParams, "sort_id", -1);
        }
        JsonUtils.putValue(requestParams, "page", page);
        JsonUtils.putValue(requestParams, "pagesize", 20);

        loadCache();
    }

    /**
     * The cache file holds cache_time and cache_content. The content is an object with filterJson
     * under conditionCacheKey and listJson under cacheKey. Filters and books are checked one after
     * the other against the same timestamp.
     */
    private void loadCache() {
        String cacheJson = FileHelper.readText(cachePath, "utf-8");
        int timeSeconds = 0;
        String contentStr = "";
        try {
            // An empty or malformed file throws here or in a getter. That leaves timeSeconds at 0
            // and contentStr empty, so both checks below go to the network.
            JSONObject cacheObject = new JSONObject(cacheJson);
            timeSeconds = cacheObject.getInt("cache_time");
            contentStr = cacheObject.getString("cache_content");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (!TextUtils.isEmpty(contentStr)) {
                JSONObject jsonObject = new JSONObject(contentStr);
                filterJson = jsonObject.getString(conditionCacheKey);
                listJson = jsonObject.getString(cacheKey);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // cached filters and books are used for at most 30 minutes
        if (TextUtils.isEmpty(filterJson)
                || (DateUtil.currentTimeSeconds() - timeSeconds) > 30 * 60) {
            // Also reached when the age passes 1800 seconds; for example, a cache written 1801
            // seconds ago is refetched.
            loadFilters();
        } else {
            JSONObject filterObj = JsonUtils.parseObject(filterJson);
            if (filterObj != null) {
                parseFilters(filterObj);
                // Cached JSON that parses but has no filter entries still triggers a network load.
                if (filters.size() <= 0) {
                    loadFilters();
                }
            } else {
                loadFilters();
            }
        }

        // The cached list is only ever an unfiltered page 1. page is still 1 here, so parseBooks
        // also sets totalPages, and an empty cached list triggers a network load.
        if (TextUtils.isEmpty(listJson)
                || (DateUtil.currentTimeSeconds() - timeSeconds) > 30 * 60) {
            loadBooks();
        } else {
            JSONObject listObj = JsonUtils.parseObject(listJson);
            if (listObj != null) {
                parseBooks(listObj);
                if (books.size() <= 0) {
                    loadBooks();
                }
            } else {
                loadBooks();
            }
        }
    }

    @Override
    public void onRetry() {
        // Reloads only the book list; the filters are not fetched again.
        setErrorVisible(false, false);
        setLoading(true, false);
        loadBooks();
    }

    /**
     * Sends requestParams to the filter endpoint. Only an SN000 response is saved and parsed;
     * other codes leave filters unchanged.
     */
    private void loadFilters() {
        String mPath = "/index/rank_v0200/sort_filter";
        Map<String, String> params = ApiClient.buildRequestParams(
                mPath, ApiClient.base64Json(requestParams));
        ApiClient.getRequest(mPath, params).subscribe(new ApiObserver() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposable(d);
            }

            @Override
            public void onNext(Object o) {
                parseFilterResponse((String) o);
            }

            public void parseFilterResponse(String s) {
                JSONObject object = JsonUtils.parseObject(s);
                String serverNo = JsonUtils.optString(object, "ServerNo");
                if ("SN000".equals(serverNo)) {
                    JSONObject result = JsonUtils.optJSONObject(object, "ResultData");
                    if (result != null) {
                        // saveFilterJson goes through persistCache, which also rewrites listJson
                        // and resets cache_time for both.
                        saveFilterJson(result.toString());
                    }
                    parseFilters(result);
                }
            }
        });
    }

    private void loadBooks() {
        // The current page is written into the shared params before they are serialized, so a
        // refresh or load-more asks for the right page.
        JsonUtils.putValue(requestParams, "page", page);
        String mPath = "/index/rank_v0200/sort_filter_list";
        Map<String, String> params = ApiClient.buildRequestParams(
                mPath, ApiClient.base64Json(requestParams));
        ApiClient.getRequest(mPath, params).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposable(d);
            }

            @Override
            public void onNext(String s) {
                parseBooksResponse(s);
            }

            @Override
            public void onError(Throwable e) {
                // Rolls page back. If a gesture is running it just ends; otherwise the first load
                // or retry shows the error view.
                page = lastPage;
                RefreshState state = mRefreshLayout.getState();
                if (state == RefreshState.Loading) {
                    mRefreshLayout.finishLoadMore();
                } else if (state == RefreshState.Refreshing) {
                    mRefreshLayout.finishRefresh();
                } else {
                    setErrorVisible(true, false);
                    setLoading(false, true);
                }
            }

            @Override
            public void onComplete() {
            }

            public void parseBooksResponse(String s) {
                JSONObject object = JsonUtils.parseObject(s);
                String serverNo = JsonUtils.optString(object, "ServerNo");
                if ("SN000".equals(serverNo)) {
                    JSONObject result = JsonUtils.optJSONObject(object, "ResultData");
                    // Only an unfiltered first page is cached, so loadCache never restores a
                    // filtered list.
                    if (page == 1 && result != null && isUnfiltered()) saveListJson(result.toString());
                    parseBooks(result);
                } else {
                    ApiClient.handleErrorCode(serverNo);
                    // Non-success codes get the same page rollback and UI recovery as network
                    // failures.
                    onError(new Throwable());
                }
            }
        });
    }

    /**
     * During load-more (Loading) books are appended, and no-more-data is set once page reaches
     * totalPages, for example page 3 of 3. A refresh clears the list before adding page 1.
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
        }

        books.addAll(models);
        // RecyclerView rejects adapter change notifications while it is computing a layout, so the
        // notify is skipped in that case.
        if (mRecyclerView != null && !mRecyclerView.isComputingLayout()) {
            adapter.notifyDataSetChanged();
        }
    }

    private void saveFilterJson(String result) {
        filterJson = result;
        persistCache();
    }

    /**
     * Always writes both strings with the current time, so saving either one renews the age of the
     * other. JSON errors are only printed.
     */
    private void persistCache() {
        try {
            JSONObject tmp = new JSONObject();
            tmp.put(conditionCacheKey, filterJson);
            tmp.put(cacheKey, listJson);

            JSONObject object = new JSONObject();
            object.put("cache_time", DateUtil.currentTimeSeconds());
            object.put("cache_content", tmp.toString());
            FileHelper.writeBytes(cachePath, object.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one SortFilter for each "filterlists" entry. Each filter starts with selected -1,
     * which matches the id of the "不限" option, so a new filter is unrestricted. The filter
     * button's visibility follows whether any filter exists.
     */
    private void parseFilters(JSONObject result) {
        JSONArray list = JsonUtils.optJSONArray(result, "filterlists");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject object = JsonUtils.optArrayObject(list, i);

            SortFilter sortFilter = new SortFilter();
            sortFilter.type = JsonUtils.optString(object, "type");
            sortFilter.title = JsonUtils.optString(object, "title");

            JSONArray datas = JsonUtils.optJSONArray(object, "data");
            // index 0 is the extra "no limit" option, the server items follow it
            for (int j = 0; datas != null && j <= datas.length(); j++) {
                SortOption option = new SortOption();
                if (j == 0) {
                    option.id = -1;
                    option.title = "不限";
                } else {
                    // j is offset by one: with 3 server items, j runs from 0 to 3 and gives 4
                    // options, and j 1 to 3 reads items 0 to 2.
                    JSONObject item = JsonUtils.optArrayObject(datas, j - 1);
                    option.id = JsonUtils.optInt(item, "sid");
                    option.title = JsonUtils.optString(item, "title");
                }
                sortFilter.options.add(option);
            }

            sortFilter.selected = -1;
            filters.add(sortFilter);
        }
        mTitleBar.getRightTextView().setVisibility(filters.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void saveListJson(String result) {
        listJson = result;
        persistCache();
    }

    /**
     * Returns false as soon as one filter's key in requestParams holds something other than -1. A
     * key that was never set counts as -1 through the optInt default.
     */
    private boolean isUnfiltered() {
        for (SortFilter f : filters) {
            if (requestParams.optInt(f.type, -1) != -1) return false;
        }
        return true;
    }

    /**
     * Only page 1 sets totalPages from "total". The local list shadows the field and is passed to
     * showBooks, which adds it to the field list. Each book is tagged with from 9 and with the
     * category sid as its recId.
     */
    private void parseBooks(JSONObject result) {
        if (page == 1) {
            totalPages = calcPageCount(JsonUtils.optInt(result, "total"));
        }

        List<Book> books = new ArrayList<>();
        JSONArray list = JsonUtils.optJSONArray(result, "lists");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject object = JsonUtils.optArrayObject(list, i);
            Book info = ApiParser.parseBook(object);
            info.from = 9;
            info.recId = String.valueOf(sortInfo.sid);
            books.add(info);
        }
        showBooks(books);
    }

    /**
     * Rounds total / 20 up, with a minimum of 1. For example 45 gives 3, 40 gives 2, and 0 gives
     * 1.
     */
    private int calcPageCount(int total) {
        int pCount = total % 20 == 0 ? total / 20 : total / 20 + 1;
        return Math.max(1, pCount);
    }
}
