/*
 * Shows the service terms in the shared web screen. It wires the back action, hides the title
 * bar's right icon, turns off pull-to-refresh and loads the URL from getUrl when initData runs.
 */
package com.pelsatra.reader.user;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.BaseWebActivity;

/**
 * 服务条款界面
 */

public class ServiceTermsActivity extends BaseWebActivity {

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, ServiceTermsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    public void initView() {
        super.initView();

        mTitleBar.setLeftImageViewOnClickListener(backClickListener);
        mTitleBar.getRightImageView().setVisibility(View.GONE);
        mRefreshWebView.setRefreshEnable(false);
    }

    @Override
    public String getUrl() {
        // A fixed host is prefixed to the string that ApiClient.buildUrl returns for the terms
        // path, called here with an empty parameter string.
        return "http://reader.example" + ApiClient.buildUrl("/sc/system/fuwuinfo","");
    }

    @Override
    public void initData() {
        // The page loads once here; pull-to-refresh was turned off in initView.
        mRefreshWebView.loadUrl(getUrl());
    }
}
