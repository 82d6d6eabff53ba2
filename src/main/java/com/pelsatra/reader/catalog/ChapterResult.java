/*
 * Holds the result of loading one chapter for a book and recId, built only through the success,
 * empty and failure factories, and read by callers through the getters. The flags tell the
 * outcomes apart; pageResult is set only on success and errorMessage only on failure.
 */
package com.pelsatra.reader.catalog;

import com.pelsatra.reader.read.page2.Chapter;
import com.pelsatra.reader.read.page2.PageResult;

/**
 * Outcome of loading one chapter's text: the paginated pages on success, or an error message.
 * empty means the server answered with no text.
 */
public class ChapterResult {
    private int bookId;
    private Chapter chapter;
    private PageResult pageResult;
    private String recId;
    /**
     * Each factory sets at most one of these flags; empty sets none.
     */
    private boolean success, cancelled, error;
    private String errorMessage;

    private static ChapterResult create(int bookId, Chapter chapter, String recId) {
        ChapterResult result = new ChapterResult();
        result.bookId = bookId;
        result.chapter = chapter;
        result.recId = recId;
        return result;
    }

    public static ChapterResult success(int bookId, Chapter chapter, PageResult pageResult, String recId) {
        ChapterResult result = create(bookId, chapter, recId);
        result.pageResult = pageResult;
        result.success = true;
        return result;
    }

    /**
     * All flags stay false and pageResult is null, so check isError before reading getErrorMessage
     * and isSuccess before getPageResult.
     */
    public static ChapterResult empty(int bookId, Chapter chapter, String recId) {
        return create(bookId, chapter, recId);
    }

    /**
     * error is set together with the message, so isError is true exactly when getErrorMessage came
     * from failure.
     */
    public static ChapterResult failure(int bookId, Chapter chapter, String recId, String msg) {
        ChapterResult result = create(bookId, chapter, recId);
        result.error = true;
        result.errorMessage = msg;
        return result;
    }

    public PageResult getPageResult() {
        return pageResult;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
