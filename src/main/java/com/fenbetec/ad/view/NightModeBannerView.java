/*
 * Banner container that lays a placeholder layout under its ad content and shows the placeholder
 * only while the content container is empty or has no height. The first time the view gets a
 * height, it fixes that height at 50 dp.
 */
package com.fenbetec.ad.view;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.byteam.reader.R;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.util.DensityUtil;
import com.pelsatra.reader.util.ImageLoader;

public class NightModeBannerView extends NightmodeableView {

    //占位图
    private ImageView placeholderView;
    /**
     * Makes setPlaceHolder(int) inflate its layout only once per view.
     */
    private boolean placeholderSet;

    public NightModeBannerView(Context context) {
        super(context);
    }

    public NightModeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlaceHolder(@LayoutRes int res) {
        if (placeholderSet) {
            return;
        }
        placeholderSet = true;
        // Inflated with the application context and no parent; the layout must contain
        // banner_placeholder, and index 0 puts it beneath the content.
        View view = LayoutInflater.from(GlobalApp.getAppContext()).inflate(res, null);
        placeholderView = view.findViewById(R.id.banner_placeholder);
        addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setPlaceHolder(String placeHolderUrl) {
        // Loads into the view found by setPlaceHolder(int), so that call has to come first.
        ImageLoader.loadImageWithPlaceholder(getContext(), placeHolderUrl, R.drawable.read_default_banner, placeholderView);
    }

    @Override
    protected void onContainerLayout(int left, int top, int right, int bottom) {
        if (placeholderView == null) {
            return;
        }
        // E.g. a child laid out from top 0 to bottom 150 hides the placeholder, while a height of
        // 0 shows it again.
        if (contentContainer.getChildCount() > 0 && (bottom - top) > 0) {
            placeholderView.setVisibility(GONE);
        } else {
            placeholderView.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the change from 0 to a positive height sets 50 dp, so later resizes keep whatever
        // height is set.
        if (h > 0 && oldh == 0) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.height = DensityUtil.dpToPx(50.0F);
            setLayoutParams(lp);
        }
    }
}
