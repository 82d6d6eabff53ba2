/*
 * Plain holder for one filter choice, shown as a chip by SortScreenDialog.
 */
package com.pelsatra.reader.rank.model;

/**
 * One choice of a SortFilter; id -1 is "no limit".
 */
public class SortOption {
    public int id;
    public String title;
}
