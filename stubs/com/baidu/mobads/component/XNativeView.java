// Stand-in for the Baidu mobads video view: shows the bound ad's title (the stand-in plays no
// video); a tap reports to its click listener.
package com.baidu.mobads.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.baidu.a.a.e;

public class XNativeView extends TextView {
    private e item;
    private INativeViewClickListener listener;

    public XNativeView(Context context) { super(context); }

    public XNativeView(Context context, AttributeSet attrs) { super(context, attrs); }

    public interface INativeViewClickListener { void onNativeViewClick(XNativeView view); }

    public void setNativeItem(e item) { this.item = item; }

    public void setNativeViewClickListener(INativeViewClickListener l) {
        listener = l;
        setOnClickListener(new OnClickListener() { public void onClick(View v) { if (listener != null) listener.onNativeViewClick(XNativeView.this); } });
    }

    public void render() { if (item != null) setText(item.a()); }
}
