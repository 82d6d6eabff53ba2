/*
 * Shows the app name with its version and opens the service terms or privacy policy screen when
 * one is tapped; a single click listener serves both links and the title bar's back icon.
 */
package com.pelsatra.reader.user;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelsatra.reader.AppConfig;
import com.pelsatra.reader.R;
import com.pelsatra.reader.common.BaseActivity;

/**
 * 关于我们: the app's name and version, and the service terms and privacy policy pages.
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * NEW_TASK lets a non-activity context start this screen, and CLEAR_TOP brings back an
     * instance already in the task by closing the screens above it.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, AboutUsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    public void initView() {
        mTitleBar.setMiddleText("关于我们");
        mTitleBar.getRightImageView().setVisibility(View.GONE);
        mTitleBar.setLeftImageViewOnClickListener(this);
        ((TextView) findViewById(R.id.aboutVersion)).setText(getString(R.string.app_name) + " V" + AppConfig.versionName);
        findViewById(R.id.serviceTerms).setOnClickListener(this);
        findViewById(R.id.privacyPolicy).setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Nothing is fetched here, so the loading state is switched off at once.
        setLoading(false, false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.serviceTerms) {
            startActivity(ServiceTermsActivity.newIntent(this));
        } else if (v.getId() == R.id.privacyPolicy) {
            startActivity(PrivatePolicyActivity.newIntent(this));
        } else {
            // The only other view given this listener is the title bar's left icon, so any other
            // id means go back.
            onBackPressed();
        }
    }
}
