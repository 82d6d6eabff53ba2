/*
 * Gives FlowLayout a count and one view per position, built against the parent.
 */
package com.pelsatra.reader.view.flow;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the chips of a FlowLayout.
 */
public interface FlowAdapter {

    int getCount();

    View getView(ViewGroup parent, int position);
}
