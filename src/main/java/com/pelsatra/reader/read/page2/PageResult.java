/*
 * Holds the outcome of paginating one chapter: a ContentState status, the list of Page objects, a
 * title and a chapter/page position. The constructors are private, so callers outside the class
 * get instances only through the static factories failure, loading, dirLoadFailure and success.
 * Each factory sets the status, and only success records chapterIndex and pageIndex. Callers fill
 * or clear the public pages list afterwards and read it through the bounds-checked accessors. The
 * position checks and getLastPage answer positively only when the status is SUCCESS.
 */
package com.pelsatra.reader.read.page2;

import android.support.annotation.NonNull;

import com.pelsatra.reader.read.constant.ContentState;

import java.util.ArrayList;
import java.util.List;

/**
 * 封装章节分页结果
 */
public class PageResult {
    public ContentState status = null;          // 加载状态
    public List<Page> pages = new ArrayList<>();// 分页结果
    public String title;                            // 章节名称
    public int chapterIndex;                          // 章节索引
    public int pageIndex;                          // 页面索引
    private Chapter chapter;                          // 章节对象

    /**
     * A null chapter leaves the result without a chapter and gives it a placeholder title, so
     * title is never left unset by this constructor.
     */
    private PageResult(Chapter chapter) {
        if (chapter != null) {
            this.title = chapter.title;
            this.chapter = chapter;
        } else {
            title = "加载中...";
            this.chapter = null;
        }
    }

    private PageResult(String title) {
        this.title = title;
        this.chapter = null;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public PageResult setChapter(Chapter chapter) {
        this.chapter = chapter;
        return this;
    }

    public boolean isEmpty() {
        return pages.isEmpty();
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * Returns -1 when pages is empty, so callers must check isEmpty before using it as an index.
     */
    public int getLastIndex() {
        return pages.size() - 1;
    }

    /**
     * Out-of-range indexes, including -1 from getLastIndex on an empty list, yield null rather
     * than throwing.
     */
    public Page getPage(int index) {
        if (index >= 0 && index < pages.size()) {
            return pages.get(index);
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the chapter, so status, pages and position are ignored. A
        // result whose chapter is null equals nothing, not even itself.
        return obj instanceof PageResult && chapter != null && chapter.equals(((PageResult) obj).chapter);
    }

    public boolean isAtPosition(int chapterIndex, int pageIndex) {
        return status == ContentState.SUCCESS && this.chapterIndex == chapterIndex && this.pageIndex == pageIndex;
    }

    /**
     * Same test as isAtPosition, plus the stored chapter must equal the given one. It is false
     * whenever this result has no chapter.
     */
    public boolean matchesPosition(Chapter chapter, int chapterIndex, int pageIndex) {
        return status == ContentState.SUCCESS && this.chapterIndex == chapterIndex && this.pageIndex == pageIndex && this.chapter != null && this.chapter.equals(chapter);
    }

    private void setPosition(int chapterIndex, int pageIndex) {
        this.chapterIndex = chapterIndex;
        this.pageIndex = pageIndex;
    }

    /**
     * 标记为失败
     */
    public static PageResult failure(@NonNull Chapter chapter, String message) {
        // The message argument is not stored; only the chapter and the FAILURE status are kept.
        PageResult pageResult = new PageResult(chapter);
        pageResult.status = ContentState.FAILURE;
        return pageResult;
    }

    /**
     * 标记为加载中
     */
    public static PageResult loading(@NonNull Chapter chapter) {
        PageResult pageResult = new PageResult(chapter);
        pageResult.status = ContentState.LOADING;
        return pageResult;
    }

    /**
     * The result carries no chapter, so equals and matchesPosition are always false for it.
     */
    public static PageResult dirLoadFailure() {
        PageResult pageResult = new PageResult("目录加载失败");
        pageResult.status = ContentState.DIR_LOAD_FAIELD;
        return pageResult;
    }

    /**
     * 标记为成功
     */
    public static PageResult success(@NonNull Chapter chapter, int chapterIndex, int pageIndex) {
        PageResult pageResult = new PageResult(chapter);
        pageResult.status = ContentState.SUCCESS;
        pageResult.setPosition(chapterIndex, pageIndex);
        return pageResult;
    }

    public Page getLastPage() {
        // Returns null when the list is empty or the status is anything but SUCCESS, even if pages
        // were added.
        if(!isEmpty() && status == ContentState.SUCCESS) {
            return pages.get(pages.size()-1);
        }
        return null;
    }

    /**
     * Clears the list in place, so any code holding a reference to pages sees it emptied.
     */
    public void clearPages() {
        if (pages != null) {
            pages.clear();
        }
    }

}
