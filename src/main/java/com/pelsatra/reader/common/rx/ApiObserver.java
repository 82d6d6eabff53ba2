/*
 * Server-request observer that only logs errors under the tag ApiObserver; override the other
 * callbacks as needed.
 */
package com.pelsatra.reader.common.rx;

import com.pelsatra.reader.util.AppLog;

/**
 * The observer of a server request: the callbacks do nothing by default, a failed request is logged.
 */
public class ApiObserver<T> extends BaseObserver<T> {

    @Override
    public void onError(Throwable e) {
        AppLog.logError("ApiObserver", e);
    }
}
