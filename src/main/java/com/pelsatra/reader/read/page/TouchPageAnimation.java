/*
 * Shared touch logic for page turns drawn from two screen-sized bitmaps. onTouchEvent uses the
 * touch slop to tell a tap from a drag, fixes the direction on the first real move, asks
 * PageCallback whether the target page exists, and tracks whether the finger reverses (isTurning).
 * On release it starts the subclass animation. computeScroll steps the scroller, feeds its
 * position back as the touch point and reports the end of the turn. drawPage chooses between
 * drawMoving and drawStatic.
 */
package com.pelsatra.reader.read.page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.util.BitmapUtil;

public abstract class TouchPageAnimation extends PageAnimation {
    /**
     * Set from the most recent move: true when the finger moves against the fixed direction, which
     * makes the release animation cancel the turn.
     */
    boolean                isTurning; // 拖动方向与翻页方向相反

    Bitmap                 currentBitmap  = null,     nextBitmap = null;

    /**
     * nextChecked/prevChecked limit the hasNextPage/hasPrevPage queries to one per gesture, and
     * noTargetPage keeps the answer.
     */
    private boolean isMoved,nextChecked,prevChecked,noTargetPage;

    private int lastX,lastY;

    private boolean isNextDirection;

    TouchPageAnimation(int screenWidth, int screenHeight, View view, PageCallback pageCallback) {
        super(screenWidth, screenHeight, view, pageCallback);
        if (currentBitmap != null) {
            if (currentBitmap.isRecycled()) {
                currentBitmap = null;
            } else if (currentBitmap.getHeight() != screenHeight || currentBitmap.getWidth() != screenWidth) {
                currentBitmap.recycle();
                System.gc();
                currentBitmap = null;
            }
        }
        if (nextBitmap != null) {
            if (nextBitmap.isRecycled()) {
                nextBitmap = null;
            } else if (nextBitmap.getHeight() != screenHeight || nextBitmap.getWidth() != screenWidth) {
                nextBitmap.recycle();
                nextBitmap = null;
            }
        }
        System.gc();
        // Both bitmaps are screen-sized RGB_565, at 2 bytes per pixel: 1080x1920 takes 4,147,200
        // bytes each.
        if (currentBitmap == null) {
            currentBitmap = Bitmap.createBitmap(screenWidth, this.screenHeight, Bitmap.Config.RGB_565);
        }
        if (nextBitmap == null) {
            nextBitmap = Bitmap.createBitmap(screenWidth, this.screenHeight, Bitmap.Config.RGB_565);
        }
    }

    /**
     * Clears scroller and pageCallback, so computeScroll, abortAnimation and touch handling must
     * not run after this call.
     */
    public void releaseBitmaps() {
        if (null != currentBitmap && !currentBitmap.isRecycled()) {
            currentBitmap.recycle();
            currentBitmap = null;
        }

        if (null != nextBitmap && !nextBitmap.isRecycled()) {
            nextBitmap.recycle();
            nextBitmap = null;
        }
        if (!scroller.isFinished()) scroller.abortAnimation();
        scroller = null;
        pageCallback = null;
        System.gc();

        GlobalApp.ignore(this);
    }

    /**
     * 交换当前bitmap和nextBitmap
     */
    public void swapBitmaps() {
        Bitmap bitmap = currentBitmap;
        currentBitmap = nextBitmap;
        nextBitmap = bitmap;
    }

    /**
     * 点击事件是否经判断后被处理
     */
    public boolean isMoved() {
        return isMoved;
    }

