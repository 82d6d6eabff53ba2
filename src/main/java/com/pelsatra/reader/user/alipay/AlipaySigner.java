/*
 * Builds and signs the order string handed to Alipay's PayTask. buildOrderParams fills the request
 * map, and buildOrderInfo turns it into the url-encoded query. signOrder signs the same pairs
 * unencoded with an RSA private key, and the caller joins the last two with "&". Both go through
 * join, which sorts the keys, so the signed text and the sent text list the pairs in the same
 * order.
 */
package com.pelsatra.reader.user.alipay;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds and signs an Alipay app-pay order string (alipay.trade.app.pay): the order parameters,
 * their url-encoded form, and the RSA (SHA1) or RSA2 (SHA256) signature over the sorted k=v pairs.
 */
public class AlipaySigner {

    /**
     * biz_content carries the order as a JSON string. total_amount is formatted with two decimals
     * in Locale.US, so 30.0 becomes "30.00", never "30,00". The timestamp is the device's local
     * time at the call.
     */
    public static Map<String, String> buildOrderParams(String appId, String orderId, double rmb, String notifyUrl,
                                                       String subject, boolean rsa2) {
        Map<String, String> params = new HashMap<>();
        JSONObject biz = new JSONObject();
        try {
            biz.put("timeout_express", "30m");
            biz.put("product_code", "QUICK_MSECURITY_PAY");
            biz.put("total_amount", String.format(Locale.US, "%.2f", rmb));
            biz.put("subject", subject);
            biz.put("out_trade_no", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("app_id", appId);
        params.put("biz_content", biz.toString());
        params.put("charset", "utf-8");
        params.put("method", "alipay.trade.app.pay");
        params.put("sign_type", rsa2 ? "RSA2" : "RSA");
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        params.put("version", "1.0");
        params.put("notify_url", notifyUrl);
        return params;
    }

    /** The parameters as k=urlencoded(v), sorted by key and joined by "&". */
    public static String buildOrderInfo(Map<String, String> params) {
        return join(params, true);
    }

    /** "sign=" + the url-encoded signature of the sorted raw k=v string, or "" when signing fails. */
    public static String signOrder(Map<String, String> params, String pkcs8PrivateKey, boolean rsa2) {
        try {
            // The key text is Base64-decoded and read as PKCS#8; a bad key, or any other signing
            // error, ends in the catch and an empty result.
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(pkcs8PrivateKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance(rsa2 ? "SHA256WithRSA" : "SHA1WithRSA");
            signature.initSign(key);
            signature.update(join(params, false).getBytes("UTF-8"));
            // NO_WRAP keeps line breaks out of the signature before it is url-encoded.
            String sign = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
            return "sign=" + URLEncoder.encode(sign, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sorts the keys in String order and joins them as k=v with "&"; a null value becomes an empty
     * string. With encode true, values are url-encoded as UTF-8, so a space becomes "+" and ":"
     * becomes "%3A".
     */
    private static String join(Map<String, String> params, boolean encode) {
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            String value = params.get(key) == null ? "" : params.get(key);
            if (sb.length() > 0) sb.append('&');
            try {
                sb.append(key).append('=').append(encode ? URLEncoder.encode(value, "UTF-8") : value);
            } catch (java.io.UnsupportedEncodingException e) {
                sb.append(key).append('=').append(value);
            }
        }
        return sb.toString();
    }
}
