/*
 * Reads and writes bookshelf entries in the shelf database from DatabaseManager, with synchronous
 * helpers and two asynchronous variants built on ApiClient.toObservable. Adding a book first
 * normalises its source fields: any from value other than 3, 4 or 5 becomes 3, and the three
 * recommendation ids are blanked. The async add then stamps SHELF_TIME in SettingsPrefs, posts a
 * Message on EventBus, records analytics and a statistics log entry, and calls
 * BookShelfManager.onShelfChanged before emitting its result. The observer shows that result as a
 * toast and forwards it to the optional callback.
 */
package com.pelsatra.reader.bookshelf.store;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.os.Message;

import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.bookshelf.BookShelfManager;
import com.pelsatra.reader.bookshelf.BookshelfCallback;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.common.rx.BaseObserver;
import com.pelsatra.reader.database.DatabaseManager;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.log.LogItem;
import com.pelsatra.reader.log.StaticsLogService;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.SettingsPrefs;
import com.pelsatra.reader.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ShelfBookManager 
{
    public static Book getBook(int id) {
        return DatabaseManager.getShelfDatabase().getBook(id);
    }

    public static boolean isOnShelf(int id) {
        return DatabaseManager.getShelfDatabase().isOnShelf(id);
    }

    public static List<Book> getShelfBooks() {
        return DatabaseManager.getShelfDatabase().getAllBooks();
    }

    public static List<Book> getCachedBooks() {
        return DatabaseManager.getShelfDatabase().getVisibleBooks();
    }

    public static void clearAll() {
        DatabaseManager.getShelfDatabase().clearBooks();
    }

    public static void reset() {
        DatabaseManager.getShelfDatabase().clearBooks();
    }

    /**
     * Null or empty input returns early without touching the database.
     */
    public static void saveBooks(List<Book> books) {
        if (books == null || books.isEmpty())
            return;

        DatabaseManager.getShelfDatabase().saveBooks(books);
    }

    public static void addBook(Book book) {
        // Example: from = 7 is stored as from = 3 with empty recItemId, recGroupId and recId,
        // while 3, 4 and 5 pass unchanged; the caller's object itself is modified.
        if (book.from != 3 && book.from != 5 && book.from != 4) {
            book.from = 3;
            book.recItemId = book.recGroupId = book.recId = "";
        }

        DatabaseManager.getShelfDatabase().saveBook(book);
    }

    /**
     * Deletion only sets delete = 1 on each book and saves the list back, so rows are updated
     * rather than removed, and the caller's Book objects change too.
     */
    public static void deleteBooks(List<Book> books) {
        for (int i = 0; i < books.size(); i++) {
            books.get(i).delete = 1;
        }
        DatabaseManager.getShelfDatabase().saveBooks(books);
    }

    public static void addBookAsync(final Book book, final BookshelfCallback callback)
    {
        ApiClient.toObservable(new ObservableOnSubscribe<Boolean>()
        {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception
            {
                // Normalises a clone so the caller's Book is left as it was; a null clone emits
                // false and skips every side effect below.
                Book copy = book.clone();
                if (copy == null)
                    e.onNext(false);
                else
                {
                    if (copy.from != 3 && copy.from != 5 && copy.from != 4) {
                        copy.from = 3;
                        copy.recItemId = copy.recGroupId = copy.recId = "";
                    }

                    DatabaseManager.getShelfDatabase().saveBook(copy);
                    SettingsPrefs.getInstance().putInt3("SHELF_TIME", DateUtil.currentTimeSeconds());

                    Message message = Message.obtain();
                    // Same message code that ShelfManageDialog posts after its deletes and pins,
                    // so listeners for it are told of adds as well.
                    message.what = 2147483643;
                    EventBus.getDefault().post(message);

                    // Analytics and the statistics log receive the original book, not the
                    // normalised copy.
                    MobclickAgent.onEvent(GlobalApp.getInstance(), "umevt_add_shelf", book.id+"");

                    StaticsLogService.record(LogItem.onAddBook2Shelf(book));

                    BookShelfManager.onShelfChanged();

                    e.onNext(true);
                }
            }
        }).subscribe(new BaseObserver()
        {
            @Override
            public void onNext(Object o)
            {
                handleResult((Boolean) o);
            }

            public void handleResult(Boolean result)
            {
                if (result)
                    ToastUtil.showIconToast(1, "加入书架成功！");
                else
                    ToastUtil.showIconToast(1, "加入书架失败！");

                if (callback != null)
                    callback.onResult(result);
            }
        });
    }

    public static void isOnShelfAsync(final int bookId, final BookshelfCallback callback) {
        ApiClient.toObservable(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                // The answer reaches the caller only through the callback and is dropped when the
                // callback is null.
                e.onNext(isOnShelf(bookId));
            }
        }).subscribe(new BaseObserver() {
            @Override
            public void onNext(Object o) {
                handleResult((Boolean) o);
            }

            public void handleResult(Boolean result) {
                if (callback != null)
                    callback.onResult(result);
            }
        });
    }
}
