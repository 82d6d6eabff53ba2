/*
 * Builds a plain centred gray text row in code, with no layout file, for a list that has nothing
 * to show.
 */
package com.pelsatra.reader.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The one row an empty list shows.
 */
public class NoneResultVH extends RecyclerView.ViewHolder {

    public NoneResultVH(Context context, ViewGroup parent) {
        // The item view is a TextView made here, so bind can cast itemView directly.
        super(new TextView(context));
        TextView textView = (TextView) itemView;
        // 80 dp in pixels: at density 2.0 this is 160 px above and below the text.
        int pad = (int) (80 * context.getResources().getDisplayMetrics().density);
        // RecyclerView needs its own LayoutParams type on items; full width lets the centred
        // gravity centre across the list.
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setPadding(0, pad, 0, pad);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(0xFF999999);
        textView.setTextSize(14);
        // Shows the default words until a caller binds its own text.
        bind(null);
    }

    /** Shows text, or the default words when it is empty. */
    public void bind(String text) {
        ((TextView) itemView).setText(TextUtils.isEmpty(text) ? "暂无内容" : text);
    }
}
