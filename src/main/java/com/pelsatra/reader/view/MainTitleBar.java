/*
 * Builds a horizontal bar in code, adding its views left to right in constructor order: select
 * all, head, title, history, search and close. Only the title has weight 1, so it fills the space
 * the others leave. The title text is read from the layout's android:text attribute. Taps on head,
 * history and search go to the event bus, ReadHistoryActivity and SearchActivity. Taps on select
 * all and close go to listeners the screen sets. setManageMode swaps which views are visible.
 */
package com.pelsatra.reader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsatra.reader.R;
import com.pelsatra.reader.bookshelf.ReadHistoryActivity;
import com.pelsatra.reader.search.SearchActivity;
import com.pelsatra.reader.util.ImageLoader;

import org.greenrobot.eventbus.EventBus;

/**
 * Title bar of the main tabs: the user's head (toggles the side menu through message
 * Integer.MAX_VALUE, which MainActivity handles), the title (android:text in the layout), and
 * the read history and search entries. In manage mode it shows only "select all", the title and
 * "close".
 */
public class MainTitleBar extends LinearLayout {

    /**
     * Protected so subclasses such as MainTitleBarWithSearchBox can hide or restyle these views
     * after this constructor has run.
     */
    protected final RadiusImageView head;
    protected final TextView title;
    protected final TextView history;
    protected final TextView search;
    private final TextView all;
    private final TextView close;

    public MainTitleBar(Context context) {
        this(context, null);
    }

    public MainTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(dp(48));

        // Added first, so in manage mode it sits at the left edge; it stays hidden until
        // setManageMode.
        all = addText(context, "全选", 0);
        all.setVisibility(GONE);
        head = new RadiusImageView(context);
        head.setScaleType(RadiusImageView.ScaleType.CENTER_CROP);
        head.setImageResource(R.drawable.default_head);
        LayoutParams lp = new LayoutParams(dp(32), dp(32));
        lp.leftMargin = lp.rightMargin = dp(12);
        addView(head, lp);
        head.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(Message.obtain(null, Integer.MAX_VALUE));
            }
        });

        // Reads only android:text from the layout attributes; index 0 is that single attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        title = addText(context, a.getString(0), 1);
        // The TypedArray must be recycled once the title has been read.
        a.recycle();
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTextColor(0xFF333333);

        history = addText(context, "历史", 0);
        history.setVisibility(GONE);
        history.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(ReadHistoryActivity.getStartIntent(getContext()));
            }
        });
        search = addText(context, "搜索", 0);
        search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch("");
            }
        });
        close = addText(context, "完成", 0);
        close.setVisibility(GONE);
    }

    protected TextView addText(Context context, CharSequence text, float weight) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setTextColor(0xFF666666);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setSingleLine(true);
        textView.setPadding(dp(12), dp(12), dp(12), dp(12));
        // A weight above 0 gives width 0, so the view takes its share of the free space; otherwise
        // the view is as wide as its text.
        addView(textView, new LayoutParams(weight > 0 ? 0 : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, weight));
        return textView;
    }

    protected void openSearch(String hint) {
        getContext().startActivity(SearchActivity.newIntent(getContext(), hint));
    }

    /**
     * Converts dp to pixels, rounding to nearest, e.g. 48 dp at density 2.75 is 132 px.
     */
    protected int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setHeadUrl(String url) {
        ImageLoader.loadImageWithPlaceholder(getContext(), url, R.drawable.default_head, head);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setReadHistoryVisible(boolean visible) {
        history.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * No call leaves manage mode: the hidden views stay gone until the bar is rebuilt.
     */
    public void setManageMode() {
        head.setVisibility(GONE);
        history.setVisibility(GONE);
        search.setVisibility(GONE);
        all.setVisibility(VISIBLE);
        close.setVisibility(VISIBLE);
        // Centred because the title now sits between select all and close.
        title.setGravity(Gravity.CENTER);
    }

    public void setOnCloseClick(OnClickListener listener) {
        close.setOnClickListener(listener);
    }

    public void setOnAllClick(OnClickListener listener) {
        all.setOnClickListener(listener);
    }

    public void setAllText(String text) {
        all.setText(text);
    }
}
