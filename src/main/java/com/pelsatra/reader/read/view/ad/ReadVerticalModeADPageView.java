/*
 * Shows one banner ad at full size for vertical reading mode and turns taps into page-advance
 * calls. setData stores the ad view, moves it into the ad box, registers this page as its ad
 * listener and starts it. hideAd unregisters the listener, forgets the view and empties the box.
 * An ad click, a click on the box, or a touch release on the continue text each call onNextPage
 * when a listener is set. setData and hideAd are synchronized on this view, so they never
 * interleave their updates to adView.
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
import com.fenbetec.ad.AdListener;
import com.pelsatra.reader.R;
import com.pelsatra.reader.common.GlobalApp;

public class ReadVerticalModeADPageView extends FrameLayout implements AdListener {

    private FrameLayout adBox;

    PageNextListener nextListener;

    /**
     * Holds the ad view last passed to setData; hideAd uses it to unregister this listener before
     * dropping it.
     */
    private AdView adView;

    public ReadVerticalModeADPageView(Context context) {
        super(context);
        initView();
    }

    public ReadVerticalModeADPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ReadVerticalModeADPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setOnNextListener(PageNextListener listener) {
        this.nextListener = listener;
    }

    public void clearNextListener() {
        nextListener = null;
    }

    /**
     * A null argument is ignored, and any earlier ad stays in place and visible.
     */
    public synchronized void setData(AdView adView) {
        if (adView != null) {
            this.adView = adView;
            adView.setVisibility(VISIBLE);
            // addView throws for a child that already has a parent, so the view is detached first.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            // Match-parent in both directions, so the ad fills the whole box.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            adBox.addView(adView, params);
            // With this page registered, ad clicks reach onAdClick and advance the page like a tap
            // on the box.
            adView.setAdEventListener(this);
            adView.resume();
            adView.loadAndShow();
            setVisibility(VISIBLE);
        }
    }

    private void initView() {
        LayoutInflater layoutInflater = LayoutInflater.from(GlobalApp.getAppContext());
        layoutInflater.inflate(R.layout.layout_read_insert_vertical_ad_page, this, true);

        adBox = (FrameLayout) findViewById(R.id.ad_box);
        // Tapping the ad box or the continue text both call onNextPage. The text uses ACTION_UP with a
        // consumed gesture.
        adBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nextListener != null) {
                    nextListener.onNextPage();
                }
            }
        });
        findViewById(R.id.txt_continue_read).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for every event keeps the gesture on this view, so the ACTION_UP
                // that advances the page is delivered.
                if (nextListener != null && event.getAction() == MotionEvent.ACTION_UP) {
                    nextListener.onNextPage();
                }
                return true;
            }
        });
    }

    public synchronized void hideAd(){
        if(this.adView != null) {
            // Unregistering first means the removed ad no longer reports clicks to this page.
            this.adView.setAdEventListener(null);
        }
        this.adView = null;
        adBox.removeAllViews();
        setVisibility(GONE);
    }

    @Override
    public void onAdClick() {
        if(nextListener != null) {
            nextListener.onNextPage();
        }
    }

    @Override
    public void onAdClose() {
    }

    @Override
    public void onAdShow() {
    }
}
