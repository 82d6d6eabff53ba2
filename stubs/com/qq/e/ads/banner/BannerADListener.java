// Stand-in for the GDT (Tencent ads) SDK's banner listener.
package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

public interface BannerADListener {
    void onNoAD(AdError error);
    void onADReceiv();
    void onADExposure();
    void onADClicked();
    void onADCloseOverlay();
    void onADLeftApplication();
    void onADOpenOverlay();
    void onADClosed();
}
