/*
 * Cover-style page turn: the moving page slides across the stationary one, with an 8dp shadow
 * gradient along its edge. drawMoving works out from the down and touch points how much of the
 * moving bitmap is visible and where. startAnimation scrolls from the touch point to the position
 * that completes or cancels the turn, with a duration proportional to the distance.
 */
package com.pelsatra.reader.read.page;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.pelsatra.reader.util.BitmapUtil;
import com.pelsatra.reader.util.DensityUtil;

/**
 * 覆盖效果翻页动画，带阴影
 */
public class ShadowPageAnimation extends TouchPageAnimation {

    /**
     * currentRect is the source region of the moving bitmap and nextRect is its destination. Both
     * start as the full screen, and only currentRect.left and nextRect.right change.
     */
    private Rect currentRect;
    private Rect nextRect;
    private GradientDrawable shadowDrawable;

    public ShadowPageAnimation(int screenWidth, int screenHeight, View view, PageCallback callback) {
        super(screenWidth, screenHeight, view, callback);
        currentRect = new Rect(0, 0, screenWidth, screenHeight);
        nextRect = new Rect(0, 0, screenWidth, screenHeight);
        // A left-to-right gradient from faint translucent black to fully transparent, drawn just
        // right of the page edge.
        shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x18000000, 0});
        shadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    }

    @Override
    public void drawStatic(Canvas canvas) {
        if(isTurning){
            if(currentBitmap != null && !currentBitmap.isRecycled()){
                // While a cancelled turn is shown, the current page is also copied into
                // nextBitmap.
                nextBitmap = BitmapUtil.copy(currentBitmap,nextBitmap,currentBitmap.getConfig());
                canvas.drawBitmap(currentBitmap, 0, 0, null);
            }
        }else{
            if(nextBitmap != null && !nextBitmap.isRecycled())
                canvas.drawBitmap(nextBitmap, 0, 0, null);
        }
    }

    @Override
    public void drawMoving(Canvas canvas) {
        switch (direction){
            case NEXT:
                // Worked example with width 1080, a down point at 900 and the finger at 600: desX
                // = 1080 - 900 + 600 = 780. The current page's right 780 px (source 300 to 1080)
                // is drawn at 0 to 780, with the next page showing to its right. The clamp stops a
                // rightward drag from moving the page past the screen.
                int desX = (int) (screenWidth - downX + touchX);
                if(desX > screenWidth)
                    desX = screenWidth;
                currentRect.left = screenWidth - desX ;
                nextRect.right = desX;
                if(nextBitmap != null && !nextBitmap.isRecycled())
                    canvas.drawBitmap(nextBitmap,0,0,null);
                if(currentBitmap != null && !currentBitmap.isRecycled())
                    canvas.drawBitmap(currentBitmap,currentRect,nextRect,null);
                drawShadow(desX,canvas);
                break;
            default:
                // For PRE the next page slides in from the left: its right touchX pixels are drawn
                // at 0 to touchX.
                currentRect.left = (int) (screenWidth - touchX);
                nextRect.right = (int) touchX;
                if(currentBitmap != null && !currentBitmap.isRecycled())
                    canvas.drawBitmap(currentBitmap,0,0,null);
                if(nextBitmap != null && !nextBitmap.isRecycled())
                    canvas.drawBitmap(nextBitmap,currentRect,nextRect,null);
                drawShadow((int) touchX,canvas);
                break;
        }
    }

    private void drawShadow(int left, Canvas canvas){
        shadowDrawable.setBounds(left,0,left + DensityUtil.dpToPx(8.0F),screenHeight);
        shadowDrawable.draw(canvas);
    }

    @Override
    public void startAnimation() {
        int dx;
        switch (direction){
            case NEXT:
                if(isTurning){
                    int desX = (int) (screenWidth - downX + touchX);
                    if(desX > screenWidth)
                        desX = screenWidth;
                    // Cancel: a positive dx that brings desX back to full width. In the example,
                    // desX 780 gives dx 300.
                    dx = screenWidth - desX ;
                }else{
                    // Complete: dx = -(touchX + width - downX), which makes desX reach 0 and moves
                    // the page fully off to the left.
                    dx = (int) -(touchX + (screenWidth - downX));
                }
                break;
            default:
                if(isTurning){
                    // For PRE, cancelling slides the page back to x 0 and completing slides it to
                    // full width.
                    dx = (int) -touchX;
                }else{
                    dx = (int) (screenWidth - touchX);
                }
                break;
        }

        // A full screen width takes 300 ms. For example, dx 300 on a width of 1080 gives
        // 300*300/1080 = 83 ms.
        int duration = (300 * Math.abs(dx)) / screenWidth;
        scroller.startScroll((int) touchX, 0, dx, 0, duration);
    }
}
