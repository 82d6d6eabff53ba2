/*
 * Base for touch-driven page-turn effects. It holds the screen size, a linear Scroller, the
 * gesture's down point and current point, the turn direction and the view to redraw. Subclasses
 * supply touch handling, drawing, scroll stepping and bitmap handling. PageCallback answers
 * whether a neighbouring page or chapter exists and receives the start and end of a turn.
 */
package com.pelsatra.reader.read.page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

public abstract class PageAnimation {

    /**
     * NONE, NEXT and PRE are marked horizontal; UP and DOWN are not.
     */
    public enum Direction {
        NONE(true),
        NEXT(true),
        PRE(true),
        UP(false),
        DOWN(false);
        public final boolean isHorizontal;

        Direction(boolean isHorizontal) {
            this.isHorizontal = isHorizontal;
        }
    }

    /**
     * TouchPageAnimation resets this to NONE on each touch down and fixes it on the first drag or
     * on a tap.
     */
    Direction                direction  = Direction.NONE;
    /**
     * 屏幕尺寸
     */
    int                      screenWidth,  screenHeight;

    /**
     * 动画效果
     */
    Scroller                 scroller;

    /**
     * 动画是否正在执行
     */
    volatile boolean         isAnimating;

    /**
     * downX/downY are where the gesture began. touchX/touchY follow the finger and, once the
     * scroller runs, its current position.
     */
    float                    touchX, touchY, downX, downY;

    /**
     * 处理完毕绘图 主要调用postInvalidate
     */
    View                     mView;

    /**
     * 回调接口
     */
    PageCallback             pageCallback;

    PageAnimation(int w, int h, View view, PageCallback pageCallback) {
        screenWidth = w;
        screenHeight = h;
        mView = view;
        this.pageCallback = pageCallback;
        // A linear interpolator keeps the speed constant, which lets subclasses make duration
        // proportional to distance.
        scroller = new Scroller(mView.getContext(), new LinearInterpolator());
    }

    public void setDownPoint(float touchX, float touchY) {
        this.downX = touchX;
        this.downY = touchY;
    }

    public void setTouchPoint(float touchX, float touchY) {
        this.touchX = touchX;
        this.touchY = touchY;
    }

    public boolean isRunning() {
        return isAnimating;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    /**
     * 处理触摸事件
     *
     * @param event
     */
    public abstract void onTouchEvent(MotionEvent event);

    /**
     * 开始动画
     */
    public abstract void startAnimation();

    /**
     * 绘制事件
     */
    public abstract void drawPage(Canvas canvas);

    /**
     * 滑动事件，给予视觉连续效果
     */
    public abstract void computeScroll();


    /**
     * 动画终止事件
     */
    public abstract void abortAnimation();

    /**
     * 获取下一个 Bitmap
     */
    public abstract Bitmap getNextBitmap();

    /** Frees the bitmaps; the animation is not used afterwards. */
    public abstract void releaseBitmaps();

    /** Whether the current gesture moved past the touch slop (a drag, not a tap). */
    public abstract boolean isMoved();

    /** Swaps the current and next bitmaps before the next page is drawn. */
    public abstract void swapBitmaps();

    /**
     * Queried during a gesture to decide whether a turn may start, and notified of its start and
     * end.
     */
    public interface PageCallback {

        boolean hasPrevPage();

        boolean hasNextPage();

        boolean hasPrevChapter();

        boolean hasNextChapter();

        void onPageTurnStart();

        void onPageTurnEnd();

    }

}
