/*
 * Builds the row in code: the title takes the spare width and the tip sits at the right with a
 * margin. Only the tip stays reachable afterwards, so callers change it through getTip or setTip.
 */
package com.pelsatra.reader.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A side-menu row (light text on the menu's coloured background): its title (android:text in the
 * layout) on the left and a tip (a count or a size) on the right.
 */
public class SettingItemView extends LinearLayout {

    private final TextView tip;

    public SettingItemView(Context context) {
        this(context, null);
    }

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        // Reads android:text from the layout; attrs may be null from the one-argument constructor,
        // giving a null title.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        TextView title = new TextView(context);
        title.setText(a.getString(0));
        // The TypedArray is recycled right after the one value is read.
        a.recycle();
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTextColor(0xFFFFFFFF);
        // Width 0 with weight 1 gives the title all spare space, pushing the tip to the right
        // edge.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        tip = new TextView(context);
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // Same white at alpha 0xCC, about 80 percent, so the tip reads softer than the title.
        tip.setTextColor(0xCCFFFFFF);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 24 dp in pixels: at density 3.0 this is 72 px from the right edge.
        lp.rightMargin = (int) (24 * getResources().getDisplayMetrics().density);
        addView(tip, lp);
    }

    public TextView getTip() {
        return tip;
    }

    public void setTip(String text) {
        tip.setText(text);
    }
}
