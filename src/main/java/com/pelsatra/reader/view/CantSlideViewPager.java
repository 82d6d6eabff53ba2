/*
 * Keeps a ViewPager from reacting to swipes by neither intercepting nor handling touches, so pages
 * change only when code calls setCurrentItem.
 */
package com.pelsatra.reader.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that pages only through setCurrentItem; swiping is ignored.
 */
public class CantSlideViewPager extends ViewPager {

    public CantSlideViewPager(Context context) {
        super(context);
    }

    public CantSlideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting leaves touches to the pages' own children.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
