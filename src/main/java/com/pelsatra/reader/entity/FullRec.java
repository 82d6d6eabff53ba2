/*
 * Plain holder for one server recommend section; FinderDetailAdapter shows its recommends as rows.
 */
package com.pelsatra.reader.entity;

import java.util.List;

/** One recommend section from the server: its info (id, title, show_type) and its entries. */
public class FullRec {
    public int id;
    public String title;
    public int showType;
    public List<Recommend> recommends;
}
