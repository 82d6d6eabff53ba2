/*
 * Concrete page loader bound to a PageView; it adds no behaviour of its own and passes both
 * construction and open(chapter, book, catalog) straight to PageLoader.
 */
package com.pelsatra.reader.read.loader;

import com.pelsatra.reader.catalog.Catalog;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.read.page2.Chapter;
import com.pelsatra.reader.read.view.PageView;

public class PageLoaderImpl extends PageLoader {

    public PageLoaderImpl(PageView pageView) {
        super(pageView);
    }

    @Override
    public void open(Chapter chapter, Book book, Catalog chapterCatalog) {
        super.open(chapter, book, chapterCatalog);
    }
}
