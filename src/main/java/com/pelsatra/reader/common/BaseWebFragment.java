/*
 * Shows a web page in a pull-to-refresh web view inside a fragment. The abstract
 * adjustTitleBarForStatusBar returns the address that loadData, pull-to-refresh and retry pass to
 * loadUrl. initViews makes the inherited loading overlay transparent and non-interactive, then
 * connects the same title, progress, finish and error callbacks as the activity version. A
 * finished page ends either the refresh animation or the loading state, and an error shows the
 * error view until onRetry reverses it.
 */
package com.pelsatra.reader.common;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;
import butterknife.OnClick;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.pelsatra.reader.R;
import com.pelsatra.reader.view.webview.RefreshWebView;
import com.pelsatra.reader.view.webview.WebViewHelper;

/**
 * H5页面容器
 */
public abstract class BaseWebFragment extends BaseFragment {

    /**
     * Bound from the layout returned by getLayoutId; all callbacks and loads dereference it.
     */
    @BindView(R.id.RefreshWebView)
    public RefreshWebView mRefreshWebView;

    //要加载的网页地址
    protected abstract String adjustTitleBarForStatusBar();

    @Override
    public int getLayoutId() {
        return R.layout.activity_a_webview;
    }

    @Override
    public void initViews() {

        // A non-focusable, non-clickable, transparent overlay lets the page underneath stay
        // visible and does not consume taps while loading is shown.
        mLoadView.setFocusable(false);
        mLoadView.setClickable(false);
        mLoadView.setBackgroundColor(Color.TRANSPARENT);

        // getActivity() supplies the Context for the helper because a fragment is not one; it is
        // non-null only while the fragment is attached.
        mRefreshWebView
                .setChromeClient(chromeClient)
                .setWebClient(webViewClient)
                .setHelper(new WebViewHelper(getActivity()))
                .setRefreshListener(refreshListener);
    }

    @Override
    public void loadData() {
        // The first load uses the same address source as refresh and retry, so the three paths
        // stay consistent.
        mRefreshWebView.loadUrl(adjustTitleBarForStatusBar());
    }


    /**
     * 处理webvier状态的栏的回调，ChrmeClient主要处理title，web加载网页的进度
     */
    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (null != title && !title.matches("http(s)?://.*"))
                mTitleBar.setMiddleText(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Passes the 0–100 progress value to the view's indicator.
            mRefreshWebView.setProgress(newProgress);
        }
    };

    /**
     * 处理web状态的栏的回调，webvierwClient主要处理网页加载完成和web页面加载出错的情况
     */
    private WebViewClient webViewClient = new WebViewClient() {

        // 页面加载完成之后
        @Override
        public void onPageFinished(WebView view, String url) {
            // Pull-started loads only stop their animation; other loads clear the loading state.
            if (mRefreshWebView.isRefreshing()) {
                //下拉刷新完成之后关闭动画
                mRefreshWebView.finishRefresh();
            } else {
                setLoading(false, true);
            }
        }

        // 网络资源加载错误的回调
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // 页面加载错误，显示错误页面
            setErrorVisible(true, true);
        }
    };

    /**
     * 处理刷新事件的回调
     */
    private com.scwang.smartrefresh.layout.listener.OnRefreshListener refreshListener = new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
        @Override
        public void onRefresh(@NonNull RefreshLayout refreshlayout) {
            // Asks for the address again rather than reloading the current page.
            mRefreshWebView.loadUrl(adjustTitleBarForStatusBar());
        }
    };

    /* 页面出错:重试 */
    @Override
    public void onRetry() {
        // Shows loading and hides the error view before the request, so the finish callback has a
        // loading state to close.
        setLoading(true, false);
        setErrorVisible(false, false);
        mRefreshWebView.loadUrl(adjustTitleBarForStatusBar());
    }

    @OnClick(R.id.retry)
    public void onRetryClick() {
        // The retry button and any direct caller share the same onRetry path.
        onRetry();
    }

}
