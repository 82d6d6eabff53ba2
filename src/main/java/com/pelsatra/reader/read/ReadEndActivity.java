/*
 * Shows an end-of-book screen for a Book carried in the launching Intent: the book title, a status
 * label, and a list of similar books fetched from the server. createIntent packs the book;
 * initData, also rerun from onNewIntent, reads it back and calls loadRecommend. The RecyclerView
 * gets its layout manager in initView and its adapter only after a successful response.
 */
package com.pelsatra.reader.read;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.pelsatra.reader.MainActivity;
import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.bookstore.adapter.Column4xRow2Adapter;
import com.pelsatra.reader.common.ApiParser;
import com.pelsatra.reader.common.BaseActivity;
import com.pelsatra.reader.common.rx.ApiObserver;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.entity.FullRec;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.ToastUtil;

import org.json.JSONObject;

public class ReadEndActivity extends BaseActivity {

    /**
     * CLEAR_TOP finishes activities above an existing instance, and NEW_TASK allows starting this
     * screen from a non-activity context.
     */
    public static Intent createIntent(Context context, Book book) {
        Intent intent = new Intent(context, ReadEndActivity.class);
        intent.putExtra("book", (Parcelable) book);
        // Sets the class loader so the Book Parcelable can be rebuilt when the extras are read.
        intent.setExtrasClassLoader(Book.class.getClassLoader());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Shows the book's status text, not a finish control.
     */
    @BindView(R.id.textView)
    TextView mFinish;
    @BindView(R.id.AdContainer)
    FrameLayout mAdContainer;
    @BindView(R.id.recommendContainer)
    RecyclerView mRecommendContainer;

    private Book book;

    @Override
    public int getLayoutId() {
        return R.layout.activity_read_end;
    }

    @Override
    public void initView() {
        setLoading(false, false);
        mRecommendContainer.setLayoutManager(new LinearLayoutManager(appContext));
        mTitleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTitleBar.setRightImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Right title-bar icon opens the main screen.
                startActivity(MainActivity.createIntent(appContext));
            }
        });
    }

    @Override
    public void initData() {
        // Requires the "book" extra; without it book is null and the title lookup below fails.
        book = getIntent().getParcelableExtra("book");
        mTitleBar.setMiddleText(book.title);
        // isfinish 0 shows the ongoing label; any other value shows the completed label.
        mFinish.setText(book.isfinish == 0 ? "连载中" : "完结撒花");
        loadRecommend();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so initData reads the new book rather than the one from the
        // first launch.
        setIntent(intent);
        initData();
    }

    /**
     * Sends {"wid": book id} base64-encoded as a GET request to the end-of-book recommendation
     * path.
     */
    private void loadRecommend() {
        JSONObject jsonObject = JsonUtils.newJsonObject();
        JsonUtils.putValue(jsonObject, "wid", Integer.valueOf(book.id));
        String path = "/index/recommend_v0200/end";
        java.util.Map<String, String> params = ApiClient.buildRequestParams(path, ApiClient.base64Json(jsonObject));
        ApiClient.getRequest(path, params).subscribe(new ApiObserver<String>() {

            @Override
            public void onNext(String response) {
                JSONObject jsonObject = JsonUtils.parseObject(response);
                String serverNo = JsonUtils.optString(jsonObject, "ServerNo");
                // "SN000" is the only success code; any other code goes to the shared error
                // handler. Within success, status 1 fills the list, any other status shows the
                // server message.
                if ("SN000".equals(serverNo)) {
                    JSONObject resultData = JsonUtils.optJSONObject(jsonObject, "ResultData");
                    int status = JsonUtils.optInt(resultData, "status");
                    if (status == 1) {
                        FullRec fullRec = ApiParser.parseFullRec(JsonUtils.optJSONObject(resultData, "sort_rec"));
                        fullRec.title = "为您推荐相似好书";
                        // A new adapter is set on each load, so a reload from onNewIntent replaces
                        // the previous book's list.
                        mRecommendContainer.setAdapter(new Column4xRow2Adapter(appContext, fullRec));
                    } else {
                        ToastUtil.showIconToast(2, JsonUtils.optString(resultData, "msg"));
                    }

                } else {
                    ApiClient.handleErrorCode(serverNo);
                }
            }

        });
    }
}
