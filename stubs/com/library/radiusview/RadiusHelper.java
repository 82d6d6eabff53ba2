// Part of the stand-in for the radius view library (com.library.radiusview, not served): draws a
// view's background as a rounded shape with the colours from its rv_* attributes (res/values/
// stubs_attrs.xml) or setters, and gives a text view its selected text colour. A view with no
// colour set keeps the background its layout gives it.
package com.library.radiusview;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelsatra.reader.R;

final class RadiusHelper {
    private static final int[] SELECTED = {android.R.attr.state_selected};
    private static final int[] CHECKED = {android.R.attr.state_checked};
    private final View view;
    private float radius;
    private int strokeWidth;
    private Integer bg, bgSelected, stroke, strokeSelected, textSelected, textNormal;

    RadiusHelper(View view, AttributeSet attrs) {
        this.view = view;
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.RadiusView);
        radius = a.getDimension(R.styleable.RadiusView_rv_radius, 0);
        strokeWidth = a.getDimensionPixelSize(R.styleable.RadiusView_rv_strokeWidth, 0);
        bg = color(a, R.styleable.RadiusView_rv_backgroundColor);
        bgSelected = color(a, R.styleable.RadiusView_rv_backgroundSelectedColor);
        stroke = color(a, R.styleable.RadiusView_rv_strokeColor);
        strokeSelected = color(a, R.styleable.RadiusView_rv_strokeSelectedColor);
        textSelected = color(a, R.styleable.RadiusView_rv_textSelectedColor);
        a.recycle();
        applyBackground();
        applyText();
    }

    private static Integer color(TypedArray a, int index) {
        return a.hasValue(index) ? a.getColor(index, 0) : null;
    }

    void setBackgroundColor(int color) {
        bg = color;
        applyBackground();
    }

    void setTextSelectedColor(int color) {
        textSelected = color;
        applyText();
    }

    private Drawable shape(Integer fill, Integer line) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(radius);
        d.setColor(fill == null ? 0 : fill);
        if (line != null && strokeWidth > 0) d.setStroke(strokeWidth, line);
        return d;
    }

    private void applyBackground() {
        if (bg == null && bgSelected == null && stroke == null && strokeSelected == null) return;
        Integer fillOn = bgSelected != null ? bgSelected : bg;
        Integer lineOn = strokeSelected != null ? strokeSelected : stroke;
        StateListDrawable d = new StateListDrawable();
        d.addState(SELECTED, shape(fillOn, lineOn));
        d.addState(CHECKED, shape(fillOn, lineOn));
        d.addState(new int[0], shape(bg, stroke));
        view.setBackground(d);
    }

    private void applyText() {
        if (textSelected == null || !(view instanceof TextView)) return;
        TextView t = (TextView) view;
        if (textNormal == null) textNormal = t.getTextColors().getDefaultColor();
        t.setTextColor(new ColorStateList(new int[][]{SELECTED, CHECKED, new int[0]},
                new int[]{textSelected, textSelected, textNormal}));
    }
}
