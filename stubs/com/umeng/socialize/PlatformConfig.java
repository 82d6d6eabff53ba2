// Stand-in for Umeng share's platform keys (com.umeng.socialize.PlatformConfig, not served): the
// WeChat app id and secret are accepted and kept.
package com.umeng.socialize;

public class PlatformConfig {
    static String weixinId, weixinSecret;

    public static void setWeixin(String appId, String appSecret) {
        weixinId = appId;
        weixinSecret = appSecret;
    }
}
