// Stand-in for the sliding menu library the app names com.pelsatra.reader.lib.SlidingMenu (a
// SlidingMenu fork, not served): a side menu behind the content. The content slides aside to show
// the menu, by toggle() or by a horizontal drag; two decorative layers sit between menu and content;
// listeners hear the opening, the end of opening and closing, and each scroll step.
package com.pelsatra.reader.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    /**
     * Only these two sides exist here. The library's SlidingMenu also has a LEFT_RIGHT mode, with
     * a menu on each side.
     */
    public static final int LEFT = 0, RIGHT = 1;
    public static final int TOUCHMODE_MARGIN = 0, TOUCHMODE_FULLSCREEN = 1, TOUCHMODE_NONE = 2;

    /**
     * The library also has a listener for the start of closing. This stub has none, so only
     * opening is heard before a slide ends.
     */
    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    public interface OnStartScrollListener {
        /** 0 idle, 1 dragged, 2 settling. */
        void onScrollStateChanged(int state);

        /**
         * @param leftOffset   the content's scroll position (negative while a left menu shows)
         * @param percent      leftOffset as a fraction of this view's width
         * @param pixelOffset  how far the content has moved, in pixels
         * @param isSlidingLeft whether the content moves towards the left
         */
        void onScroll(int leftOffset, float percent, int pixelOffset, boolean isSlidingLeft);
    }

    private final FrameLayout behind, above;
    private final View layerFirst, layerSecond;
    private final int touchSlop, marginWidth;
    private View content;
    private int mode = LEFT, touchModeAbove = TOUCHMODE_MARGIN, touchModeBehind = TOUCHMODE_MARGIN;
    private int behindWidth, offset, dragStartOffset;
    private boolean open, touchAllowed, dragging;
    private float downX, downY;
    private ValueAnimator animator;
    private OnOpenListener openListener;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;
    private OnStartScrollListener scrollListener;

    public SlidingMenu(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        marginWidth = (int) (32 * density);
        behindWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.8f);
        behind = new FrameLayout(context);
        // The menu stays fixed behind the content. The library's options to scroll the menu slower
        // than the content, fade it, or draw a shadow beside the content are not imitated.
        addView(behind, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT, Gravity.START));
        layerSecond = layer(0x26FFFFFF);
        layerFirst = layer(0x4DFFFFFF);
        above = new FrameLayout(context);
        addView(above, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private View layer(int color) {
        View v = new View(getContext());
        v.setBackgroundColor(color);
        v.setVisibility(GONE);
        addView(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        return v;
    }

    public View getLayerFirst() {
        return layerFirst;
    }

    public View getLayerSecond() {
        return layerSecond;
    }

    public View getContent() {
        return content;
    }

    public void setContent(View view) {
        above.removeAllViews();
        content = view;
        above.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setMode(int mode) {
        this.mode = mode;
        ((LayoutParams) behind.getLayoutParams()).gravity = mode == RIGHT ? Gravity.END : Gravity.START;
        behind.requestLayout();
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setTouchModeBehind(int touchMode) {
        touchModeBehind = touchMode;
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        behind.getLayoutParams().width = width;
        behind.requestLayout();
        if (open) moveTo(width);
    }

    public boolean isMenuShowing() {
        return open;
    }

    public void toggle() {
        slideTo(!open);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public void setStartScrollListener(OnStartScrollListener listener) {
        scrollListener = listener;
    }

    /** Moves the content aside by the given number of pixels and tells the scroll listener. */
    private void moveTo(int px) {
        boolean towardsLeft = (px < offset) == (mode == LEFT);
        offset = px;
        int scrollX = mode == LEFT ? -px : px;
        above.setTranslationX(-scrollX);
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        if (scrollListener != null) scrollListener.onScroll(scrollX, scrollX / (float) width, px, towardsLeft);
    }

    private void scrollState(int state) {
        if (scrollListener != null) scrollListener.onScrollStateChanged(state);
    }

    private void slideTo(final boolean toOpen) {
        if (animator != null) animator.cancel();
        boolean wasOpen = open;
        open = toOpen;
        if (toOpen && !wasOpen && openListener != null) openListener.onOpen();
        scrollState(2);
        // The slide always takes a fixed 250 ms, whatever the distance. The library times the
        // settle by distance and drag speed.
        animator = ValueAnimator.ofInt(offset, toOpen ? behindWidth : 0).setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                moveTo((Integer) a.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (cancelled) return;
                scrollState(0);
                if (toOpen && openedListener != null) openedListener.onOpened();
                if (!toOpen && closedListener != null) closedListener.onClosed();
            }
        });
        animator.start();
    }

    /** Whether a gesture starting at x may drag the content, by the touch mode of where it lands. */
    private boolean allowed(float x) {
        int edge = mode == LEFT ? offset : getWidth() - offset;
        boolean onContent = mode == LEFT ? x >= edge : x <= edge;
        int touchMode = onContent ? touchModeAbove : touchModeBehind;
        if (touchMode == TOUCHMODE_FULLSCREEN) return true;
        if (touchMode == TOUCHMODE_NONE) return false;
        // Margin: the strip along the edge of the content that faces the menu.
        return Math.abs(x - edge) <= marginWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                touchAllowed = allowed(downX);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (touchAllowed && !dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    startDrag(ev.getX());
                }
                break;
        }
        return dragging;
    }

    private void startDrag(float x) {
        if (animator != null) animator.cancel();
        dragging = true;
        downX = x;
        dragStartOffset = offset;
        scrollState(1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                touchAllowed = allowed(downX);
                return touchAllowed;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && touchAllowed && Math.abs(ev.getX() - downX) > touchSlop) startDrag(ev.getX());
                if (dragging) {
                    int dx = (int) (ev.getX() - downX) * (mode == LEFT ? 1 : -1);
                    moveTo(Math.max(0, Math.min(behindWidth, dragStartOffset + dx)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // The drag settles on whichever side is nearer, split at half the menu width.
                    // The library also weighs fling speed and distance, so a quick short flick
                    // there can still open or close the menu.
                    slideTo(offset > behindWidth / 2);
                }
                return true;
        }
        return true;
    }
}
