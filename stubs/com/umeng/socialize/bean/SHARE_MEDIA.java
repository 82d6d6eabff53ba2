// Stand-in for Umeng share's platforms (com.umeng.socialize.bean.SHARE_MEDIA, not served): each
// with the package of the app that shares to it.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    /**
     * Only the WeChat platforms of Umeng's many.
     */
    WEIXIN("com.tencent.mm"), WEIXIN_CIRCLE("com.tencent.mm");

    private final String packageName;

    SHARE_MEDIA(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
