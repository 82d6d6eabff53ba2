/*
 * Plain holder for one search history row, saved and read by SearchDatabase.
 */
package com.pelsatra.reader.entity;

/** A search word: what was searched (type 0 keyword, 2 tag, 3 author) and when (seconds). */
public class SearchWord {
    public String word;
    public int time;
    public int type;
}
