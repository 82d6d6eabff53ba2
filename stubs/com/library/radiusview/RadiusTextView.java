// Stand-in for the radius view library's RadiusTextView (com.library.radiusview, not served):
// a TextView with a rounded, coloured background (see RadiusHelper).
package com.library.radiusview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RadiusTextView extends TextView {
    private final RadiusHelper helper;

    public RadiusTextView(Context context) {
        this(context, null);
    }

    public RadiusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = new RadiusHelper(this, attrs);
    }

    /** Sets the background colour of the normal (not selected, not checked) state. */
    public void setBackgroundColorStyle(int color) {
        helper.setBackgroundColor(color);
    }

    /** Sets the text colour of the selected and checked states. */
    public void setTextSelectedColorStyle(int color) {
        helper.setTextSelectedColor(color);
    }
}
