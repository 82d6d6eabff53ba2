// Stand-in for the tab indicator library's CommonNavigator (a MagicIndicator fork, not served):
// a row of title views from the adapter, scrollable when wider than the bar, with the adapter's
// indicator over it; follows the pager's scroll and selection.
package com.library.indicator.buildins.commonnavigator;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.library.indicator.abs.IPagerNavigator;
import com.library.indicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import com.library.indicator.buildins.commonnavigator.abs.IPagerIndicator;
import com.library.indicator.buildins.commonnavigator.abs.IPagerTitleView;

import java.util.ArrayList;
import java.util.List;

public class CommonNavigator extends FrameLayout implements IPagerNavigator {
    private final HorizontalScrollView scroller;
    private final FrameLayout inner;
    private final LinearLayout titles;
    private CommonNavigatorAdapter adapter;
    private IPagerIndicator indicator;
    private int position;
    private float offset;

    public CommonNavigator(Context context) {
        super(context);
        scroller = new HorizontalScrollView(context);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setFillViewport(true);
        inner = new FrameLayout(context);
        titles = new LinearLayout(context);
        titles.setOrientation(LinearLayout.HORIZONTAL);
        inner.addView(titles, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        scroller.addView(inner, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        addView(scroller, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        titles.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                provideBounds();
            }
        });
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        this.adapter = adapter;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        titles.removeAllViews();
        if (indicator instanceof View) inner.removeView((View) indicator);
        indicator = null;
        if (adapter == null) return;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Each title keeps its own width. The library's adjust mode, which spreads the titles
            // evenly over the whole bar, is not imitated here.
            titles.addView((View) adapter.getTitleView(getContext(), i), LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        indicator = adapter.getIndicator(getContext());
        if (indicator instanceof View) inner.addView((View) indicator, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (position >= count) position = Math.max(0, count - 1);
        onPageScrolled(position, 0, 0);
        provideBounds();
    }

    private void provideBounds() {
        if (indicator == null) return;
        List<Rect> bounds = new ArrayList<>();
        for (int i = 0; i < titles.getChildCount(); i++) {
            View v = titles.getChildAt(i);
            bounds.add(new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom()));
        }
        indicator.onPositionDataProvide(bounds);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        offset = positionOffset;
        int count = titles.getChildCount();
        for (int i = 0; i < count; i++) {
            IPagerTitleView title = (IPagerTitleView) titles.getChildAt(i);
            // The library also tells entering and leaving titles which way the pager moves. Here
            // only the title at position and the next one get the offset, and every other title is
            // reset at once.
            if (i == position) title.onLeave(i, count, positionOffset);
            else if (i == position + 1) title.onEnter(i, count, positionOffset);
            else title.onDeselected(i, count);
        }
        if (indicator != null) indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        int count = titles.getChildCount();
        for (int i = 0; i < count; i++) {
            IPagerTitleView title = (IPagerTitleView) titles.getChildAt(i);
            if (i == position) title.onSelected(i, count);
            else title.onDeselected(i, count);
        }
        if (position < count) {
            // Brings the chosen title to the middle of the bar when the titles are wider than it.
            View v = titles.getChildAt(position);
            scroller.smoothScrollTo(v.getLeft() + v.getWidth() / 2 - scroller.getWidth() / 2, 0);
        }
        if (offset == 0) {
            this.position = position;
            if (indicator != null) indicator.onPageScrolled(position, 0, 0);
        }
    }
}
