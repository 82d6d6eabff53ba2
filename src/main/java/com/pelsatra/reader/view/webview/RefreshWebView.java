/*
 * Stacks a WebView inside a SmartRefreshLayout, with a 2 dp horizontal ProgressBar above it, in a
 * FrameLayout. The inner WebViewClient is fixed. It asks the helper whether a link leaves the
 * WebView, and forwards page start, finish and main-frame errors to the screen's webClient. A
 * pull-down sets refreshing and calls the screen's listener, which later calls finishRefresh. The
 * screen feeds setProgress, which moves and hides the bar. The setters return this so they can be
 * chained.
 */
package com.pelsatra.reader.view.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.pelsatra.reader.api.ApiClient;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * A WebView inside a pull-to-refresh layout, with a thin progress bar across the top that hides
 * itself when the page is loaded. The clients and the refresh listener come from the screen.
 */
public class RefreshWebView extends FrameLayout {

    private final SmartRefreshLayout refreshLayout;
    private final WebView webView;
    private final ProgressBar progressBar;
    private WebViewClient webClient;
    private WebViewHelper helper;
    private OnRefreshListener refreshListener;
    private boolean refreshing;

    public RefreshWebView(Context context) {
        this(context, null);
    }

    public RefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshLayout = new SmartRefreshLayout(context);
        // Only pull-down refresh is used; loading more at the bottom is off.
        refreshLayout.setEnableLoadMore(false);
        webView = new WebView(context);
        refreshLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(refreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the refresh layout, so it is drawn over the top of the page.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (2 * getResources().getDisplayMetrics().density + 0.5f)));

        // Wrapped so that refreshing is set even when no listener has been given yet.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                refreshing = true;
                if (refreshListener != null) {
                    refreshListener.onRefresh(layout);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the url and leaves it to the
                // helper; with no helper, every link loads in place.
                return helper != null && helper.openOutside(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // No other WebViewClient callback of webClient is ever called.
                if (webClient != null) webClient.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (webClient != null) webClient.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the page itself counts, not of one of its images or scripts.
                if (webClient != null && (request == null || request.isForMainFrame())) {
                    webClient.onReceivedError(view, request, error);
                }
            }
        });
    }

    public RefreshWebView setChromeClient(WebChromeClient client) {
        // Passed straight to the WebView; progress reaches setProgress only if this client calls
        // it.
        webView.setWebChromeClient(client);
        return this;
    }

    /** The client is told when a page starts, finishes and fails. */
    public RefreshWebView setWebClient(WebViewClient client) {
        webClient = client;
        return this;
    }

    public RefreshWebView setHelper(WebViewHelper helper) {
        this.helper = helper;
        // The helper must not be null, because setUp is applied to the WebView at once.
        helper.setUp(webView);
        return this;
    }

    public RefreshWebView setRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        // Expects 0 to 100 against a max of 100, e.g. 60 shows the bar 60% full, 100 hides it, and
        // a lower value shows it again.
        progressBar.setVisibility(progress >= 100 ? GONE : VISIBLE);
    }

    /** True from a pull-down until finishRefresh. */
    public boolean isRefreshing() {
        return refreshing;
    }

    public void finishRefresh() {
        refreshing = false;
        // Must be called after each pull, or isRefreshing stays true.
        refreshLayout.finishRefresh();
    }

    /** Pages on the code's example hosts are fetched from the book server (ApiClient.resolveHost). */
    public void loadUrl(String url) {
        webView.loadUrl(ApiClient.resolveHost(url));
    }

    public void setRefreshEnable(boolean enable) {
        refreshLayout.setEnableRefresh(enable);
    }
}
