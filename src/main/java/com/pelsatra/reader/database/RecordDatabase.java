/*
 * Stores a recent-reading list of books in a SQLite table named record, one row per book id,
 * through a plain SQLiteOpenHelper singleton. Every operation goes through getDatabase, which
 * returns null instead of throwing when the database cannot be opened. Each then runs in a block
 * synchronized on the helper, so calls from different threads are serialized. Writes use insert or
 * replace keyed by _id, so saving a book again overwrites its whole row, except that saveBooks
 * keeps the stored last_pos. Reads map each column back onto a Book.
 */
package com.pelsatra.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelsatra.reader.entity.Book;

import java.util.ArrayList;
import java.util.List;

public class RecordDatabase extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "record";
    /**
     * The CREATE, insert and select statements are built from these names, and reads look columns
     * up by name, so they must stay in step with the table.
     */
    private static final String COLUMN_ID      = "_id";
    private static final String COLUMN_COVER   = "cover";
    private static final String COLUMN_TITLE   = "title";
    private static final String COLUMN_AUTHOR  = "author";
    private static final String COLUMN_COUNTS  = "counts";
    private static final String COLUMN_LAST_ID      = "last_id";
    private static final String COLUMN_LAST_ORDER   = "last_order";
    private static final String COLUMN_LAST_POS     = "last_pos";
    private static final String COLUMN_LAST_TIME    = "last_time";

    /**
     * Singleton guarded by double-checked locking on the class.
     */
    private static RecordDatabase instance;

    /**
     * The first call wraps the context in a DatabaseContext and opens the database at once via
     * getDatabase, so onCreate runs during this call rather than on the first query.
     */
    public static RecordDatabase getInstance(Context context){
        if( instance == null ){
            synchronized (RecordDatabase.class){
                if( instance == null ){
                    DatabaseContext dbContext = new DatabaseContext(context);
                    instance = new RecordDatabase(dbContext);
                    instance.getDatabase();
                }
            }
        }
        return instance;
    }

    /**
     * The database file name is RECORD.
     */
    private RecordDatabase(Context context){
        super(context, "RECORD", null, DATABASE_VERSION);
    }

    /**
     * IF NOT EXISTS makes a repeated run a no-op. Errors are printed, not rethrown, so a failure
     * leaves later queries to fail into their own catch blocks.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +" ("
                    + COLUMN_ID       + " integer PRIMARY KEY NOT NULL,"
                    + COLUMN_COVER    + " varchar,"
                    + COLUMN_TITLE    + " varchar,"
                    + COLUMN_AUTHOR   + " varchar,"
                    + COLUMN_COUNTS   + " integer,"
                    + COLUMN_LAST_ID    + " integer,"
                    + COLUMN_LAST_ORDER + " integer,"
                    + COLUMN_LAST_POS   + " integer,"
                    + COLUMN_LAST_TIME  + " integer" + ")";

            db.execSQL(sql);
        } catch (Exception e) {
            e.fillInStackTrace().printStackTrace();
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Writes all nine columns from the book, replacing any row with the same id including its
     * last_pos; errors are printed and swallowed.
     */
    public void saveBook(Book book){
        SQLiteDatabase db = getDatabase();
        if( db == null )
            return;

        synchronized (this){
            try {
                db.execSQL("insert or replace into " + TABLE_NAME + "("
                                + COLUMN_ID + ","
                                + COLUMN_COVER + ","
                                + COLUMN_TITLE + "," + COLUMN_AUTHOR + "," + COLUMN_COUNTS + ","
                                + COLUMN_LAST_ID + "," + COLUMN_LAST_ORDER + ","
                                + COLUMN_LAST_POS + "," + COLUMN_LAST_TIME + ")" + " values(?,?,?,?,?,?,?,?,?)",
                        new Object[]{book.id, book.cover, book.title, book.author, book.counts,
                                book.lastId, book.lastOrder, book.lastPos, book.lastDate});
            }catch (Exception e){
                e.fillInStackTrace().printStackTrace();
            }
        }
    }


    /**
     * Saves a batch in one transaction, and unlike saveBook it mutates the caller's objects. If
     * row 7 has last_pos 120 and the list holds book 7 with lastPos 0, the row keeps 120 and the
     * Book object now also says 120.
     */
    public void saveBooks(List<Book> books){
        Cursor cursor = null;

        SQLiteDatabase db = getDatabase();
        if( db == null )
            return;

        synchronized (this){
            try {
                // There is no catch here. An exception inside the loop skips
                // setTransactionSuccessful, so endTransaction in finally rolls back the whole
                // batch and the exception reaches the caller.
                db.beginTransaction();

                for (Book book : books) {
                    cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_ID + " = ?",
                            new String[]{String.valueOf(book.id)});

                    // keep the stored reading position of a book that is already recorded
                    if(cursor != null && cursor.moveToNext()){
                        book.lastPos = cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_POS));
                    }

                    // Closed before the insert, so only one cursor is open per iteration.
                    if(cursor != null){
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    db.execSQL("insert or replace into " + TABLE_NAME + "("
                                    + COLUMN_ID + ","
                                    + COLUMN_COVER + ","
                                    + COLUMN_TITLE + "," + COLUMN_AUTHOR + "," + COLUMN_COUNTS + ","
                                    + COLUMN_LAST_ID + "," + COLUMN_LAST_ORDER + ","
                                    + COLUMN_LAST_POS + "," + COLUMN_LAST_TIME + ")" + " values(?,?,?,?,?,?,?,?,?)",
                            new Object[]{book.id, book.cover, book.title, book.author, book.counts,
                                    book.lastId, book.lastOrder, book.lastPos, book.lastDate});
                }

                // Reached only when every book was written; it marks the batch to be committed by
                // endTransaction.
                db.setTransactionSuccessful();
            }
            finally {
                try {
                    if( db != null )
                        db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns at most 50 books, most recent last_time first. An unopened database gives an empty
     * list, and a read error returns the rows mapped before it.
     */
    public List<Book> getRecentBooks(){
        SQLiteDatabase db = getDatabase();
        if( db == null )
            return new ArrayList<Book>();

        synchronized (this){
            Cursor cursor = null;
            List<Book> books = new ArrayList<Book>();
            try {
                cursor = db.rawQuery("select * from " + TABLE_NAME + " order by " + COLUMN_LAST_TIME + " desc limit 50", null);
                while(cursor != null && cursor.moveToNext()){
                    Book book = new Book();
                    book.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                    book.cover = cursor.getString(cursor.getColumnIndex(COLUMN_COVER));
                    book.title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
                    book.author = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR));
                    book.counts = cursor.getInt(cursor.getColumnIndex(COLUMN_COUNTS));
                    book.lastId = cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_ID));
                    book.lastOrder = cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_ORDER));
                    book.lastPos = cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_POS));
                    // last_time is read as an int into lastDate, the same field saveBook writes to
                    // that column.
                    book.lastDate = cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_TIME));
                    books.add(book);
                }
            } catch (Exception e) {
                e.fillInStackTrace().printStackTrace();
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
            return books;
        }
    }

    /**
     * The int id is concatenated into the SQL. Null is returned when no row has that id, the
     * database is unavailable, or the query fails.
     */
    public Book getBook(int bookid){
        SQLiteDatabase db = getDatabase();
        if( db == null )
            return null;

        synchronized (this){
            Book book = null;
            Cursor cursor = null;
            String sql = "select * from " + TABLE_NAME + " where " + COLUMN_ID + " = " + bookid;

            try {
                cursor = db.rawQuery(sql, null);

                if(cursor != null && cursor.moveToNext()){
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
                }
            } catch (Exception e) {
                e.fillInStackTrace().printStackTrace();
            }finally {
                if( cursor != null )
                    cursor.close();
            }

            return book;
        }
    }

    /**
     * Deletes every row but keeps the table.
     */
    public void clearBooks(){
        SQLiteDatabase db = getDatabase();
        if( db == null )
            return;

        synchronized (this){
            try {
                db.execSQL("delete from " + TABLE_NAME);
            } catch (SQLException e) {
                e.fillInStackTrace().printStackTrace();
            }
        }
    }

    /**
     * True only if a row with this id exists; errors and an unavailable database both report
     * false.
     */
    public boolean hasBook(int bookid){
        SQLiteDatabase db = getDatabase();
        if( db == null )
            return false;

        boolean ret = false;

        synchronized (this){
            String sql = "select * from " + TABLE_NAME + " where " + COLUMN_ID + " = " + bookid;
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                if(cursor != null && cursor.moveToNext()){
                    ret = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if( cursor != null )
                    cursor.close();
            }
        }
        return ret;
    }

    /**
     * Every public method calls this. Catching here turns an open failure into null, which each
     * caller checks before touching the database.
     */
    private SQLiteDatabase getDatabase(){
        try {
            return getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
