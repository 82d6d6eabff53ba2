/*
 * Same shape as OnBookItemClickListener, but for list rows.
 */
package com.pelsatra.reader.view.listener;

/**
 * Tap on a list row, by adapter position.
 */
public interface OnItemClickListener {

    void onItemClick(int position);
}
