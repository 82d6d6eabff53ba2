/*
 * Reuses MainTitleBar's views but hides its search entry and turns the title into a rounded grey
 * box. A tap on the box opens search with the current hint. setSearchHint both shows the hint and
 * stores it for that tap.
 */
package com.pelsatra.reader.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * MainTitleBar whose title is a search box: it shows a hint and opens the search screen with it.
 */
public class MainTitleBarWithSearchBox extends MainTitleBar {

    private String hint = "";

    public MainTitleBarWithSearchBox(Context context) {
        this(context, null);
    }

    public MainTitleBarWithSearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        search.setVisibility(GONE);
        GradientDrawable box = new GradientDrawable();
        box.setColor(0xFFF2F2F2);
        box.setCornerRadius(dp(16));
        title.setBackground(box);
        title.setTextSize(14);
        title.setTextColor(0xFF999999);
        title.setPadding(dp(14), dp(7), dp(14), dp(7));
        ((LayoutParams) title.getLayoutParams()).rightMargin = dp(12);
        title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch(hint);
            }
        });
    }

    public void setSearchHint(String hint) {
        // Null becomes empty text, so openSearch never gets null.
        this.hint = hint == null ? "" : hint;
        title.setText(this.hint);
    }
}