    @Override
    public boolean isRunning() {
        // A drag counts as running even before release starts the scroller.
        return isAnimating || isMoved;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        int x = (int) event.getX(), y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture resets all per-gesture state and stops any running scroll,
                // which snaps the touch point to that scroll's end.
                direction = Direction.NONE;
                lastX = x;
                lastY = y;

                isMoved = false;
                noTargetPage = false;
                isTurning = isAnimating = false;

                isNextDirection = false;
                nextChecked = false;
                prevChecked = false;
                setDownPoint(x, y);
                abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(mView.getContext()).getScaledTouchSlop();

                // Once a move goes past the slop, the gesture stays a drag until it ends.
                if (!isMoved)
                    isMoved = Math.abs(downX - x) > slop || Math.abs(downY - y) > slop;

                if (isMoved) {

                    // The last point equals the down point only before the first accepted move, so
                    // the direction is chosen there. A rightward move means PRE; leftward or
                    // purely vertical means NEXT.
                    if (lastX == downX && lastY == downY) {
                        if ((x - downX) > 0) {
                            isNextDirection = false;
                            setDirection(Direction.PRE);
                            if (!prevChecked) {
                                prevChecked = true;
                                // Returning before setTouchPoint and invalidate means nothing is
                                // drawn for a missing page.
                                noTargetPage = !pageCallback.hasPrevPage();
                            }
                            if (noTargetPage) {
                                abortAnimation();
                                return;
                            }
                        } else {
                            isNextDirection = true;
                            setDirection(Direction.NEXT);
                            if (!nextChecked) {
                                nextChecked = true;
                                noTargetPage = !pageCallback.hasNextPage();
                            }
                            if (noTargetPage) {
                                abortAnimation();
                                return;
                            }
                        }
                    } else {
                        if (isNextDirection) {
                            // Compares against the previous move only, so the last move before
                            // release decides whether the turn is cancelled.
                            isTurning = x - lastX > 0;
                        } else {
                            isTurning = x - lastX < 0;
                        }
                    }

                    setTouchPoint(x, y);
                    lastX = x;
                    lastY = y;
                    isAnimating = true;
                    mView.invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!isMoved) {
                    isAnimating = false;
                    // A tap on the right half turns forward and a tap on the left half turns back.
                    // With width 1080, x 600 > 540 gives NEXT.
                    isNextDirection = x > (screenWidth / 2);
                    if (isNextDirection) {
                        noTargetPage = !pageCallback.hasNextPage();
                        setDirection(Direction.NEXT);
                        if (noTargetPage) {
                            abortAnimation();
                            return;
                        }
                    } else if (isNextDirection) {
                        abortAnimation();
                        return;
                    } else {
                        noTargetPage = !pageCallback.hasPrevPage();
                        setDirection(Direction.PRE);
                        if (noTargetPage) {
                            abortAnimation();
                            return;
                        }
                    }
                }

                if (isTurning) {
                    // onPageTurnStart is called only when the release will cancel the turn.
                    pageCallback.onPageTurnStart();
                }
                setTouchPoint(x, y);
                // A drag toward a missing page has already returned, so by here a target exists
                // unless the tap branch found none.
                if (!noTargetPage) {
                    isAnimating = true;
                }

                if (isAnimating) {
                    startAnimation();
                    mView.invalidate();
                }
        }
    }

    @Override
    public void drawPage(Canvas canvas) {
        if (isAnimating) {
            drawMoving(canvas);
        } else {
            // After a cancelled turn settles, the current page is copied into nextBitmap before
            // the static frame is drawn.
            if (isTurning && currentBitmap != null && !currentBitmap.isRecycled()) {
                nextBitmap = BitmapUtil.copy(currentBitmap, nextBitmap, Bitmap.Config.RGB_565);
            }
            drawStatic(canvas);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            setTouchPoint(x, y);

            // The turn ends when the position equals the scroller's final point. The null check
            // covers a pageCallback already cleared by releaseBitmaps.
            if (scroller.getFinalX() == x && scroller.getFinalY() == y) {
                isAnimating = false;
                isMoved = false;
                if (pageCallback != null) {
                    pageCallback.onPageTurnEnd();
                }
            }
            mView.postInvalidate();
        }
    }

    @Override
    public void abortAnimation() {
        // Returns without touching the flags when no scroll is running.
        if (scroller.isFinished()) return;
        scroller.abortAnimation();
        isAnimating = false;
        isMoved = false;
        setTouchPoint(scroller.getFinalX(), scroller.getFinalY());
        mView.postInvalidate();
    }

    @Override
    public Bitmap getNextBitmap() {
        return nextBitmap;
    }

    public abstract void drawStatic(Canvas canvas);

    public abstract void drawMoving(Canvas canvas);

}
