/*
 * Vertical form of the sliding page turn. Touches are remapped so the inherited x-based handling
 * applies, and the resulting x offset is scaled back to a y offset for drawing.
 */
package com.pelsatra.reader.read.page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * 上下滚动翻页：页面随手指竖直移动。Dragging up (or tapping the lower half) turns forward.
 */
public class ScrollAnimation extends TranslationAnimation {

    public ScrollAnimation(int screenWidth, int screenHeight, View view, PageCallback callback) {
        super(screenWidth, screenHeight, view, callback);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // The shared touch handling works on x, so y is mapped onto the x axis: an upward drag
        // becomes a leftward one (forward) and the lower half of the screen the right half.
        MotionEvent e = MotionEvent.obtain(event);
        // On a 1080x1920 screen, a touch at y=1440 maps to x=810, right of the 540 midpoint, and a
        // 960 px upward drag becomes a 540 px leftward one.
        e.setLocation(event.getY() * screenWidth / screenHeight, event.getX() * screenHeight / screenWidth);
        super.onTouchEvent(e);
        e.recycle();
    }

    @Override
    public void drawMoving(Canvas canvas) {
        // Scales back to screen height: an offset of -540 becomes -960 px.
        int off = offset() * screenHeight / screenWidth;
        draw(canvas, currentBitmap, off);
        draw(canvas, nextBitmap, direction == Direction.NEXT ? off + screenHeight : off - screenHeight);
    }

    @Override
    void draw(Canvas canvas, Bitmap bitmap, int off) {
        // Overrides the parent's draw, so the inherited drawStatic and this drawMoving both place
        // pages by y.
        if (bitmap != null && !bitmap.isRecycled()) canvas.drawBitmap(bitmap, 0, off, null);
    }
}
