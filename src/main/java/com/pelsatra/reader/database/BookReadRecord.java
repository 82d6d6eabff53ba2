/*
 * ORMLite entity for table t_cache_book with one row per book, keyed by bookId; create builds a
 * fresh row and the setters change it afterwards.
 */
package com.pelsatra.reader.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** Per-book catalog cache state: the server's catalog update time, when it was last checked, and the book's parent category. */
@DatabaseTable(tableName = "t_cache_book")
public class BookReadRecord {
    /**
     * Primary key, so ORMLite finds and updates a book's row by this id and two records for one
     * book share a row.
     */
    @DatabaseField(id = true)
    private String bookId;
    @DatabaseField
    private long update_time;
    @DatabaseField
    private long last_sync_time;
    /**
     * -1 is both the column default and the field's starting value, so rows made in Java and rows
     * stored without a value read the same.
     */
    @DatabaseField(defaultValue = "-1")
    private int parent_sortid = -1;

    /**
     * No-arg constructor that ORMLite uses to build objects from rows.
     */
    public BookReadRecord() {
    }

    /**
     * last_sync_time is left at 0; e.g. create("b1", 1000, 5) gives update time 1000, category 5
     * and last sync 0.
     */
    public static BookReadRecord create(String bookId, long updateTime, int parentSortid) {
        BookReadRecord record = new BookReadRecord();
        record.bookId = bookId;
        record.update_time = updateTime;
        record.parent_sortid = parentSortid;
        return record;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public long getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(long update_time) {
        this.update_time = update_time;
    }

    public long getLast_sync_time() {
        return last_sync_time;
    }

    public void setLast_sync_time(long last_sync_time) {
        this.last_sync_time = last_sync_time;
    }

    public int getParent_sortid() {
        return parent_sortid;
    }

    public void setParent_sortid(int parent_sortid) {
        this.parent_sortid = parent_sortid;
    }
}
