/*
 * Page turn with no visible motion. While the drag is being reversed (isTurning), both draw
 * methods paint the current bitmap full screen; otherwise they paint the next bitmap.
 * startAnimation starts a scroll of zero length and zero time, so the next computeScroll reaches
 * the end and finishes the turn at once.
 */
package com.pelsatra.reader.read.page;

import android.graphics.Canvas;
import android.view.View;

public class NonePageAnimation extends TouchPageAnimation {
    public NonePageAnimation(int w, int h, View view, PageCallback callback) {
        super(w, h, view, callback);
    }

    @Override
    public void drawStatic(Canvas canvas) {
        // drawMoving makes the same choice, so a frame looks the same whether or not the animation
        // is running.
        if(isTurning){
            if(currentBitmap != null && !currentBitmap.isRecycled()){
                canvas.drawBitmap(currentBitmap, 0, 0, null);
            }
        }else{
            if(nextBitmap != null && !nextBitmap.isRecycled())
                canvas.drawBitmap(nextBitmap, 0, 0, null);
        }
    }

    @Override
    public void drawMoving(Canvas canvas) {
        if(isTurning){
            if(currentBitmap != null && !currentBitmap.isRecycled()){
                canvas.drawBitmap(currentBitmap, 0, 0, null);
            }
        }else{
            if(nextBitmap != null && !nextBitmap.isRecycled())
                canvas.drawBitmap(nextBitmap, 0, 0, null);
        }
    }

    /**
     * Starts a scroll of no distance and no time, so the next frame ends the turn.
     */
    @Override
    public void startAnimation() {
        scroller.startScroll((int) touchX, (int) touchY, 0, 0, 0);
    }
}
