// Stand-in for the radius view library's RadiusRadioButton (com.library.radiusview, not served):
// a RadioButton (so a CompoundButton) with a rounded, coloured background (see RadiusHelper).
package com.library.radiusview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class RadiusRadioButton extends RadioButton {
    public RadiusRadioButton(Context context) {
        this(context, null);
    }

    public RadiusRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        new RadiusHelper(this, attrs);
    }
}
