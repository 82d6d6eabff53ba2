/*
 * Callbacks for an ad being shown, clicked and closed.
 */
package com.fenbetec.ad;

public interface AdListener {
    void onAdShow();

    void onAdClick();

    void onAdClose();
}
