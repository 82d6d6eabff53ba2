/*
 * Runs the finder tab: a paged list of recommendation groups from /index/bookstore/project and a
 * random search hint in the title bar. Both sources are cached as JSON files stamped with a save
 * time in seconds and reused when at most 1800 seconds old. The refresh layout's callbacks set
 * currentPage and call disposeAll(), which requests that page; a failure rolls currentPage back to
 * lastPage. The layout's state (Loading, Refreshing or idle) decides whether a result is appended,
 * replaces the adapter data or builds a new adapter. EventBus messages refresh the avatar, trigger
 * a refresh or reload the hint.
 */
package com.pelsatra.reader.finder;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import butterknife.BindView;

import io.reactivex.disposables.Disposable;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;
import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.ApiParser;
import com.pelsatra.reader.common.BaseFragment;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.common.rx.ApiObserver;
import com.pelsatra.reader.common.rx.BaseObserver;
import com.pelsatra.reader.entity.FullRec;
import com.pelsatra.reader.entity.SearchWord;
import com.pelsatra.reader.finder.adapter.FinderAdapter;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.FileHelper;
import com.pelsatra.reader.util.ImmersiveUtils;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.ToastUtil;
import com.pelsatra.reader.view.MainTitleBarWithSearchBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinderFragment extends BaseFragment {

  @BindView(R.id.MainTitleBar)
  MainTitleBarWithSearchBox mMainTitleBar;

  @BindView(R.id.RecyclerView)
  RecyclerView mRecyclerView;

  @BindView(R.id.RefreshLayout)
  RefreshLayout mRefreshLayout;

  private FinderAdapter adapter;
  /**
   * Pages start at 1. lastPage keeps the page shown before the latest request so onError can
   * restore it: loading more from page 2 sets lastPage to 2 and currentPage to 3, and a failure
   * puts currentPage back to 2.
   */
  private int lastPage = 1;
  private int currentPage = 1;
  /**
   * Read only from a page-1 response, cached or fresh; load-more is turned off once currentPage
   * reaches it.
   */
  private int pageCount;
  private String searchRecCacheKey;
  private String finderCacheKey;

  @Override
  public int getLayoutId() {
    return R.layout.fragment_finder;
  }

  @Override
  public void initViews() {
    setLoading(true, false);
    onVisibilityChanged(false);

    mRecyclerView.setLayoutManager(new LinearLayoutManager(appContext));
    mRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
      @Override
      public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        lastPage = currentPage;
        currentPage++;
        disposeAll();
      }

      @Override
      public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        lastPage = currentPage;
        currentPage = 1;
        disposeAll();
      }
    });
  }

  @Override
  public boolean shouldSkipStatusBarPadding() {
    // The title bar is padded by the status bar height here, and returning true reports that
    // padding as handled.
    mMainTitleBar.setPadding(0, ImmersiveUtils.getStatusBarHeight(), 0, 0);
    return true;
  }

  @Override
  public void onRetry() {
    setLoading(true, false);
    setErrorVisible(false, false);

    // Reloads the search hint and resets both counters to 1, so the retry requests page 1 in the
    // idle state and builds a fresh adapter.
    loadSearchRecCache();
    currentPage = 1;
    lastPage = 1;
    disposeAll();
  }

  @Override
  public void loadData() {
    AppLog.logInfo("FinderFragment initData");
    // The cache paths are assigned before either cache is read. The finder content then comes from
    // showErrorView(), which shows a fresh cached page or requests page 1.
    searchRecCacheKey = CachePaths.getSearch140CachePath();
    finderCacheKey = CachePaths.getFinderCachePath();

    mMainTitleBar.setHeadUrl(GlobalApp.getUserInfo().headUrl);

    adjustTitleBarForStatusBar();

    loadSearchRecCache();
    showErrorView();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventBus(Message message) {
    // 2147483644 is posted by UserAccount.saveUser(), so the avatar follows profile saves.
    // 2147483628 also reloads the hint from the server, bypassing its cache, and scrolls to the
    // top before refreshing.
    if (message.what == 2147483644) {
      mMainTitleBar.setHeadUrl(GlobalApp.getUserInfo().headUrl);
    } else if (message.what == 2147483634) {
      mRefreshLayout.autoRefresh();
    } else if (message.what == 2147483633) {
      mRefreshLayout.autoRefresh();
    } else if (message.what == 2147483628) {
      requestSearchRec();
      mRecyclerView.scrollToPosition(0);
      mRefreshLayout.autoRefresh();
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EventBus.getDefault().register(this);
  }

  @Override
  public void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  // Back key on this view is forwarded as an event
  private void adjustTitleBarForStatusBar() {
    View view = getView();
    if (view == null) {
      return;
    }
    // The view is made focusable and given focus so key events reach the listener below.
    view.setFocusable(true);
    view.setFocusableInTouchMode(true);
    view.requestFocus();
    view.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The back key is consumed on both down and up, but the message is posted only on up, so
        // one press posts once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          if (event.getAction() == KeyEvent.ACTION_UP) {
            Message message = Message.obtain();
            message.what = 2147483637;
            EventBus.getDefault().post(message);
          }
          return true;
        }
        return false;
      }
    });
  }

  /**
   * Requests page currentPage of the project list; only a page-1 result is written to the finder
   * cache, and every failure path ends in onError.
   */
  private void disposeAll() {
    JSONObject json = JsonUtils.newJsonObject();
    JsonUtils.putValue(json, "page", currentPage);

    ApiClient.getRequest("/index/bookstore/project",
        ApiClient.buildRequestParams("/index/bookstore/project", ApiClient.base64Json(json)))
        .subscribe(new BaseObserver() {
          @Override
          public void onNext(Object response) {
            handleResponse((String) response);
          }

          @Override
          public void onSubscribe(Disposable d) {
            addDisposable(d);
          }

          public void handleResponse(String response) {
            JSONObject json = JsonUtils.parseObject(response);
            String serverNo = JsonUtils.optString(json, "ServerNo");
            if ("SN000".equals(serverNo)) {
              JSONObject resultData = JsonUtils.optJSONObject(json, "ResultData");
              if (JsonUtils.optInt(resultData, "status") == 1) {
                if (currentPage == 1) {
                  cacheFinderJson(resultData.toString());
                }
                showFinderPage(resultData);
                return;
              } else {
                ToastUtil.showIconToast(2, JsonUtils.optString(resultData, "msg"));
              }
            } else {
              ApiClient.handleErrorCode(serverNo);
            }
            onError(new Throwable());
          }

          @Override
          public void onError(Throwable e) {
            // Restores currentPage and closes whichever indicator is running. The full error view
            // appears only when neither refresh nor load-more is active, as on first load or
            // retry.
            RefreshState refreshState = mRefreshLayout.getState();
            currentPage = lastPage;
            if (refreshState == RefreshState.Loading) {
              mRefreshLayout.finishLoadMore();
            } else if (refreshState == RefreshState.Refreshing) {
              mRefreshLayout.finishRefresh();
            } else {
              setErrorVisible(true, true);
              setLoading(false, true);
            }
          }
        });
  }

  private void cacheFinderJson(String json) {
    // Stores the page together with its save time in seconds so showErrorView() can check its age;
    // a null input writes nothing.
    if (json != null) {
      try {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cache_finder_time", DateUtil.currentTimeSeconds());
        jsonObject.put("cache_finder", json);
        FileHelper.writeBytes(finderCacheKey, jsonObject.toString().getBytes());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  private void showFinderPage(JSONObject json) {
    if (currentPage == 1) {
      pageCount = JsonUtils.optInt(json, "page_counts");
    }

    List<FullRec> fullRecList = new ArrayList<>();
    JSONArray recDataArray = JsonUtils.optJSONArray(json, "recommend_data");
    // A missing recommend_data array gives an empty list and takes the early return below.
    for (int i = 0; recDataArray != null && i < recDataArray.length(); i++) {
      fullRecList.add(ApiParser.parseFullRec(JsonUtils.optArrayObject(recDataArray, i)));
    }
    // An empty page does not reach showFinderContent; the header or footer is closed, or the
    // loading view is hidden.
    if (fullRecList.isEmpty()) {
      RefreshState refreshState = mRefreshLayout.getState();
      if (refreshState != RefreshState.Loading && refreshState != RefreshState.Refreshing) {
        setLoading(false, true);
      }
      mRefreshLayout.finishRefresh();
      mRefreshLayout.finishLoadMore();
      return;
    }
    // On page 1 with at least two groups, group 0 is the banner and group 1 the list. Otherwise
    // group 0 is the list and there is no banner. For example, page 1 with three groups shows
    // groups 0 and 1 and ignores group 2, while page 3 passes only group 0.
    if (currentPage == 1 && fullRecList.size() > 1) {
      showFinderContent(fullRecList.get(0), fullRecList.get(1));
    } else {
      showFinderContent(null, fullRecList.get(0));
    }
  }

  /**
   * Loading means load-more: with no adapter yet it starts a refresh instead of appending.
   * Refreshing updates the existing adapter or creates one. The idle case, used for the cached
   * page, first load and retry, always builds a new adapter and hides the loading view. Each
   * branch disables load-more once currentPage >= pageCount, for example on page 3 of 3.
   */
  private void showFinderContent(FullRec bannerRec, FullRec listRec) {
    if (mRefreshLayout.getState() == RefreshState.Loading) {
      mRefreshLayout.finishLoadMore();
      mRefreshLayout.setNoMoreData(currentPage >= pageCount);
      if (adapter == null) {
        mRefreshLayout.autoRefresh();
      } else {
        adapter.appendRecommends(listRec);
      }
    } else if (mRefreshLayout.getState() == RefreshState.Refreshing) {
      mRefreshLayout.finishRefresh();

      mRefreshLayout.setNoMoreData(currentPage >= pageCount);
      if (adapter == null) {
        adapter = new FinderAdapter(appContext, bannerRec, listRec);
        mRecyclerView.setAdapter(adapter);
      } else {
        adapter.updateData(bannerRec, listRec);
      }
    } else {
      mRefreshLayout.setNoMoreData(currentPage >= pageCount);
      adapter = new FinderAdapter(appContext, bannerRec, listRec);
      mRecyclerView.setAdapter(adapter);
      setLoading(false, true);
    }
  }

  private void showErrorView() {
    String cacheJson = FileHelper.readText(finderCacheKey, "utf-8");
    String finderJson = "";
    int cacheSeconds = 0;
    // If the cached wrapper cannot be parsed, finderJson stays empty and page 1 is requested.
    try {
      JSONObject jsonObject = new JSONObject(cacheJson);
      cacheSeconds = jsonObject.getInt("cache_finder_time");
      finderJson = jsonObject.getString("cache_finder");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // The cache is used only when it has content and is at most 1800 seconds old: saved 1000
    // seconds ago it is shown, saved 2000 seconds ago a request is made. A cached page is shown in
    // the idle state with currentPage still 1.
    if (!TextUtils.isEmpty(finderJson)
        && DateUtil.currentTimeSeconds() - cacheSeconds <= 1800) {
      JSONObject json = JsonUtils.parseObject(finderJson);
      if (json != null) {
        showFinderPage(json);
      } else {
        disposeAll();
      }
    } else {
      disposeAll();
    }
  }

  /**
   * Same 1800-second rule as the finder cache, keyed by search_rec_time and search_rec_120; stale,
   * missing or unparsable data falls back to requestSearchRec().
   */
  private void loadSearchRecCache() {
    String cacheJson = FileHelper.readText(searchRecCacheKey, "utf-8");
    String recSearch120 = "";
    int cacheSeconds = 0;
    try {
      JSONObject jsonObject = new JSONObject(cacheJson);
      cacheSeconds = jsonObject.getInt("search_rec_time");
      recSearch120 = jsonObject.getString("search_rec_120");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    if (!TextUtils.isEmpty(recSearch120)
        && DateUtil.currentTimeSeconds() - cacheSeconds <= 1800) {
      JSONObject json = JsonUtils.parseObject(recSearch120);
      if (json == null) {
        requestSearchRec();
      } else {
        showSearchHints(json);
      }
    } else {
      requestSearchRec();
    }
  }

  private void cacheSearchRec(String json) {
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("search_rec_time", DateUtil.currentTimeSeconds());
      jsonObject.put("search_rec_120", json);
      FileHelper.writeBytes(searchRecCacheKey, jsonObject.toString().getBytes());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * On SN000 the result is cached when present and then shown. Other codes only reach
   * handleErrorCode, and the current hint stays.
   */
  private void requestSearchRec() {
    ApiClient.getRequest("/index/recommend_v0120/search",
        ApiClient.buildRequestParams("/index/recommend_v0120/search", ""))
        .subscribe(new ApiObserver() {
          @Override
          public void onNext(Object response) {
            handleResponse((String) response);
          }

          public void handleResponse(String response) {
            JSONObject json = JsonUtils.parseObject(response);
            String serverNo = JsonUtils.optString(json, "ServerNo");
            if ("SN000".equals(serverNo)) {
              JSONObject resultData = JsonUtils.optJSONObject(json, "ResultData");
              if (resultData != null) {
                cacheSearchRec(resultData.toString());
              }
              showSearchHints(resultData);
            } else {
              ApiClient.handleErrorCode(serverNo);
            }
          }

          @Override
          public void onSubscribe(Disposable d) {
            addDisposable(d);
          }
        });
  }

  /**
   * hot_words is split on semicolons, each entry is trimmed, and only the part before the first
   * '#' is kept: "x#3; y ;" gives x and y. One word is picked at random as the hint; with no words
   * the hint is left unchanged.
   */
  private void showSearchHints(JSONObject resultData) {
    String hot_words = JsonUtils.optString(resultData, "hot_words");
    String[] wordsArray = hot_words.split(";");
    List<SearchWord> words = new ArrayList<>();
    for (String word : wordsArray) {
      word = word.trim();
      if (!TextUtils.isEmpty(word)) {
        SearchWord searchWord = new SearchWord();
        searchWord.word = word.split("#")[0];
        words.add(searchWord);
      }
    }
    if (words.size() > 0) {
      int index = new Random().nextInt(words.size());
      String hint = words.get(index).word;
      mMainTitleBar.setSearchHint(hint);
    }
  }
}
