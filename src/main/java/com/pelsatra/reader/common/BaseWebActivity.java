/*
 * Shows a web page in a pull-to-refresh web view inside an activity. initView connects the chrome,
 * page and refresh callbacks to mRefreshWebView. Pull-to-refresh and retry both reload the address
 * returned by the subclass's getUrl. When a page finishes, the code ends the refresh animation or
 * clears the loading state. A resource error shows the error view, and onRetry undoes that. The
 * callbacks share mTitleBar, setLoading and setErrorVisible, which come from BaseActivity.
 */
package com.pelsatra.reader.common;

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
public abstract class BaseWebActivity extends BaseActivity {
    /**
     * Bound from the layout returned by getLayoutId; every callback below dereferences it, so it
     * must be bound before any page event arrives.
     */
    @BindView(R.id.RefreshWebView)
    public RefreshWebView mRefreshWebView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_a_webview;
    }

    @Override
    public void initView() {
        // The setters return the view itself so they chain; the three callback fields are set by
        // field initialisers at construction, so they are non-null by the time initView runs.
        mRefreshWebView
                .setChromeClient(chromeClient)
                .setWebClient(webViewClient)
                .setHelper(new WebViewHelper(this))
                .setRefreshListener(refreshListener);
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
            // Forwards the 0–100 load progress to the view's own progress indicator.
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
            // A load started by a pull only needs its animation stopped; any other load, such as a
            // retry, ends the loading state instead.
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
            // Calls getUrl again on each pull instead of reloading the current page, so a subclass
            // can return a different address every time.
            mRefreshWebView.loadUrl(getUrl());
        }
    };

    /* 页面出错:重试 */
    @Override
    public void onRetry() {
        // Loading is shown and the error view hidden before the request starts, so onPageFinished
        // later finds a loading state to clear.
        setLoading(true, false);
        setErrorVisible(false, false);
        String url = getUrl();
        mRefreshWebView.loadUrl(url);
    }

    /**
     * The button delegates to onRetry, so a subclass that overrides onRetry changes both the
     * button and any other caller.
     */
    @OnClick(R.id.retry)
    public void onRetryClick() {
        onRetry();
    }

    /**
     * Queried on every refresh and retry, not cached, so its result may change between loads.
     */
    public abstract String getUrl();

}
