/*
 * Two calls serve a screen's WebView: setUp configures it once before any page loads, and
 * openOutside is asked for each URL whether another app should open it instead. Both use the
 * activity passed to the constructor.
 */
package com.pelsatra.reader.view.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Sets up the page's WebView for the app's H5 screens and opens links with schemes a WebView
 * cannot load (tel:, mailto:, market: ...) in the activity that shows it.
 */
public class WebViewHelper {

    private final Activity activity;

    public WebViewHelper(Activity activity) {
        this.activity = activity;
    }

    @SuppressLint("SetJavaScriptEnabled")
    void setUp(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Pins text zoom at 100 percent, so the device's font-size setting does not scale the
        // page's text.
        settings.setTextZoom(100);
    }

    /** True when the url was handed to another app and the WebView must not load it. */
    boolean openOutside(String url) {
        // Null, http and https URLs, or a missing activity, leave loading to the WebView. Any
        // other URL is passed to startActivity as an ACTION_VIEW intent, and the method returns
        // true.
        if (url == null || url.startsWith("http://") || url.startsWith("https://") || activity == null) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
