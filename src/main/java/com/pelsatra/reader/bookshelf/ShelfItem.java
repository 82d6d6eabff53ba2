package com.pelsatra.reader.bookshelf;

/**
 * A cell of the shelf grid: a Book or the ad placeholder.
 */
public interface ShelfItem {
}
