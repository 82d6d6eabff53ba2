// Stand-in for the WeChat open SDK's payment request (com.tencent.mm.opensdk.modelpay.PayReq, not served).
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign;
}
