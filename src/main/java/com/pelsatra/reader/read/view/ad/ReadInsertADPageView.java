/*
 * Shows an ad page inserted between reading pages. showAd detaches each ad view from its current
 * parent and adds it to this page's banner or reward box. clearAds empties both boxes and hides
 * the page. Only a non-null banner makes the page visible; a reward view passed alone is added,
 * but the page's visibility stays as it was.
 */
package com.pelsatra.reader.read.view.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenbetec.ad.AdView;
import com.fenbetec.ad.RewardVideoAdView;
import com.pelsatra.reader.R;
import com.pelsatra.reader.common.GlobalApp;

/**
 * Ad page inserted between reading pages, with a banner box and a reward-video box. Releasing a
 * touch on the page calls onNextPage.
 */
public class ReadInsertADPageView extends FrameLayout {
    FrameLayout adBox, rewardAdBox;

    PageNextListener nextListener;

    public ReadInsertADPageView(Context context) {
        super(context);
        initView();
    }

    public ReadInsertADPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Neither box is cleared first, so views from an earlier call stay until clearAds runs.
     */
    public void showAd(AdView adView, RewardVideoAdView rewardAdView) {
        if (adView != null) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            // The banner fills the box width, wraps its height and is centred.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            // resume runs before the view is attached and loadAndShow after, so the ad loads only
            // once it sits in the box.
            adView.resume();
            adBox.addView(adView, params);
            adView.loadAndShow();
            setVisibility(VISIBLE);
        }
        // The reward view is attached with default layout params and only when it already has a
        // cached video.
        if (rewardAdView != null && rewardAdView.hasCachedVideo()) {
            if (rewardAdView.getParent() != null) {
                ((ViewGroup) rewardAdView.getParent()).removeView(rewardAdView);
            }
            rewardAdView.reportAdData();
            rewardAdBox.addView(rewardAdView);
        }
    }

    public void setOnNextListener(PageNextListener listener) {
        this.nextListener = listener;
    }

    public void clearAds() {
        // Detaching both ad views lets a later showAd, here or on another page, add them again
        // without a parent conflict.
        adBox.removeAllViews();
        rewardAdBox.removeAllViews();
        setVisibility(GONE);
    }

    private void initView() {
        LayoutInflater layoutInflater = LayoutInflater.from(GlobalApp.getAppContext());
        layoutInflater.inflate(R.layout.layout_read_insert_horizontal_ad_page, this, true);

        adBox = (FrameLayout) findViewById(R.id.ad_box);
        rewardAdBox = (FrameLayout) findViewById(R.id.ad_reward_box);
        findViewById(R.id.read_ad_page).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true on ACTION_DOWN is required to receive the ACTION_UP that triggers
                // onNextPage.
                if(nextListener != null && event.getAction() == MotionEvent.ACTION_UP) {
                    nextListener.onNextPage();
                }
                return true;
            }
        });
    }

    public void clearNextListener() {
        nextListener = null;
    }
}
