/*
 * Contract for screens that switch their loading and error states and show or dismiss a loading
 * dialog.
 */
package com.pelsatra.reader.common;

import io.reactivex.disposables.Disposable;

/**
 * A screen with the base layout's loading and error states and a loading dialog.
 */
public interface StatefulView {

    void setLoading(boolean isVisible, boolean anim);

    void setErrorVisible(boolean isVisible, boolean anim);

    void showLoadingDialog(String str, Disposable d);

    void dismissLoadingDialog();
}
