/*
 * Mutable filter state shared with SortScreenDialog, which reads selected to highlight a chip and
 * writes it back only on confirm.
 */
package com.pelsatra.reader.rank.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One filter of a category list: its request key (type), its title, its options and the id of
 * the option chosen (-1 = no limit).
 */
public class SortFilter {
    public String type;
    public String title;
    public List<SortOption> options = new ArrayList<>();
    public int selected = -1;
}
