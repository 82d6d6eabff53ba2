/*
 * Hosts the page shown at a chapter boundary. showPage fills the tip and chapter-name views, moves
 * the given banner and reward-video views into this page's two boxes, and makes the page visible.
 * hide empties both boxes and hides the page again. A View can have only one parent, so each ad
 * view is detached from wherever it sits before it is added. The touch listener reads nextListener
 * on every release, so setOnNextListener and clearNextListener can be called at any time.
 */
package com.pelsatra.reader.read.view.ad;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenbetec.ad.AdView;
import com.fenbetec.ad.RewardVideoAdView;
import com.fenbetec.ad.view.NightmodeableView;
import com.pelsatra.reader.R;
import com.pelsatra.reader.common.GlobalApp;

/**
 * Page shown between chapters with a previous/next tip, the chapter name and optional banner and
 * reward-video ads. Releasing a touch anywhere on the page calls onNextPage.
 */
public class ReadChapterStartADPageView extends LinearLayout {

    private AppCompatTextView tipView;
    private AppCompatTextView nextChapterNameView;
    private NightmodeableView adBox, rewardAdBox;

    PageNextListener nextListener;

    public ReadChapterStartADPageView(Context context) {
        super(context);
        initView();
    }

    public ReadChapterStartADPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * The tip label depends on isNext. A null adView, or a reward view with no cached video,
     * leaves its box as it is, so anything added by an earlier call stays until hide runs.
     */
    public void showPage(boolean isNext, String chapterName, AdView adView, RewardVideoAdView rewardAdView) {
        nextChapterNameView.setText(chapterName);
        tipView.setText(isNext ? "下一章" : "上一章");
        if (adView != null) {
            adView.setVisibility(VISIBLE);
            // addView throws if the child already has a parent, so the ad view is removed from its
            // old parent first.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adBox.addView(adView);
            adView.resume();
            adView.loadAndShow();
        }
        // The reward view is added only when it already has a cached video; otherwise the reward
        // box gets nothing new.
        if (rewardAdView != null && rewardAdView.hasCachedVideo()) {
            if (rewardAdView.getParent() != null) {
                ((ViewGroup) rewardAdView.getParent()).removeView(rewardAdView);
            }
            // Wrap-content size, centred horizontally in the reward box.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            rewardAdView.reportAdData();
            rewardAdBox.addView(rewardAdView, params);
        }
        setVisibility(VISIBLE);
    }

    public void setOnNextListener(PageNextListener listener) {
        this.nextListener = listener;
    }

    public void clearNextListener() {
        nextListener = null;
    }

    private void initView() {
        LayoutInflater layoutInflater = LayoutInflater.from(GlobalApp.getAppContext());
        // attachToRoot is true, so the panel's children become children of this LinearLayout, and
        // the findViewById lookups below search them.
        layoutInflater.inflate(R.layout.layout_read_chapter_start_panel, this, true);
        tipView = (AppCompatTextView) findViewById(R.id.readTip);
        nextChapterNameView = (AppCompatTextView) findViewById(R.id.readStartNextChapterName);
        adBox = (NightmodeableView) findViewById(R.id.ad_box);
        rewardAdBox = (NightmodeableView) findViewById(R.id.reward_ad_box);
        findViewById(R.id.read_chapter_start_ad_page).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event, including ACTION_DOWN, returns true, which keeps the gesture routed
                // here so the ACTION_UP arrives; onNextPage fires once per release.
                if (nextListener != null && event.getAction() == MotionEvent.ACTION_UP) {
                    nextListener.onNextPage();
                }
                return true;
            }
        });
    }

    public void hide() {
        // Removing the ad views frees them, so a later showPage on this or another page can attach
        // them again.
        adBox.removeAllViews();
        rewardAdBox.removeAllViews();
        setVisibility(GONE);
    }
}
