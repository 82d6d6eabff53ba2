// Stand-in for the GDT (Tencent ads) SDK's login parameters of a splash request (kept, not used).
package com.qq.e.comm.constants;

public class LoadAdParams {
    String appId, openId, uin;

    public void setLoginAppId(String appId) { this.appId = appId; }

    public void setLoginOpenid(String openId) { this.openId = openId; }

    public void setUin(String uin) { this.uin = uin; }
}
