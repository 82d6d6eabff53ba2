/*
 * Lets the user pick a recharge amount from a fixed list, pays for it by WeChat or Alipay, and
 * refreshes the balance on success. The grid adapter keeps the chosen index in selected. A pay
 * button posts that amount to the server to get an order. The order's fields then go either to the
 * WeChat SDK, or are signed and passed to Alipay's PayTask on an IO thread. Both routes end in
 * onPayResult; WeChat's result arrives as an EventBus message, which this screen receives only
 * between initData and onDestroy.
 */
package com.pelsatra.reader.user;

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

import com.library.radiusview.RadiusLinearLayout;
import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.BaseActivity;
import com.pelsatra.reader.common.rx.ApiObserver;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.user.alipay.AlipaySigner;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.ToastUtil;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 书币充值: pick an amount (1元 = 100书币) and pay by WeChat or Alipay, as NoAdReadActivity pays
 * its month rules (/index/recharge/wx_pay, ali_pay answer the same order forms). Only a paid
 * result (Alipay "9000", WeChat message 2147483641 with 0) refreshes the balance.
 */
public class CoinRechargeActivity extends BaseActivity {
    /**
     * Amounts in yuan, one grid cell each; a cell shows its amount times 100 as coins, so 30 is
     * shown as 3000.
     */
    private static final int[] AMOUNTS = {6, 30, 50, 100};
    /**
     * Index into AMOUNTS of the highlighted cell; it starts at 0, so 6 is ordered until another
     * cell is tapped.
     */
    private int selected;
    /**
     * Kept so a cell's click can redraw every cell and move the highlight.
     */
    private RecyclerView.Adapter adapter;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, CoinRechargeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_recharge_adfree;
    }

    @Override
    public void initView() {
        mTitleBar.setMiddleText("书币充值");
        mTitleBar.getRightImageView().setVisibility(View.GONE);
        mTitleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        RecyclerView list = findViewById(R.id.RecyclerView);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        list.setAdapter(adapter = new AmountAdapter());
        findViewById(R.id.Wx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                order("/index/recharge/wx_pay", true);
            }
        });
        findViewById(R.id.Ali).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                order("/index/recharge/ali_pay", false);
            }
        });
    }

    @Override
    public void initData() {
        // Paired with the unregister in onDestroy; without it the WeChat result message would not
        // reach onEventBus.
        EventBus.getDefault().register(this);
        // The cached balance is shown once; a successful recharge closes the screen instead of
        // updating this text.
        mTitleBar.setRightText("余额：" + UserAccount.getInstance().money + "书币");
        setLoading(false, false);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(Message message) {
        // The WeChat result is the message with what 2147483641 and an int in obj; 0 counts as
        // paid, any other value as failed, and every other message is ignored.
        if (message.what == 2147483641) {
            onPayResult((int) message.obj == 0);
        }
    }

    /**
     * Asks the server for an order of AMOUNTS[selected] yuan, sent as base64 JSON to the given
     * path on an IO thread, and handles the answer on the main thread. A ServerNo other than
     * SN000, or a network error, shows a generic failure. A status other than 1 shows the server's
     * msg. Otherwise the wx_order or pay_info object goes to the matching pay method.
     */
    private void order(String uri, final boolean wx) {
        JSONObject json = JsonUtils.newJsonObject();
        JsonUtils.putValue(json, "rmb", AMOUNTS[selected]);
        ApiClient.getAppApi().request(uri, ApiClient.buildRequestParams(uri, ApiClient.base64Json(json)))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        showLoadingDialog("正在获取订单", d);
                    }

                    @Override
                    public void onNext(Object o) {
                        // Dismissed before parsing, so each branch below leaves the dialog closed.
                        dismissLoadingDialog();
                        JSONObject root = JsonUtils.parseObject((String) o);
                        JSONObject data = JsonUtils.optJSONObject(root, "ResultData");
                        if (!"SN000".equals(JsonUtils.optString(root, "ServerNo"))) {
                            ToastUtil.showIconToast(3, "订单获取失败!!!");
                        } else if (JsonUtils.optInt(data, "status") != 1) {
                            ToastUtil.showIconToast(2, JsonUtils.optString(data, "msg"));
                        } else if (wx) {
                            payByWx(JsonUtils.optJSONObject(data, "wx_order"));
                        } else {
                            payByAli(JsonUtils.optJSONObject(data, "pay_info"));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoadingDialog();
                        ToastUtil.showIconToast(3, "订单获取失败!!!");
                    }
                });
    }

    /**
     * Fills a WeChat PayReq from the server's order and signs it here: the six fields are joined
     * as k=v pairs in alphabetical key order, MD5-hashed and upper-cased. The timeStamp is taken
     * in seconds at this moment, and that same value is both sent and signed.
     */
    private void payByWx(JSONObject wxOrder) {
        PayReq request = new PayReq();
        request.appId = JsonUtils.optString(wxOrder, "appid");
        request.partnerId = JsonUtils.optString(wxOrder, "mch_id");
        request.nonceStr = JsonUtils.optString(wxOrder, "nonce_str");
        request.prepayId = JsonUtils.optString(wxOrder, "prepay_id");
        request.timeStamp = String.valueOf(DateUtil.currentTimeSeconds());
        request.packageValue = "Sign=WXPay";
        request.sign = ApiClient.md5("appid=" + request.appId + "&noncestr=" + request.nonceStr + "&package="
                + request.packageValue + "&partnerid=" + request.partnerId + "&prepayid=" + request.prepayId
                + "&timestamp=" + request.timeStamp + "&key=").toUpperCase(Locale.getDefault());
        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp(request.appId);
        // The result comes back as message 2147483641; a request WeChat does not take ends here.
        if (!api.sendReq(request)) {
            onPayResult(false);
        }
    }

    /**
     * Builds the Alipay order from the server's pay_info and signs it with RSA2, giving order info
     * + "&" + "sign=…". payV2 runs on an IO thread because it waits for the Alipay flow to finish.
     * Its result map is read back on the main thread.
     */
    private void payByAli(JSONObject aliOrder) {
        Map<String, String> params = AlipaySigner.buildOrderParams(JsonUtils.optString(aliOrder, "appid"),
                JsonUtils.optString(aliOrder, "order_id"), JsonUtils.optDouble(aliOrder, "rmb"),
                JsonUtils.optString(aliOrder, "notify_url"), JsonUtils.optString(aliOrder, "desc"), true);
        // signOrder returns "" when signing fails, so in that case the string ends in a bare "&".
        final String payInfo = AlipaySigner.buildOrderInfo(params) + "&"
                + AlipaySigner.signOrder(params, JsonUtils.optString(aliOrder, "app_privateKey_pkcs8"), true);
        addDisposable(Observable.create(new ObservableOnSubscribe<Map<String, String>>() {
            @Override
            public void subscribe(ObservableEmitter<Map<String, String>> emitter) throws Exception {
                emitter.onNext(new PayTask(CoinRechargeActivity.this).payV2(payInfo, true));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Map<String, String>>() {
                    @Override
                    public void accept(Map<String, String> result) throws Exception {
                        // Only resultStatus 9000 counts as paid; any other value, or a missing
                        // one, is a failure.
                        onPayResult(TextUtils.equals(result.get("resultStatus"), "9000"));
                    }
                }));
    }

    /**
     * On success the account's finance data is refreshed and the screen closes; on failure the
     * screen stays open, so the user can pick again and retry.
     */
    private void onPayResult(boolean paid) {
        if (paid) {
            UserAccount.getInstance().refreshFinance();
            ToastUtil.showIconToast(1, "充值成功！");
            finish();
        } else {
            ToastUtil.showIconToast(3, "充值失败!!!");
        }
    }

    /**
     * Grid cells reuse the pay rule item layout: the money view shows yuan, the freeDay view shows
     * coins, and the frame is selected for the chosen index.
     */
    private class AmountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.item_no_ad_read, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            ((TextView) holder.itemView.findViewById(R.id.money)).setText(AMOUNTS[position] + "元");
            ((TextView) holder.itemView.findViewById(R.id.freeDay)).setText(AMOUNTS[position] * 100 + "书币");
            ((RadiusLinearLayout) holder.itemView.findViewById(R.id.frame)).setSelected(position == selected);
            // The click stores the position captured at bind time and redraws all cells, so the
            // old cell loses its highlight and the new one gains it.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selected = position;
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return AMOUNTS.length;
        }
    }
}
