/*
 * PowerEditText forwards its afterTextChanged Editable here, to one listener.
 */
package com.pelsatra.reader.view.listener;

import android.text.Editable;

/**
 * Told after each change of a PowerEditText's text.
 */
public interface OnTextChangeListener {

    void afterTextChanged(Editable s);
}
