/*
 * Builds a white RelativeLayout bar in code with four children. The back image is pinned left, the
 * home image and text action are both pinned right, and the title is centred between fixed
 * margins. Screens set text and click listeners through the setters or reach the views through the
 * getters. The bar sets no click listener itself.
 */
package com.pelsatra.reader.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsatra.reader.R;

/**
 * Title bar of the base screens: a back image on the left, the title in the middle, and on the
 * right a home image (shown by default) and a text action (hidden until setRightText).
 */
public class TitleBar extends RelativeLayout {

    private final ImageView leftImageView;
    private final TextView middleTextView;
    private final ImageView rightImageView;
    private final TextView rightTextView;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        // One 12 dp padding is shared by the images and by the sides of the text action.
        int pad = dp(12);

        leftImageView = new ImageView(context);
        leftImageView.setImageResource(R.drawable.title_bar_back);
        leftImageView.setPadding(pad, pad, pad, pad);
        // Full height makes the whole height of the bar a tap target.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_LEFT);
        addView(leftImageView, lp);

        rightImageView = new ImageView(context);
        rightImageView.setImageResource(R.drawable.title_bar_home);
        rightImageView.setPadding(pad, pad, pad, pad);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        addView(rightImageView, lp);

        rightTextView = newText(context, 15, 0xFF666666);
        rightTextView.setPadding(pad, 0, pad, 0);
        rightTextView.setVisibility(GONE);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Pinned right like the home image, so both sit in the same corner when both are visible.
        lp.addRule(ALIGN_PARENT_RIGHT);
        addView(rightTextView, lp);

        // Added last, so it is drawn above the side views.
        middleTextView = newText(context, 18, 0xFF333333);
        middleTextView.setEllipsize(TextUtils.TruncateAt.END);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(CENTER_HORIZONTAL);
        // 56 dp on each side keeps a long title, cut with an ellipsis, clear of the side images.
        lp.leftMargin = lp.rightMargin = dp(56);
        addView(middleTextView, lp);
    }

    private TextView newText(Context context, int sp, int color) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        textView.setTextColor(color);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        return textView;
    }

    /**
     * Rounds to the nearest pixel, e.g. 12 dp at density 2.75 is 33 + 0.5, truncated to 33 px.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setMiddleText(CharSequence text) {
        middleTextView.setText(text);
    }

    /**
     * Exposed so screens can restyle the title directly.
     */
    public TextView getMiddleTextView() {
        return middleTextView;
    }

    public ImageView getRightImageView() {
        return rightImageView;
    }

    public TextView getRightTextView() {
        return rightTextView;
    }

    public void setLeftImageViewOnClickListener(View.OnClickListener listener) {
        leftImageView.setOnClickListener(listener);
    }

    public void setRightImageViewOnClickListener(View.OnClickListener listener) {
        rightImageView.setOnClickListener(listener);
    }

    public void setRightTextViewOnClickListener(View.OnClickListener listener) {
        rightTextView.setOnClickListener(listener);
    }

    public void setRightImageViewVisible(boolean visible) {
        // Affects only the home image; the text action has its own setters.
        rightImageView.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Sets the right text action and shows it. */
    public void setRightText(String text) {
        rightTextView.setText(text);
        rightTextView.setVisibility(VISIBLE);
    }

    /** Hides (true) or shows (false) the right text action. */
    public void hideRight(boolean hide) {
        // Unlike setRightText, this leaves the text unchanged.
        rightTextView.setVisibility(hide ? GONE : VISIBLE);
    }
}
