/*
 * Carries the result of one prefetch for a book, chapter and recId, built only through three
 * factories: success with content, empty, or failure with a message.
 */
package com.pelsatra.reader.catalog;

import com.pelsatra.reader.read.page2.Chapter;

/**
 * Outcome of fetching a chapter's text into the cache ahead of reading: the processed text on
 * success, or an error message.
 */
public class ChapterPayResult {
    private int bookId;
    private Chapter chapter;
    private String recId;
    private String content;
    private boolean success;
    private String errorMessage;

    /**
     * Fills the fields every outcome shares; the factories below only add what differs.
     */
    private static ChapterPayResult create(int bookId, Chapter chapter, String recId) {
        ChapterPayResult result = new ChapterPayResult();
        result.bookId = bookId;
        result.chapter = chapter;
        result.recId = recId;
        return result;
    }

    public static ChapterPayResult success(int bookId, Chapter chapter, String recId, String content) {
        ChapterPayResult result = create(bookId, chapter, recId);
        result.content = content;
        result.success = true;
        return result;
    }

    /**
     * Leaves success false and both content and errorMessage null, so it differs from failure only
     * by having no message.
     */
    public static ChapterPayResult empty(int bookId, Chapter chapter, String recId) {
        return create(bookId, chapter, recId);
    }

    /**
     * success stays false; only errorMessage is added.
     */
    public static ChapterPayResult failure(int bookId, Chapter chapter, String recId, String msg) {
        ChapterPayResult result = create(bookId, chapter, recId);
        result.errorMessage = msg;
        return result;
    }
}
