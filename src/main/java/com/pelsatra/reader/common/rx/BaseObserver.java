/*
 * Empty Observer adapter; note that onError does nothing here, so failures are silently dropped
 * unless a subclass overrides it.
 */
package com.pelsatra.reader.common.rx;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An Observer whose four callbacks do nothing, so a subscriber overrides only the ones it needs.
 */
public class BaseObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
