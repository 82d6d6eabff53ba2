/*
 * Data holder whose id1 and id2 are read according to type, as listed below.
 */
package com.pelsatra.reader.search;

/**
 * One search suggestion from /index/search/prepare_search. type: 0 work (id1 = wid), 1 category
 * (id1 = pid, id2 = sid), 2 tag, 3 author.
 */
public class SearchItem {
    public int type;
    public String title;
    public int id1;
    public int id2;
}
