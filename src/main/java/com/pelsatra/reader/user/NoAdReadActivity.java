/*
 * Sells ad-free reading periods. It loads priced rules from the server into a two-column grid,
 * lets the user pick one, and orders it through WeChat Pay or Alipay. Both pay buttons read the
 * rule at selectedRuleIndex, post it to a per-channel order endpoint, and pass the returned order
 * to the payment SDK. A success, either as the EventBus message handled in onEventBus or as Alipay
 * status 9000, refreshes the user profile, caches the new VIP end, broadcasts a message and closes
 * the screen. payRules is shared by the grid, the span lookup and both pay buttons.
 */
package com.pelsatra.reader.user;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alipay.sdk.app.PayTask;
import com.library.radiusview.RadiusLinearLayout;
import com.fenbetec.ad.RewardTimer;
import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.ApiParser;
import com.pelsatra.reader.common.BaseActivity;
import com.pelsatra.reader.common.rx.ApiObserver;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.user.alipay.AlipaySigner;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.SharedPrefsUtils;
import com.pelsatra.reader.util.ToastUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class NoAdReadActivity extends BaseActivity {
    @BindView(R.id.RecyclerView)
    RecyclerView mRecyclerView;

    /**
     * Index into payRules of the highlighted rule. It starts at 0, so the first rule is selected
     * by default. It is not reset when the list reloads, which is why onCenterTap bounds-checks
     * it.
     */
    private int selectedRuleIndex;

    /**
     * Filled only by parsePayRules, in server order, and cleared only by onRetry. The adapter, the
     * span lookup and onCenterTap all read it directly on the main thread.
     */
    private List<PayRule> payRules = new ArrayList<>();

    private NoAdAdapter adapter;

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, NoAdReadActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_recharge_adfree;
    }

    @Override
    public void initView() {
        mTitleBar.setMiddleText("免广告阅读");
        mTitleBar.getRightImageView().setVisibility(View.GONE);
        mTitleBar.setLeftImageViewOnClickListener(backClickListener);

        // Two columns, except that the last rule spans the full width. With 5 rules, positions 0–3
        // form two rows of pairs and position 4 takes a whole row. With 4 rules, position 2 sits
        // alone in a half row, because position 3 needs both spans.
        final GridLayoutManager layoutManager = new GridLayoutManager(appContext, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == payRules.size() - 1 ? layoutManager.getSpanCount() : 1;
            }
        });
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setLayoutManager(layoutManager);

        // Both pay buttons are shown unconditionally.
        findViewById(R.id.Wx).setVisibility(View.VISIBLE);
        findViewById(R.id.Ali).setVisibility(View.VISIBLE);
    }

    @Override
    public void initData() {
        // Registered before anything else so that payment results posted on EventBus reach
        // onEventBus; unregistered in onDestroy.
        EventBus.getDefault().register(this);
        // The adapter must exist before loadPayRules runs, because parsePayRules calls
        // adapter.notifyDataSetChanged.
        mRecyclerView.setAdapter(adapter = new NoAdAdapter());
        loadPayRules();
    }

    @Override
    public void onRetry() {
        setErrorVisible(false, false);
        setLoading(true, false);
        // parsePayRules only appends, so the old rules are cleared and the grid redrawn before
        // reloading; otherwise the rules would appear twice.
        payRules.clear();
        adapter.notifyDataSetChanged();
        loadPayRules();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(Message message) {
        // Only this message code is handled. obj must be a non-null Integer because of the
        // unboxing cast. 0 counts as success, and any other value as failure.
        if (message.what == 2147483641) {
            int result = (int) message.obj;
            if (result == 0) {
                onHotspotTap();
            } else {
                onPayFailed();
            }
        }
    }

    @OnClick(R.id.Wx)
    public void Wx() {
        // Does nothing when no rules are loaded or the selection is out of range.
        PayRule rule = onCenterTap();
        if (null == rule) return;
        // The body carries the price, the rule's month value under the key "counts", and the rule
        // id. It is base64-encoded and passed with the uri to buildRequestParams to form the
        // headers.
        JSONObject jsonObject = JsonUtils.newJsonObject();
        JsonUtils.putValue(jsonObject, "rmb", rule.rmb);
        JsonUtils.putValue(jsonObject, "counts", rule.month);
        JsonUtils.putValue(jsonObject, "rule_id", rule.id);
        String uri = "/index/recharge/wx_monthpay";
        String data = ApiClient.base64Json(jsonObject);
        Map<String, String> headers = ApiClient.buildRequestParams(uri, data);
        ApiClient.getAppApi().request(uri, headers).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The loading dialog is tied to this subscription and closed in onError or
                        // onComplete.
                        showLoadingDialog("正在获取订单", d);
                    }

                    @Override
                    public void onNext(String s) {
                        handleResponse(s);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtil.showIconToast(3, "订单获取失败!!!");
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onComplete() {
                        dismissLoadingDialog();
                    }

                    public void handleResponse(String body) {
                        JSONObject jsonRoot = JsonUtils.parseObject(body);
                        String ServerNo = JsonUtils.optString(jsonRoot, "ServerNo");
                        // An order is placed only when ServerNo is SN000, status is 1 and
                        // wx_order.result_code is SUCCESS. If result_code is anything else,
                        // nothing is shown.
                        if ("SN000".equals(ServerNo)) {
                            JSONObject resultData = JsonUtils.optJSONObject(jsonRoot, "ResultData");
                            int status = JsonUtils.optInt(resultData, "status");
                            if (1 == status) {
                                JSONObject wxOrder = JsonUtils.optJSONObject(resultData, "wx_order");
                                String result_code = JsonUtils.optString(wxOrder, "result_code");
                                if ("SUCCESS".equals(result_code)) {
                                    PayReq request = new PayReq();
                                    request.appId = JsonUtils.optString(wxOrder, "appid");
                                    request.partnerId = JsonUtils.optString(wxOrder, "mch_id");
                                    request.nonceStr = JsonUtils.optString(wxOrder, "nonce_str");
                                    request.prepayId = JsonUtils.optString(wxOrder, "prepay_id");
                                    // The timestamp is the local time in seconds, not a value
                                    // taken from the server order.
                                    request.timeStamp = String.valueOf(DateUtil.currentTimeSeconds());
                                    request.packageValue = "Sign=WXPay";
                                    // The fields are joined as key=value pairs in ascending key
                                    // order with &. The string is then MD5-hashed and upper-cased
                                    // with the default locale to give request.sign.
                                    String signBuilder = "appid=" + request.appId + "&" +
                                            "noncestr=" + request.nonceStr + "&" +
                                            "package=" + request.packageValue + "&" +
                                            "partnerid=" + request.partnerId + "&" +
                                            "prepayid=" + request.prepayId + "&" +
                                            "timestamp=" + request.timeStamp + "&key=";
                                    request.sign = ApiClient.md5(signBuilder).toUpperCase(Locale.getDefault());
                                    IWXAPI api = WXAPIFactory.createWXAPI(NoAdReadActivity.this, null);
                                    String app_id = "";
                                    api.registerApp(app_id);
                                    api.sendReq(request);
                                }
                            } else {
                                // status other than 1 shows the server's own msg text.
                                String msg = JsonUtils.optString(resultData, "msg");
                                ToastUtil.showIconToast(2, msg);
                            }
                        } else {
                            ToastUtil.showIconToast(3, "订单获取失败!!!");
                        }
                    }
                });
    }

    /**
     * Returns the rule at selectedRuleIndex, or null when the list is empty or the index is past
     * its end. Both pay buttons stop on null.
     */
    private PayRule onCenterTap() {
        if (payRules.isEmpty() || selectedRuleIndex >= payRules.size()) {
            return null;
        }
        PayRule rule = payRules.get(selectedRuleIndex);
        return rule;
    }

    @OnClick(R.id.Ali)
    public void ali() {
        // Same request and response checks as Wx, but to the Alipay endpoint. The order details
        // come back under pay_info.
        PayRule rule = onCenterTap();
        if (null == rule) return;
        JSONObject jsonObject = JsonUtils.newJsonObject();
        JsonUtils.putValue(jsonObject, "rmb", rule.rmb);
        JsonUtils.putValue(jsonObject, "counts", rule.month);
        JsonUtils.putValue(jsonObject, "rule_id", rule.id);
        String uri = "/index/recharge/ali_monthpay";
        String data = ApiClient.base64Json(jsonObject);
        Map<String, String> headers = ApiClient.buildRequestParams(uri, data);
        ApiClient.getAppApi().request(uri, headers).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        showLoadingDialog("正在获取订单", d);
                    }

                    @Override
                    public void onNext(String s) {
                        handleResponse(s);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtil.showIconToast(3, "订单获取失败!!!");
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onComplete() {
                        dismissLoadingDialog();
                    }

                    public void handleResponse(String body) {
                        JSONObject jsonRoot = JsonUtils.parseObject(body);
                        String ServerNo = JsonUtils.optString(jsonRoot, "ServerNo");
                        if ("SN000".equals(ServerNo)) {
                            JSONObject resultData = JsonUtils.optJSONObject(jsonRoot, "ResultData");
                            int status = JsonUtils.optInt(resultData, "status");
                            if (1 == status) {
                                JSONObject aliOrder = JsonUtils.optJSONObject(resultData, "pay_info");
                                String appId = JsonUtils.optString(aliOrder, "appid");
                                String rsaPriKey = JsonUtils.optString(aliOrder, "app_privateKey_pkcs8");
                                String orderId = JsonUtils.optString(aliOrder, "order_id");
                                String notifyUrl = JsonUtils.optString(aliOrder, "notify_url");
                                String subject = JsonUtils.optString(aliOrder, "desc");
                                double rmb = JsonUtils.optDouble(aliOrder, "rmb");

                                // AlipaySigner builds the parameter map from the pay_info fields,
                                // then its order string and a signature over the same map. payInfo
                                // joins the two with &.
                                Map<String, String> params = AlipaySigner.buildOrderParams(appId, orderId, rmb, notifyUrl, subject, true);
                                String orderInfo = AlipaySigner.buildOrderInfo(params);
                                String sign = AlipaySigner.signOrder(params, rsaPriKey, true);
                                final String payInfo = orderInfo + "&" + sign;

                                startAlipay(payInfo);
                            } else {
                                String msg = JsonUtils.optString(resultData, "msg");
                                ToastUtil.showIconToast(2, msg);
                            }
                        } else {
                            ToastUtil.showIconToast(3, "订单获取失败!!!");
                        }
                    }
                });
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on the io scheduler and the result map
     * is handled on the main thread. The subscription is tracked through addDisposable.
     */
    private void startAlipay(final String payInfo) {
        addDisposable(Observable.create(new ObservableOnSubscribe<Map<String, String>>() {
            @Override
            public void subscribe(ObservableEmitter<Map<String, String>> emitter) throws Exception {
                PayTask payTask = new PayTask(NoAdReadActivity.this);
                Map<String, String> result = payTask.payV2(payInfo, true);
                emitter.onNext(result);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Map<String, String>>() {
                    @Override
                    public void accept(Map<String, String> result) throws Exception {
                        String resultStatus = result.get("resultStatus");
                        AppLog.logInfo("resultStatus = " + resultStatus);
                        // Only resultStatus "9000" counts as success. Any other value, including a
                        // missing key, goes to onPayFailed.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            onHotspotTap();
                        } else {
                            onPayFailed();
                        }
                    }
                }));
    }

    /**
     * Shared success path for both payment channels; it only starts the profile refresh.
     */
    private void onHotspotTap() {
        onCatalogPending();
    }

    /**
     * Fetches the user profile after a payment. On status 1 it parses the config, stores
     * account.vipEnd under KEY_VIP_END, schedules the reward expiry check, posts a message, toasts
     * and finishes. On any other outcome the screen stays open.
     */
    public void onCatalogPending() {
        String uri = "/index/user_v0200/index";
        Map<String, String> headers = ApiClient.buildRequestParams(uri, "");
        ApiClient.getAppApi().request(uri, headers).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver() {

                    @Override
                    public void onNext(Object o) {
                        handleResponse((String) o);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        showLoadingDialog("正在同步用户信息...", d);
                    }

                    public void handleResponse(String body) {
                        // Dismissed first so the dialog closes on every response path. The later
                        // dismiss on success repeats it.
                        dismissLoadingDialog();
                        JSONObject root = JsonUtils.parseObject(body);
                        String ServerNo = JsonUtils.optString(root, "ServerNo");
                        if ("SN000".equals(ServerNo)) {
                            JSONObject resultData = JsonUtils.optJSONObject(root, "ResultData");
                            int status = JsonUtils.optInt(resultData, "status");
                            if (1 == status) {
                                ApiParser.parseUserConfig(resultData);

                                //更新缓存
                                UserAccount account = UserAccount.getInstance();
                                // vipEnd is read from the UserAccount singleton only after
                                // parseUserConfig has handled this response.
                                SharedPrefsUtils.putInt(account.prefs, "KEY_VIP_END", account.vipEnd);

                                dismissLoadingDialog();
                                Message message = Message.obtain();
                                message.what = 2147483634;
                                // The expiry check is scheduled before the message is posted, so
                                // subscribers see the message after the check is set up.
                                RewardTimer.scheduleExpiryCheck();
                                EventBus.getDefault().post(message);

                                ToastUtil.showIconToast(1, "已开通免广告特权!!!");
                                finish();
                            } else {
                                String msg = JsonUtils.optString(resultData, "msg");
                                ToastUtil.showIconToast(2, msg);
                            }
                        } else {
                            // A non-SN000 code goes to ApiClient.handleErrorCode, and the screen
                            // stays open.
                            ApiClient.handleErrorCode(ServerNo);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed sync after payment only shows a toast. Nothing retries, and the
                        // screen stays open.
                        ToastUtil.showIconToast(3, "同步信息失败，你可以稍后重试!!!");
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onComplete() {
                    }

                });
    }

    private void onPayFailed() {
        ToastUtil.showIconToast(3, "开通失败!!!");
    }

    /**
     * 获取包月充值规则
     */
    private void loadPayRules() {
        // Every failure, whether a network error, a non-SN000 code or a status other than 1, ends
        // in onError. That shows the error view, from which onRetry reloads.
        String apiUrl = "/index/order_v0200/pay_monthly";
        Map<String, String> headers = ApiClient.buildRequestParams(apiUrl, "");
        ApiClient.getAppApi().request(apiUrl, headers).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription is tracked through addDisposable, with no loading
                        // dialog; the page-level loading view covers this request.
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(String s) {
                        handleResponse(s);
                    }

                    @Override
                    public void onError(Throwable e) {
                        setLoading(false, true);
                        setErrorVisible(true, true);
                    }

                    @Override
                    public void onComplete() {

                    }

                    public void handleResponse(String body) {
                        JSONObject root = JsonUtils.parseObject(body);
                        String ServerNo = JsonUtils.optString(root, "ServerNo");
                        if ("SN000".equals(ServerNo)) {
                            JSONObject resultData = JsonUtils.optJSONObject(root, "ResultData");
                            int status = JsonUtils.optInt(resultData, "status");
                            if (1 == status) {
                                cacheRules(resultData.toString());
                                parsePayRules(resultData);
                                // The return skips the fallthrough to onError below.
                                return;
                            } else {
                                String msg = JsonUtils.optString(resultData, "msg");
                                ToastUtil.showIconToast(2, msg);
                            }
                        } else {
                            ApiClient.handleErrorCode(ServerNo);
                        }
                        // Reached by every path that did not return, so a server rejection shows
                        // the same error view as a network failure.
                        onError(new Throwable());
                    }
                });
    }

    /**
     * A missing rule_data array leaves the list empty, and null entries are skipped. Rules are
     * appended, never replaced, after which the grid is redrawn and the loading view hidden.
     */
    private void parsePayRules(JSONObject resultData) {
        JSONArray jsonArray = JsonUtils.optJSONArray(resultData, "rule_data");
        for (int i = 0; jsonArray != null && i < jsonArray.length(); ++i) {
            JSONObject jsonObject = JsonUtils.optArrayObject(jsonArray, i);
            if (null == jsonObject) continue;
            PayRule payRule = new PayRule();
            payRule.id = JsonUtils.optInt(jsonObject, "id");
            payRule.rmb = JsonUtils.optInt(jsonObject, "rmb");
            payRule.month = JsonUtils.optInt(jsonObject, "month");
            payRules.add(payRule);
        }
        adapter.notifyDataSetChanged();
        setLoading(false, true);
    }

    private void cacheRules(String body) {
    }

    /**
     * One purchasable option. rmb is shown as whole yuan. month is shown as a number of days, and
     * 999 or more is shown as permanent.
     */
    class PayRule {
        public int id;
        public int rmb;
        public int month;
    }

    /**
     * Holds the price text, the duration text and the frame whose selected state marks the chosen
     * rule.
     */
    class NoAdHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.money)
        TextView mMoney;
        @BindView(R.id.freeDay)
        TextView mFreeDay;
        @BindView(R.id.frame)
        RadiusLinearLayout mFrame;

        NoAdHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    class NoAdAdapter extends RecyclerView.Adapter<NoAdHolder> {

        @NonNull
        @Override
        public NoAdHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new NoAdHolder(getLayoutInflater().inflate(R.layout.item_no_ad_read, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull NoAdHolder holder, int position) {
            // The position is captured at bind time. Each click calls notifyDataSetChanged, which
            // rebinds every item, so the captured positions stay current.
            final int adapterPosition = holder.getAdapterPosition();
            PayRule rule = payRules.get(adapterPosition);
            holder.mMoney.setText(rule.rmb + "元");
            // For example, month 30 shows 免广告30天, while month 999 or 1200 shows 永久免广告.
            if (rule.month >= 999) {
                holder.mFreeDay.setText("永久免广告");
            } else {
                holder.mFreeDay.setText("免广告" + rule.month + "天");
            }
            // The highlight is drawn only through the frame's selected state.
            holder.mFrame.setSelected(adapterPosition == selectedRuleIndex);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Updating the index and redrawing all items moves the highlight and clears
                    // the previous one.
                    selectedRuleIndex = adapterPosition;
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return payRules.size();
        }
    }

    /**
     * The title bar's back arrow behaves like the system back key.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

}
