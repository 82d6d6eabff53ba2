/*
 * Clips every draw to a rounded-rectangle path rebuilt from the current size, then lets the image
 * draw inside that clip.
 */
package com.pelsatra.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView drawn inside rounded corners (4dp); a square view is drawn as a circle, as heads are.
 */
public class RadiusImageView extends AppCompatImageView {

    private final Path path = new Path();
    private final RectF rect = new RectF();

    public RadiusImageView(Context context) {
        this(context, null);
    }

    public RadiusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Equal sides give a radius of half the width, which draws a circle; a 64 by 40 px view at
        // density 3 gets 12 px corners.
        float radius = w == h ? w / 2f : 4 * getResources().getDisplayMetrics().density;
        path.reset();
        rect.set(0, 0, w, h);
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // save and restore keep the clip from reaching anything drawn afterwards.
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
    }
}
