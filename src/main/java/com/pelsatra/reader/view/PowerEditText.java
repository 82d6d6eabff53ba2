/*
 * Registers one TextWatcher on itself and forwards only afterTextChanged to whichever
 * OnTextChangeListener was last set; the before and on callbacks are left empty.
 */
package com.pelsatra.reader.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.pelsatra.reader.view.listener.OnTextChangeListener;

/**
 * EditText that reports each finished text change to one OnTextChangeListener.
 */
public class PowerEditText extends AppCompatEditText {

    private OnTextChangeListener listener;

    public PowerEditText(Context context) {
        this(context, null);
    }

    public PowerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Null until a listener is set, and setting null turns forwarding off again.
                if (listener != null) {
                    // This also fires for text set by code, not only for typing; changing s here
                    // triggers the watcher again.
                    listener.afterTextChanged(s);
                }
            }
        });
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        this.listener = listener;
    }
}
