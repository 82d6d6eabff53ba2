/*
 * Turns off the font's included padding in both constructors, so the text box is only as tall as
 * the glyphs' ascent and descent.
 */
package com.pelsatra.reader.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView without the font's extra top and bottom padding, so large digits sit tight.
 */
public class NoPaddingTextView extends AppCompatTextView {

    public NoPaddingTextView(Context context) {
        this(context, null);
    }

    public NoPaddingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIncludeFontPadding(false);
    }
}
