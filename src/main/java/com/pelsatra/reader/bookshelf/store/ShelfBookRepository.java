/*
 * Thin static wrappers over the record database from DatabaseManager, not the shelf database that
 * ShelfBookManager uses; isOnShelf here asks that record database whether it holds the book.
 */
package com.pelsatra.reader.bookshelf.store;

import com.pelsatra.reader.database.DatabaseManager;
import com.pelsatra.reader.entity.Book;

public class ShelfBookRepository
{
    public static void saveBook(Book book) {
        DatabaseManager.getRecordDatabase().saveBook(book);
    }

    public static void clear() {
        DatabaseManager.getRecordDatabase().clearBooks();
    }

    public static Book getBook(int id) {
        return DatabaseManager.getRecordDatabase().getBook(id);
    }

    public static boolean isOnShelf(int id) {
        return DatabaseManager.getRecordDatabase().hasBook(id);
    }
}
