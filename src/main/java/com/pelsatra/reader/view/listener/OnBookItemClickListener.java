/*
 * Single callback carrying the position; the implementer looks up the item.
 */
package com.pelsatra.reader.view.listener;

/**
 * Tap on a shelf cell, by adapter position.
 */
public interface OnBookItemClickListener {

    void onItemClick(int position);
}
