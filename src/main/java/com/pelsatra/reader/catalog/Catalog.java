/*
 * Serializable chapter list for one book, stored as JSON in the book's dir.info by DirCache and
 * passed around by CatalogLoader. chapterCounts is the server's total, so data may hold only part
 * of the catalog.
 */
package com.pelsatra.reader.catalog;

import com.pelsatra.reader.read.page2.Chapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Catalog implements Serializable {
    private String bookId ;
    private List<Chapter> data = new ArrayList<>();
    public int chapterCounts = 0;
    public long last_updatetime = 0;
    /**
     * Counts as full only when the server total is known. With chapterCounts 0 this is false even
     * if chapters are held; with 120 counted, 120 or more held entries count as full.
     */
    public boolean isFullDirLoaded(){
        return data != null && data.size() >= chapterCounts && chapterCounts >0;
    }

    public List<Chapter> getData() {
        return data;
    }

    public boolean isEmpty (){
        return data == null || data.isEmpty() ;
    }

    /**
     * Keeps the given list itself, unlike create, which copies the chapters into the catalog's own
     * list.
     */
    public Catalog setData(List<Chapter> data) {
        this.data = data;
        return this;
    }

    public long getLast_updatetime() {
        return last_updatetime;
    }

    public Catalog setLast_updatetime(long last_updatetime) {
        this.last_updatetime = last_updatetime;
        return this;
    }

    public String getBookId() {
        return bookId;
    }

    public Catalog setBookId(String bookId) {
        this.bookId = bookId;
        return this;
    }

    public void setChapterCounts(int chapterCounts) {
        this.chapterCounts = chapterCounts;
    }

    public static Catalog create(String bookId,long last_updatetime,List<Chapter> chapters,int chapterCounts){
        Catalog catalog = new Catalog();
        if(chapters!=null){
            catalog.data.addAll(chapters);
        }
        catalog.last_updatetime = last_updatetime;
        catalog.bookId = bookId;
        catalog.chapterCounts = chapterCounts;
        return catalog;
    }
}
