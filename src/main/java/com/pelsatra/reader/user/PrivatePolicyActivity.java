/*
 * Shows the privacy policy page in the inherited web view, with pull-to-refresh disabled and the
 * right title icon hidden.
 */
package com.pelsatra.reader.user;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.BaseWebActivity;

public class PrivatePolicyActivity extends BaseWebActivity {

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, PrivatePolicyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void initView() {
        super.initView();
        // The back arrow behaves like the system back key.
        mTitleBar.setLeftImageViewOnClickListener(backClickListener);
        mTitleBar.getRightImageView().setVisibility(View.GONE);
        mRefreshWebView.setRefreshEnable(false);
    }

    @Override
    public String getUrl() {
        // A fixed host followed by the path and query that ApiClient.buildUrl builds for the
        // privacy endpoint with empty data.
        return "http://www.books.example" + ApiClient.buildUrl("/sc/system/privacy", "");
    }

    @Override
    public void initData() {
        // The page loads once when data is initialised; with refresh disabled, this is the only
        // load.
        mRefreshWebView.loadUrl(getUrl());
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };
}
