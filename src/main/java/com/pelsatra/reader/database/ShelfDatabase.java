/*
 * Keeps the reader's bookshelf in a single SQLite table named shelf, inside a database named
 * SHELF, reached through one shared helper instance. Books are written with insert-or-replace
 * keyed by _id, either one at a time or in a batch under a transaction, and the three
 * recommendation ids travel as a JSON string in the _extra column. Reads rebuild Book objects row
 * by row, newest last_time first, turning a stored source of 0 into 3. Removal is two-step: rows
 * flagged with to_delete = 1 drop out of getVisibleBooks and isOnShelf until deleteMarkedBooks
 * purges them. Each data method opens the database through openDatabase, returns an empty result
 * when that yields null, and runs its SQL while holding the instance lock.
 */
package com.pelsatra.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 书架数据库
 */
public class ShelfDatabase extends SQLiteOpenHelper {

    /**
     * Table and column names are shared by the CREATE, ALTER, insert and select statements, so
     * renaming one here renames it everywhere except the literal column list in the two insert
     * statements.
     */
    private static final String TABLE_NAME = "shelf"; // 表名
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_COVER = "cover";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_AUTHOR = "author";
    private static final String COLUMN_COUNTS = "counts";
    private static final String COLUMN_LAST_ID = "last_id";
    private static final String COLUMN_LAST_ORDER = "last_order";
    private static final String COLUMN_LAST_POS = "last_pos";
    private static final String COLUMN_LAST_TIME = "last_time";
    private static final String COLUMN_ONLINE = "online";
    private static final String COLUMN_HAS_UPDATE = "has_update";
    /**
     * Soft-delete flag; 0 keeps a book visible, 1 hides it from getVisibleBooks and isOnShelf and
     * marks it for removal by deleteMarkedBooks.
     */
    private static final String COLUMN_TO_DELETE = "to_delete";
    /**
     * Source code of the book; the read methods treat a stored 0 as 3.
     */
    private static final String COLUMN_FROM = "_from";
    private static final String COLUMN_EXTRA = "_extra";
    /**
     * These three names are keys inside the JSON held in _extra, not columns of the table.
     */
    private static final String COLUMN_REC_ID = "rec_id";
    private static final String COLUMN_GROUP_ID = "group_id";
    private static final String COLUMN_ITEM_ID = "item_id";

    private static ShelfDatabase instance; // 单例模式
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number on the next open, and
     * onUpgrade only acts when that number is 1.
     */
    private static final int VERSION = 2; // 数据库版本

