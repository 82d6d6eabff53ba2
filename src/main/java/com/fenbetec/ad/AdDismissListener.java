/*
 * Callback pair for an ad being dismissed and for its release.
 */
package com.fenbetec.ad;

public interface AdDismissListener {
    void onAdDismiss();
    void onAdRelease();
}
