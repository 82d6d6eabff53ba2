// Stand-in for the Alipay SDK's payment (com.alipay.sdk.app.PayTask, not served). There is no
// payment service behind it, so every payment ends unpaid: resultStatus "4000" (payment failed).
// Only a test may make it answer "9000" (paid), through setPaidForTest.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean paidForTest;

    public PayTask(Activity activity) {
    }

    /** Test-only: makes later payments answer paid ("9000"). The app itself never calls this. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /**
     * Answers at once and ignores orderInfo, unlike Alipay, which opens its payment page and waits
     * for the user.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paidForTest ? "9000" : "4000");
        result.put("memo", paidForTest ? "" : "支付服务不可用");
        result.put("result", "");
        return result;
    }
}
