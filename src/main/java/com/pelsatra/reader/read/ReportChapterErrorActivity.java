/*
 * Shows a form for reporting a chapter error and sends it to the server. createIntent packs the
 * book, the chapter id and the zero-based chapter index into extras, and initData reads them back
 * to show the title and a one-based chapter label. The checkbox handlers keep errorTypes in step
 * with the ticked options. submit needs at least one type. It builds a JSON body from the contact,
 * the text, the ids and the joined types, and requests it on an IO thread. Results come back on
 * the main thread, and the screen closes only when the server accepts the report.
 */
package com.pelsatra.reader.read;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.library.radiusview.RadiusEditText;
import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.BaseActivity;
import com.pelsatra.reader.common.rx.BaseObserver;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReportChapterErrorActivity extends BaseActivity {

    @BindView(R.id.phone)
    EditText mPhone;
    @BindView(R.id.suggest)
    RadiusEditText mSuggest;
    @BindView(R.id.readStartBookTitle)
    TextView mBookTitle;
    @BindView(R.id.chapterSort)
    TextView mChapterSort;

    private Book book;
    private int chapterId;
    /**
     * Ticked error types in the order they were ticked. Each option adds its number when checked
     * and removes it again when unchecked, so the list holds no duplicates while the boxes toggle
     * normally.
     */
    private List<Integer> errorTypes = new ArrayList<>();

    @Override
    public void initView() {
        setLoading(false, false);
        mTitleBar.setMiddleText("章节报错");
        mTitleBar.getRightImageView().setVisibility(View.GONE);
        mTitleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void initData() {
        Intent i = getIntent();
        // initData and submit both read book without a null check, so every launch must carry the
        // "book" extra, as createIntent does.
        book = i.getParcelableExtra("book");
        chapterId = i.getIntExtra("cid", 0);
        int chapterSort = i.getIntExtra("index", 0);
        mBookTitle.setText(book.title);
        // The "index" extra is zero-based, so index 0 is shown as chapter 1.
        mChapterSort.setText("第" + (chapterSort + 1) + "章");
    }

    @OnCheckedChanged(R.id.option1)
    public void onOption1Changed(boolean check) {
        // Integer.valueOf makes remove(Object) delete the value; a plain int would call
        // remove(int) and delete by position instead.
        if (check)
            errorTypes.add(1);
        else
            errorTypes.remove(Integer.valueOf(1));
    }

    @OnCheckedChanged(R.id.option2)
    public void onOption2Changed(boolean check) {
        if (check)
            errorTypes.add(2);
        else
            errorTypes.remove(Integer.valueOf(2));
    }

    @OnCheckedChanged(R.id.option3)
    public void onOption3Changed(boolean check) {
        if (check)
            errorTypes.add(3);
        else
            errorTypes.remove(Integer.valueOf(3));
    }

    @OnCheckedChanged(R.id.option4)
    public void onOption4Changed(boolean check) {
        if (check)
            errorTypes.add(4);
        else
            errorTypes.remove(Integer.valueOf(4));
    }

    @OnCheckedChanged(R.id.option5)
    public void onOption5Changed(boolean check) {
        if (check)
            errorTypes.add(5);
        else
            errorTypes.remove(Integer.valueOf(5));
    }

    @OnClick(R.id.submit)
    public void submit() {
        // Nothing is sent until at least one error type is ticked.
        if (errorTypes.isEmpty()) {
            ToastUtil.showIconToast(2, "请选择错误类型！");
            return;
        }
        Editable e = mPhone.getText();
        String phone = e == null ? "" : e.toString().trim();
        e = mSuggest.getText();
        String suggest = e == null ? "" : e.toString().trim();

        // Joins the types with commas in tick order, with no trailing comma: ticking 3 and then 1
        // gives "3,1".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < errorTypes.size(); i++) {
            sb.append(errorTypes.get(i));
            if (i != errorTypes.size() - 1)
                sb.append(",");
        }

        JSONObject object = JsonUtils.newJsonObject();
        JsonUtils.putValue(object, "phone", phone);
        JsonUtils.putValue(object, "content", suggest);
        JsonUtils.putValue(object, "wid", book.id);
        JsonUtils.putValue(object, "cid", chapterId);
        JsonUtils.putValue(object, "err_type", sb.toString());
        // The JSON travels as a token made by ApiClient.base64Json. The same path both builds the
        // params and names the request target.
        String token = ApiClient.base64Json(object);
        final String requestPath = "/index/system/feed_back";
        final Map<String, String> params = ApiClient.buildRequestParams(requestPath, token);
        ApiClient.getAppApi()
                .request(requestPath, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Passing the Disposable links the loading dialog to this request.
                        showLoadingDialog("正在提交...", d);
                    }

                    // Set in onNext and read in onComplete. If the stream completes without an
                    // item, it stays false and the report counts as failed.
                    private boolean accepted;

                    @Override
                    public void onNext(String response) {
                        JSONObject json = JsonUtils.parseObject(response);
                        // Accepted only when ServerNo is "SN000" and ResultData.status is 1. Any
                        // other reply, including one missing these fields, gives false.
                        accepted = "SN000".equals(JsonUtils.optString(json, "ServerNo"))
                                && JsonUtils.optInt(JsonUtils.optJSONObject(json, "ResultData"), "status") == 1;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // onComplete does not follow an error, so the dialog must be dismissed
                        // here as well.
                        dismissLoadingDialog();
                        ToastUtil.showIconToast(2, "提交失败！");
                    }

                    @Override
                    public void onComplete() {
                        // Only a report the server accepted shows success and closes the screen.
                        dismissLoadingDialog();
                        if (!accepted) {
                            ToastUtil.showIconToast(2, "提交失败！");
                            return;
                        }
                        ToastUtil.showIconToast(1, "提交成功！");
                        finish();
                    }
                });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_chapter_error;
    }

    public static Intent createIntent(Context c, Book book, int chapterId, int chapterSort) {
        Intent i = new Intent(c, ReportChapterErrorActivity.class);
        i.putExtra("book", (Parcelable) book);
        // Sets the class loader Book needs so the parcelable extra can be unparcelled.
        i.setExtrasClassLoader(Book.class.getClassLoader());
        i.putExtra("cid", chapterId);
        i.putExtra("index", chapterSort);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }
}
