// Stand-in for the TUIA "Lion" ad SDK's listener.
package com.check.ox.sdk;

public interface LionListener {
    void onReceiveAd();
    void onFailedToReceiveAd();
    void onCloseClick();
    void onLoadFailed();
    void onAdClick();
    void onAdExposure();
}