    /**
     * Builds the helper lazily under a class lock with a second null check, so concurrent first
     * callers share one instance, and calls openDatabase at once so table creation or upgrade runs
     * during this first call.
     */
    public static ShelfDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (ShelfDatabase.class) {
                if (instance == null) {
                    instance = new ShelfDatabase(new DatabaseContext(context));
                    instance.openDatabase();
                }
            }
        }
        return instance;
    }

    /**
     * Private so instances come only from getInstance.
     */
    private ShelfDatabase(Context context) {
        super(context, "SHELF", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Fourteen columns; _from defaults to 0 here, while databases upgraded from version 1
            // get a default of 3 for the same column, and the read methods map 0 to 3 so both
            // paths end with the same source value.
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY NOT NULL,%s VARCHAR,%s VARCHAR,%s VARCHAR,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER,%s INTEGER DEFAULT 0,%s VARCHAR)",
                    TABLE_NAME, COLUMN_ID, COLUMN_COVER, COLUMN_TITLE, COLUMN_AUTHOR, COLUMN_COUNTS, COLUMN_LAST_ID, COLUMN_LAST_ORDER, COLUMN_LAST_POS, COLUMN_LAST_TIME, COLUMN_ONLINE, COLUMN_HAS_UPDATE, COLUMN_TO_DELETE, COLUMN_FROM, COLUMN_EXTRA));
        } catch (Exception e1) {
            // A failure is only printed, so the helper stays usable even if the table was not
            // created, and later queries then fail inside their own catch blocks.
            e1.fillInStackTrace().printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version 1 database is altered; any other old version leaves the schema unchanged.
        if (oldVersion == 1) {
            try {
                // Existing rows receive 3 for _from, matching what the read methods substitute for
                // 0.
                db.execSQL(String.format("ALTER TABLE %s ADD %s INTEGER DEFAULT 3", TABLE_NAME, COLUMN_FROM));
            } catch (Exception e1) {
                e1.fillInStackTrace().printStackTrace();
            }
            // Kept in its own try so a failure adding _from does not stop _extra from being added.
            try {
                db.execSQL(String.format("ALTER TABLE %s ADD %s VARCHAR", TABLE_NAME, COLUMN_EXTRA));
            } catch (Exception e1) {
                e1.fillInStackTrace().printStackTrace();
            }
        }
    }

    // 保存书籍
    public void saveBook(Book book) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return;
        }
        synchronized (this) {
            try {
                // Packs the recommendation, group and item ids into one JSON object under their
                // key names; its text goes into _extra.
                JSONObject oo = JsonUtils.newJsonObject();
                JsonUtils.putValue(oo, COLUMN_REC_ID, book.recId);
                JsonUtils.putValue(oo, COLUMN_GROUP_ID, book.recGroupId);
                JsonUtils.putValue(oo, COLUMN_ITEM_ID, book.recItemId);

                // Insert or replace deletes any row with the same _id and writes a new one, so
                // every stored field, including to_delete, is overwritten; the value array must
                // keep the order of the fourteen-name column list.
                db.execSQL(String.format("insert or replace into %s(%s) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)", TABLE_NAME, "_id,cover,title,author,counts,last_id,last_order,last_pos,last_time,online,has_update,to_delete,_from,_extra"),
                        new Object[]{
                                book.id,
                                book.cover,
                                book.title,
                                book.author,
                                book.counts,
                                book.lastId,
                                book.lastOrder,
                                book.lastPos,
                                book.lastDate,
                                book.online,
                                book.update,
                                book.delete,
                                book.from,
                                oo.toString()
                        });
            } catch (Exception e1) {
                // Any failure is printed and the call returns normally, leaving the caller no sign
                // that the book was not saved.
                e1.fillInStackTrace().printStackTrace();
            }
        }
    }

    // 保存多本书籍
    public void saveBooks(List<Book> books) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return;
        }
        synchronized (this) {
            try {
                // Wraps the whole batch in one transaction so the rows are committed together.
                db.beginTransaction();
                for (Book book : books) {
                    JSONObject oo = JsonUtils.newJsonObject();
                    JsonUtils.putValue(oo, COLUMN_REC_ID, book.recId);
                    JsonUtils.putValue(oo, COLUMN_GROUP_ID, book.recGroupId);
                    JsonUtils.putValue(oo, COLUMN_ITEM_ID, book.recItemId);

                    // Same insert-or-replace as saveBook, repeated for each book; two books with
                    // the same id leave only the later one.
                    db.execSQL(String.format("insert or replace into %s(%s) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)", TABLE_NAME, "_id,cover,title,author,counts,last_id,last_order,last_pos,last_time,online,has_update,to_delete,_from,_extra"), new Object[]{
                            book.id,
                            book.cover,
                            book.title,
                            book.author,
                            book.counts,
                            book.lastId,
                            book.lastOrder,
                            book.lastPos,
                            book.lastDate,
                            book.online,
                            book.update,
                            book.delete,
                            book.from,
                            oo.toString()
                    });
                }
                // Reached only when every row was written; if any insert throws, this is skipped
                // and endTransaction rolls back the whole batch.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Always ends the transaction begun above, also after a failure, which rolls
                    // back the batch instead of committing it.
                    if (db != null)
                        db.endTransaction();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取所有书籍，剔除被标记删除的
     */
    public List<Book> getVisibleBooks() {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return new ArrayList<Book>();
        }
        synchronized (this) {
            List<Book> books = new ArrayList<Book>();
            Cursor cursor = null;
            try {
                // Keeps only rows whose to_delete is 0 and orders them by last_time with the most
                // recent first.
                cursor = db.rawQuery(String.format("select * from %s where %s = 0 order by %s desc", TABLE_NAME, COLUMN_TO_DELETE, COLUMN_LAST_TIME), null);
                while (cursor != null && cursor.moveToNext()) {
                    Book book = new Book();
                    book.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                    book.cover = cursor.getString(cursor.getColumnIndex(COLUMN_COVER));
                    book.title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
                    book.author = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR));
                    book.counts = cursor.getInt(cursor.getColumnIndex(COLUMN_COUNTS));
                    book.lastId = cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_ID));
                    book.lastOrder = cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_ORDER));
                    book.lastPos = cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_POS));
                    // last_time is read into lastDate, the same field saveBook writes into that
                    // column.
                    book.lastDate = cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_TIME));
                    book.online = cursor.getInt(cursor.getColumnIndex(COLUMN_ONLINE));
                    book.update = cursor.getInt(cursor.getColumnIndex(COLUMN_HAS_UPDATE));
                    book.delete = cursor.getInt(cursor.getColumnIndex(COLUMN_TO_DELETE));
                    // A NULL _from reads as 0 here, so it is replaced by 3 along with a stored 0.
                    book.from = cursor.getInt(cursor.getColumnIndex(COLUMN_FROM));
                    // 来源为 0 时按 3 处理
                    if (book.from == 0) {
                        book.from = 3;
                    }
                    // An empty or NULL _extra leaves the three recommendation ids at whatever Book
                    // sets by default.
                    String _extra = cursor.getString(cursor.getColumnIndex(COLUMN_EXTRA));
                    if (!TextUtils.isEmpty(_extra)) {
                        JSONObject oo = JsonUtils.parseObject(_extra);
                        book.recId = JsonUtils.optString(oo, COLUMN_REC_ID);
                        book.recGroupId = JsonUtils.optString(oo, COLUMN_GROUP_ID);
                        book.recItemId = JsonUtils.optString(oo, COLUMN_ITEM_ID);
                    }
                    books.add(book);
                }
                return books;
            } catch (Exception e1) {
                // On any failure the books read before it are returned, so the list can be partial
                // rather than empty.
                e1.fillInStackTrace().printStackTrace();
                return books;
            } finally {
                try {
                    // The cursor is closed on both the normal and the failing path, and an error
                    // while closing is only printed.
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    // 获取所有书籍
    public List<Book> getAllBooks() {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return new ArrayList<Book>();
        }
        synchronized (this) {
            List<Book> books = new ArrayList<Book>();
            Cursor cursor = null;
            try {
                // Unlike getVisibleBooks, this includes rows flagged with to_delete = 1, still
                // newest last_time first.
                cursor = db.rawQuery(String.format("select * from %s order by %s desc", TABLE_NAME, COLUMN_LAST_TIME), null);
                while (cursor != null && cursor.moveToNext()) {
                    Book book = new Book();
                    book.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                    book.cover = cursor.getString(cursor.getColumnIndex(COLUMN_COVER));
                    book.title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
                    book.author = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR));
                    book.counts = cursor.getInt(cursor.getColumnIndex(COLUMN_COUNTS));
                    book.lastId = cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_ID));
                    book.lastOrder = cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_ORDER));
                    book.lastPos = cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_POS));
                    book.lastDate = cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_TIME));
                    book.online = cursor.getInt(cursor.getColumnIndex(COLUMN_ONLINE));
                    book.update = cursor.getInt(cursor.getColumnIndex(COLUMN_HAS_UPDATE));
                    book.delete = cursor.getInt(cursor.getColumnIndex(COLUMN_TO_DELETE));
                    book.from = cursor.getInt(cursor.getColumnIndex(COLUMN_FROM));
                    if (book.from == 0) {
                        book.from = 3;
                    }
                    String _extra = cursor.getString(cursor.getColumnIndex(COLUMN_EXTRA));
                    if (!TextUtils.isEmpty(_extra)) {
                        JSONObject oo = JsonUtils.parseObject(_extra);
                        book.recId = JsonUtils.optString(oo, COLUMN_REC_ID);
                        book.recGroupId = JsonUtils.optString(oo, COLUMN_GROUP_ID);
                        book.recItemId = JsonUtils.optString(oo, COLUMN_ITEM_ID);
                    }
                    books.add(book);
                }
                return books;
            } catch (Exception e1) {
                e1.fillInStackTrace().printStackTrace();
                return books;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    // 删除标记删除的书籍
    public void deleteMarkedBooks() {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return;
        }
        synchronized (this) {
            try {
                // Physically removes only rows whose flag is exactly 1.
                db.execSQL(String.format("delete from %s where %s = 1", TABLE_NAME, COLUMN_TO_DELETE));
            } catch (Exception e1) {
                e1.fillInStackTrace().printStackTrace();
            }
        }
    }

    // 清空书籍
    public void clearBooks() {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return;
        }
        synchronized (this) {
            try {
                // Removes every row, flagged or not; the table itself stays.
                db.execSQL(String.format("delete from %s", TABLE_NAME));
            } catch (Exception e) {
                e.fillInStackTrace().printStackTrace();
            }
        }
    }

    // 查找书籍
    public Book getBook(int id) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }
        // The int id is concatenated directly into the SQL text, so the query matches the _id
        // primary key and yields at most one row.
        String sql = "select * from " + TABLE_NAME + " where " + COLUMN_ID + " = " + id;
        synchronized (this) {
            Book book = null;
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                // Only the first row is read; with no match the method returns null.
                if (cursor != null && cursor.moveToNext()) {
                    book = new Book();
                    book.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                    book.cover = cursor.getString(cursor.getColumnIndex(COLUMN_COVER));
                    book.title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
                    book.author = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR));
                    book.counts = cursor.getInt(cursor.getColumnIndex(COLUMN_COUNTS));
                    book.lastId = cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_ID));
                    book.lastOrder = cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_ORDER));
                    book.lastPos = cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_POS));
                    book.lastDate = cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_TIME));
                    book.online = cursor.getInt(cursor.getColumnIndex(COLUMN_ONLINE));
                    book.update = cursor.getInt(cursor.getColumnIndex(COLUMN_HAS_UPDATE));
                    book.delete = cursor.getInt(cursor.getColumnIndex(COLUMN_TO_DELETE));
                    book.from = cursor.getInt(cursor.getColumnIndex(COLUMN_FROM));
                    if (book.from == 0) {
                        book.from = 3;
                    }
                    String _extra = cursor.getString(cursor.getColumnIndex(COLUMN_EXTRA));
                    if (!TextUtils.isEmpty(_extra)) {
                        JSONObject oo = JsonUtils.parseObject(_extra);
                        book.recId = JsonUtils.optString(oo, COLUMN_REC_ID);
                        book.recGroupId = JsonUtils.optString(oo, COLUMN_GROUP_ID);
                        book.recItemId = JsonUtils.optString(oo, COLUMN_ITEM_ID);
                    }
                }
            } catch (Exception e) {
                // 读取失败时不返回残缺的书籍
                book = null;
                e.fillInStackTrace().printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            // Returns null when the database could not be opened, no row matched, or reading
            // failed.
            return book;
        }
    }

    // 是否上架
    public boolean isOnShelf(int id) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return false;
        }
        String sql = "select * from " + TABLE_NAME + " where " + COLUMN_ID + " = " + id;
        synchronized (this) {
            boolean on = false;
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.moveToNext()) {
                    // A book counts as on the shelf only when its row exists and its to_delete
                    // value is 0; for example, a row with to_delete = 1 gives false.
                    on = cursor.getInt(cursor.getColumnIndex(COLUMN_TO_DELETE)) == 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            // Stays false when the row is missing or the query threw.
            return on;
        }
    }

    /**
     * getWritableDatabase opens or creates the database and on that first open runs onCreate or
     * onUpgrade; an exception there becomes null, which every caller treats as an empty or false
     * result.
     */
    private SQLiteDatabase openDatabase() {
        try {
            return getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
