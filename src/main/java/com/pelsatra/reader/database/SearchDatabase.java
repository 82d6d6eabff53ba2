/*
 * SQLite helper over one table keyed by the searched word: save inserts or replaces a row,
 * queryAll reads every row back, and clearAll empties the table. One shared instance built through
 * DatabaseContext serves the app, and each method is synchronized on it so reads and writes run
 * one at a time.
 */
package com.pelsatra.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelsatra.reader.entity.SearchWord;

import java.util.ArrayList;
import java.util.List;

/** Search history ("SEARCH", table search): one row per word, newest first. */
public class SearchDatabase extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "search";
    private static SearchDatabase instance;

    /**
     * Creates the shared helper on first use; the second null check inside the lock stops two
     * threads that both saw null from building two helpers.
     */
    public static SearchDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (SearchDatabase.class) {
                if (instance == null) {
                    instance = new SearchDatabase(new DatabaseContext(context));
                }
            }
        }
        return instance;
    }

    /**
     * Version 1 file named SEARCH; onUpgrade is empty, so raising the version would leave the old
     * table as it is.
     */
    private SearchDatabase(Context context) {
        super(context, "SEARCH", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets the statement run again harmlessly; word as primary key is what lets
        // save replace a row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (word varchar PRIMARY KEY NOT NULL, time integer, type integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Saves the word, replacing an earlier search of the same word. */
    public synchronized void save(SearchWord word) {
        if (word == null || word.word == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("word", word.word);
        values.put("time", word.time);
        values.put("type", word.type);
        // CONFLICT_REPLACE deletes the row with the same word and inserts the new one, so
        // searching "abc" again updates its time and type and moves it to the top of queryAll.
        getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized List<SearchWord> queryAll() {
        List<SearchWord> words = new ArrayList<>();
        // Rows come newest first by time; with no rows the returned list is empty, not null.
        Cursor cursor = getReadableDatabase().query(TABLE_NAME, new String[]{"word", "time", "type"},
                null, null, null, null, "time DESC");
        // Columns are read by position 0, 1, 2, matching the projection order; finally closes the
        // cursor even if reading throws.
        try {
            while (cursor.moveToNext()) {
                SearchWord word = new SearchWord();
                word.word = cursor.getString(0);
                word.time = cursor.getInt(1);
                word.type = cursor.getInt(2);
                words.add(word);
            }
        } finally {
            cursor.close();
        }
        return words;
    }

    public synchronized void clearAll() {
        getWritableDatabase().delete(TABLE_NAME, null, null);
    }
}
