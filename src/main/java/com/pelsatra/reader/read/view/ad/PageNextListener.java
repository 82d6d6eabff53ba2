/*
 * Single-method callback; implementers react when the ad page is passed.
 */
package com.pelsatra.reader.read.view.ad;

/**
 * Told when the reader leaves an ad page for the next page.
 */
public interface PageNextListener {
    void onNextPage();
}
