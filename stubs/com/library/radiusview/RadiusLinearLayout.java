// Stand-in for the radius view library's RadiusLinearLayout (com.library.radiusview, not served):
// a LinearLayout with a rounded, coloured background (see RadiusHelper).
package com.library.radiusview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RadiusLinearLayout extends LinearLayout {
    public RadiusLinearLayout(Context context) {
        this(context, null);
    }

    public RadiusLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        new RadiusHelper(this, attrs);
    }
}
