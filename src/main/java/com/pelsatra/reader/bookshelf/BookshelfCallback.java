/*
 * Single-method callback carrying a shelf call's yes-or-no answer back.
 */
package com.pelsatra.reader.bookshelf;

/**
 * Result of an async shelf call: whether the book was added, or whether it is on the shelf.
 */
public interface BookshelfCallback {
    void onResult(boolean result);
}
