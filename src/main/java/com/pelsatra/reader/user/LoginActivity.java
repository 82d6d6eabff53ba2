/*
 * Signs a visitor in with WeChat. The button asks Umeng for the WeChat profile, authListener
 * passes it to bindAccount, and bindAccount sends the openid, nickname and avatar to the
 * third-login endpoint. A valid reply puts the new credentials into the shared UserAccount in
 * place of the visitor's, saves and reloads the per-user data, refreshes the profile and closes
 * the screen.
 */
package com.pelsatra.reader.user;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.BaseActivity;
import com.pelsatra.reader.common.rx.ApiObserver;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.ToastUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import io.reactivex.disposables.Disposable;

import java.util.Map;

import org.json.JSONObject;

/**
 * Login of a visitor: WeChat sign-in (through Umeng) gives the user's identity, and
 * /index/login_v0140/third_login binds it to this visitor, answering the account's uid and token.
 * The account then replaces the visitor and its profile is fetched again.
 */
public class LoginActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void initView() {
        mTitleBar.setMiddleText("登录");
        mTitleBar.getRightImageView().setVisibility(View.GONE);
        mTitleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.wxLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome comes back through authListener, not as a return value.
                UMShareAPI.get(LoginActivity.this).getPlatformInfo(LoginActivity.this, SHARE_MEDIA.WEIXIN, authListener);
            }
        });
    }

    @Override
    public void initData() {
        setLoading(false, false);
    }

    /**
     * Only onComplete continues the login; errors and cancels just show a toast, and onStart does
     * nothing.
     */
    private UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            bindAccount(data);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            ToastUtil.showIconToast(3, "授权失败！");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            ToastUtil.showIconToast(2, "已取消登录");
        }
    };

    /**
     * Umeng's uid, name and iconurl entries are sent as openid, nickname and avatar, with type wx;
     * an absent entry is read as null.
     */
    private void bindAccount(Map<String, String> data) {
        JSONObject json = JsonUtils.newJsonObject();
        JsonUtils.putValue(json, "type", "wx");
        JsonUtils.putValue(json, "openid", data.get("uid"));
        JsonUtils.putValue(json, "nickname", data.get("name"));
        JsonUtils.putValue(json, "avatar", data.get("iconurl"));
        String uri = "/index/login_v0140/third_login";
        // No subscribeOn or observeOn is added here, so threading is whatever getRequest sets up.
        ApiClient.getRequest(uri, ApiClient.buildRequestParams(uri, ApiClient.base64Json(json)))
                .subscribe(new ApiObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        showLoadingDialog("正在登录···", d);
                    }

                    @Override
                    public void onNext(Object o) {
                        dismissLoadingDialog();
                        handleResponse((String) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoadingDialog();
                        ToastUtil.showIconToast(3, "网络罢工啦！");
                    }

                    // Checks run in order. ServerNo must be SN000, or its code goes to
                    // handleErrorCode. Then status must be 1, or the server's msg is shown. Then
                    // uid must be above 0. Only when all three pass is the account switched.
                    private void handleResponse(String body) {
                        JSONObject root = JsonUtils.parseObject(body);
                        String serverNo = JsonUtils.optString(root, "ServerNo");
                        if (!"SN000".equals(serverNo)) {
                            ApiClient.handleErrorCode(serverNo);
                            ToastUtil.showIconToast(3, "登录失败！");
                            return;
                        }
                        JSONObject resultData = JsonUtils.optJSONObject(root, "ResultData");
                        if (JsonUtils.optInt(resultData, "status") != 1) {
                            ToastUtil.showIconToast(2, JsonUtils.optString(resultData, "msg"));
                            return;
                        }
                        if (JsonUtils.optInt(resultData, "uid") <= 0) {
                            ToastUtil.showIconToast(3, "登录失败！");
                            return;
                        }
                        // As in UserAccount.login: credentials first, then saveUser (last_uid), then
                        // reloadUserPrefs (this uid's file, token, message 2147483646).
                        UserAccount account = UserAccount.getInstance();
                        // The shared instance is changed in place, so code already holding it sees
                        // the new uid and token at once.
                        account.uid = JsonUtils.optInt(resultData, "uid");
                        account.token = JsonUtils.optString(resultData, "token");
                        account.tokenTime = JsonUtils.optInt(resultData, "token_time");
                        account.isVisitor = false;
                        UserAccount.saveUser();
                        account.reloadUserPrefs();
                        // refreshUserInfo is static and takes nothing from this screen, so closing
                        // the screen right after does not stop it from being called.
                        UserAccount.refreshUserInfo();
                        ToastUtil.showIconToast(1, "登录成功！");
                        finish();
                    }
                });
    }
}
