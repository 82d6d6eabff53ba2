// Stand-in for the radius view library's RadiusEditText (com.library.radiusview, not served):
// an EditText with a rounded, coloured background (see RadiusHelper).
package com.library.radiusview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class RadiusEditText extends EditText {
    public RadiusEditText(Context context) {
        this(context, null);
    }

    public RadiusEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        new RadiusHelper(this, attrs);
    }
}
