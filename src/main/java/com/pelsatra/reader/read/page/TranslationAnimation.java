/*
 * Slides the current and target pages side by side. offset() turns the finger's travel since the
 * down event into a clamped x offset, and drawMoving draws both bitmaps from it. startAnimation
 * then scrolls the rest of the way, either to the full width or back to zero.
 */
package com.pelsatra.reader.read.page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * 平移翻页：当前页和目标页并排随手指移动
 */
public class TranslationAnimation extends TouchPageAnimation {

    public TranslationAnimation(int screenWidth, int screenHeight, View view, PageCallback callback) {
        super(screenWidth, screenHeight, view, callback);
    }

    /**
     * Offset of the page being left: from 0 to -screenWidth going forward, 0 to screenWidth back.
     */
    int offset() {
        // With width 1080 going forward, a dx of -300 stays -300, a dx of 200 clamps to 0, and a
        // dx of -1500 clamps to -1080.
        int dx = (int) (touchX - downX);
        return direction == Direction.NEXT ? Math.max(-screenWidth, Math.min(0, dx))
                : Math.max(0, Math.min(screenWidth, dx));
    }

    @Override
    public void drawStatic(Canvas canvas) {
        // After a reversed turn the page that stayed is currentBitmap; otherwise the new page.
        draw(canvas, isTurning ? currentBitmap : nextBitmap, 0);
    }

    @Override
    public void drawMoving(Canvas canvas) {
        int off = offset();
        draw(canvas, currentBitmap, off);
        // The target page follows on the right going forward and on the left going back.
        draw(canvas, nextBitmap, direction == Direction.NEXT ? off + screenWidth : off - screenWidth);
    }

    void draw(Canvas canvas, Bitmap bitmap, int off) {
        if (bitmap != null && !bitmap.isRecycled()) canvas.drawBitmap(bitmap, off, 0, null);
    }

    @Override
    public void startAnimation() {
        // A completed turn moves the left page fully out; a reversed one moves it back to 0.
        int target = isTurning ? 0 : (direction == Direction.NEXT ? -screenWidth : screenWidth);
        // Offset moves one for one with touchX, so scrolling x from touchX by dx lands the offset
        // on target. From -300 going forward, dx is -780, which the duration rule below turns into
        // 216 ms; a dx of zero gives zero duration.
        int dx = target - offset();
        // 300 ms for a full width, as the cover animation.
        scroller.startScroll((int) touchX, 0, dx, 0, (300 * Math.abs(dx)) / screenWidth);
    }
}
