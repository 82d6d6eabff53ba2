/*
 * First-run screen asking the user for a preferred sex, 1 for boy and 2 for girl. A guest is
 * logged in first while the loading view shows. EventBus messages then end loading or show the
 * error view, and retry repeats the login. Picking the current preference goes straight to the
 * main screen. Otherwise the choice is posted to the server, and on success it is saved locally,
 * recommendation caches are wiped and a message is broadcast. Every outcome, network failure
 * included, ends by opening MainActivity and finishing.
 */
package com.pelsatra.reader.user;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import butterknife.OnClick;

import com.pelsatra.reader.MainActivity;
import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.BaseActivity;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.common.rx.BaseObserver;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.util.CacheFilePrefs;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.FileHelper;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.ToastUtil;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class PreferSexActivity extends BaseActivity {

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, PreferSexActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_prefer_sex;
    }

    @Override
    public void initView() {
        // Registered in initView, which runs before initData, so the login result message cannot
        // arrive before this screen listens.
        EventBus.getDefault().register(this);
        setTitleBarVisible(false);
        setLoading(false, false);
    }

    @Override
    public void initData() {
        // Only a guest triggers a login; the loading view stays until one of the two handled
        // messages arrives.
        if (UserAccount.isGuest()) {
            setLoading(true, false);
            GlobalApp.getUserInfo().login(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBus(Message message) {
        // One code simply ends loading. The other shows a login-error toast and the error view,
        // from which onRetry calls initData again.
        if (message.what == 2147483646) {
            setLoading(false, false);
        } else if (message.what == 2147483615) {
            ToastUtil.showCenteredToast("登录出错");
            setLoading(false, false);
            setErrorVisible(true, false);
        }
    }

    @Override
    public void onRetry() {
        super.onRetry();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Left empty so the back key does nothing; the screen is left only by choosing a preference.
     */
    @Override
    public void onBackPressed() {

    }

    @OnClick(R.id.first_prefer_boy)
    public void boy() {
        savePreferSex(1);
    }

    @OnClick(R.id.first_prefer_girl)
    public void girl() {
        savePreferSex(2);
    }

    private void savePreferSex(final int sex) {
        // Choosing the preference already held skips the request entirely.
        if (GlobalApp.getUserInfo().preferSex == sex) {
            openMain();
        } else {
            JSONObject jsonObject = JsonUtils.newJsonObject();
            JsonUtils.putValue(jsonObject, "prefer_sex", sex);
            String uri = "/index/user/prefer_sex";
            String data = ApiClient.base64Json(jsonObject);
            Map<String, String> headers = ApiClient.buildRequestParams(uri, data);
            ApiClient.getRequest(uri, headers).subscribe(new BaseObserver() {

                @Override
                public void onSubscribe(Disposable d) {
                    addDisposable(d);
                    showLoadingDialog("正在设置···", d);
                }

                @Override
                public void onNext(Object o) {
                    handleResponse((String) o);
                }

                @Override
                public void onError(Throwable e) {
                    dismissLoadingDialog();
                    ToastUtil.showIconToast(2, "网络罢工啦~");
                    openMain();
                }

                public void handleResponse(String response) {
                    dismissLoadingDialog();
                    JSONObject root = JsonUtils.parseObject(response);
                    String ServerNo = JsonUtils.optString(root, "ServerNo");
                    // The preference is saved only on SN000 with status 1. Other responses
                    // silently skip saving but still open the main screen.
                    if ("SN000".equals(ServerNo)) {
                        JSONObject resultData = JsonUtils.optJSONObject(root, "ResultData");
                        int status = JsonUtils.optInt(resultData, "status");
                        if (1 == status) {
                            ToastUtil.showIconToast(1, "设置成功！");
                            GlobalApp.getUserInfo().preferSex = sex;
                            UserAccount.saveUser();

                            // The caches are cleared before the message is posted, so subscribers
                            // see them already removed.
                            clearRecommendCaches();

                            Message message = Message.obtain();
                            message.what = 2147483628;
                            EventBus.getDefault().post(message);
                        }
                    }
                    openMain();
                }
            });
        }
    }

    /**
     * For the bookshelf, hot, search and finder recommendations, removes the stored prefs keys and
     * deletes the cached file, so no cached list from the old preference remains.
     */
    private void clearRecommendCaches() {
        CacheFilePrefs.getInstance().deleteKey("book_shelf_rec");
        FileHelper.deleteRenamed(new File(CachePaths.getBookShelfCachePath()));

        CacheFilePrefs.getInstance().deleteKey("hot_rec_time");
        CacheFilePrefs.getInstance().deleteKey("cache_hot_rec");
        FileHelper.deleteRenamed(new File(CachePaths.getHotBookStorePath()));

        CacheFilePrefs.getInstance().deleteKey("search_rec_120");
        FileHelper.deleteRenamed(new File(CachePaths.getSearch140CachePath()));

        CacheFilePrefs.getInstance().deleteKey("cache_finder");
        FileHelper.deleteRenamed(new File(CachePaths.getFinderCachePath()));
    }

    private void openMain() {
        startActivity(MainActivity.createIntent(this));
        // Passing 0 for both animations switches to the main screen with no transition.
        overridePendingTransition(0, 0);
        finish();
    }
}
