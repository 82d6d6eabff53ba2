/*
 * Shows one recommendation topic. newIntent packs a zone id and a recommendation id into extras;
 * initData reads them back, and loadDetail sends them as base64 JSON to the project_index
 * endpoint. A successful response is parsed into a header Recommend and a FullRec and handed to
 * FinderDetailAdapter. Every other outcome shows the error view, and onRetry starts the same
 * request again from there.
 */
package com.pelsatra.reader.finder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.ApiParser;
import com.pelsatra.reader.common.BaseRecyclerActivity;
import com.pelsatra.reader.entity.FullRec;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.finder.adapter.FinderDetailAdapter;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.ToastUtil;

import java.util.Map;

import org.json.JSONObject;

public class FinderDetailActivity extends BaseRecyclerActivity {

  private int zoneId;
  private String recId;

  public static Intent newIntent(Context context, int zid, String recId) {
    Intent intent = new Intent(context, FinderDetailActivity.class);
    intent.putExtra("zid", zid);
    intent.putExtra("rec_id", recId);
    // NEW_TASK allows starting from a non-activity context; CLEAR_TOP closes any activities above
    // an existing instance in the task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return intent;
  }

  @Override
  public void initView() {
    mTitleBar.getRightImageView().setVisibility(View.GONE);
    mTitleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FinderDetailActivity.this.onBackPressed();
      }
    });
    mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
    // Pull-to-refresh and load-more are both off, since loadDetail is the only request the screen
    // makes.
    mRefreshLayout.setEnableRefresh(false).setEnableLoadMore(false);
  }

  @Override
  public void initData() {
    // A missing zid defaults to 0 and a missing rec_id to null; both are sent as they are.
    zoneId = getIntent().getIntExtra("zid", 0);
    recId = getIntent().getStringExtra("rec_id");

    mTitleBar.setMiddleText("专题");
    loadDetail();
  }

  @Override
  public void onRetry() {
    // Shows the loading view and hides the error view before repeating the request, the reverse of
    // what onError does.
    setLoading(true, false);
    setErrorVisible(false, false);
    loadDetail();
  }

  private void loadDetail() {
    JSONObject json = JsonUtils.newJsonObject();
    JsonUtils.putValue(json, "zid", zoneId);
    JsonUtils.putValue(json, "rec_id", recId);

    Map<String, String> params =
        ApiClient.buildRequestParams("/index/bookstore/project_index", ApiClient.base64Json(json));
    ApiClient.getAppApi().request("/index/bookstore/project_index", params)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer() {
          @Override
          public void onSubscribe(Disposable disposable) {
            // Registering the disposable lets the base activity dispose of the request.
            addDisposable(disposable);
          }

          @Override
          public void onNext(Object response) {
            handleResponse((String) response);
          }

          public void handleResponse(String response) {
            JSONObject json = JsonUtils.parseObject(response);
            String serverNo = JsonUtils.optString(json, "ServerNo");
            if ("SN000".equals(serverNo)) {
              JSONObject resultData = JsonUtils.optJSONObject(json, "ResultData");
              if (JsonUtils.optInt(resultData, "status") == 1) {
                Recommend recommend = ApiParser.parseRecommend(JsonUtils.optJSONObject(resultData, "rec_info"));
                FullRec fullRec = ApiParser.parseFullRec(JsonUtils.optJSONObject(resultData, "rec_data"));
                // Items of type 1 get book.from set to 7 before display; items of other types are
                // left as parsed.
                for (Recommend rec : fullRec.recommends) {
                  if (rec.type == 1) {
                    rec.book.from = 7;
                  }
                }
                showDetail(recommend, fullRec);
                return;
              } else {
                ToastUtil.showIconToast(2, JsonUtils.optString(resultData, "msg"));
              }
            } else {
              ApiClient.handleErrorCode(serverNo);
            }
            // Every non-success path ends here, so the error view appears even after a toast or
            // handleErrorCode has already run.
            onError(new Throwable());
          }

          @Override
          public void onError(Throwable e) {
            setErrorVisible(true, true);
            setLoading(false, true);
          }

          @Override
          public void onComplete() {
          }
        });
  }

  private void showDetail(Recommend recommend, FullRec fullRec) {
    // Replaces the fixed title set in initData with the topic's own title.
    mTitleBar.setMiddleText(fullRec.title);
    mRecyclerView.setAdapter(new FinderDetailAdapter(mContext, recommend, fullRec));
    setLoading(false, true);
  }
}
