/*
 * Keeps an ORMLite-backed SQLite store of reading records, log items and launch dialogs behind one
 * process-wide helper. onCreate creates the tables and onUpgrade patches them step by step. Each
 * DAO is built on first use under a shared lock and kept in a volatile field. The public save and
 * query methods fetch their DAO and return quietly on null input or a missing DAO. They print SQL
 * errors rather than rethrow them, so on failure callers see null or no change.
 */
package com.pelsatra.reader.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.entity.LaunchDialog;
import com.pelsatra.reader.log.LogItem;

import java.sql.SQLException;
import java.util.List;

public class CacheDatabase extends OrmLiteSqliteOpenHelper {

    /**
     * Filled lazily by getCacheSortDao; it stays null if building the DAO failed, and the next
     * call tries again.
     */
    private volatile Dao<LogItem, Integer> cacheSortDao;
    private volatile Dao<LaunchDialog, Integer> bookshelfDao;

    private static final String DATABASE_NAME = "mfzs10.db";
    private static final int DATABASE_VERSION = 5;


    /**
     * Creation is double-checked on the class monitor, so concurrent first calls build a single
     * helper from the application context.
     */
    public static CacheDatabase getInstance() {
        if (instance == null) {
            synchronized (CacheDatabase.class) {
                if (instance == null)
                    instance = new CacheDatabase(GlobalApp.getAppContext());
            }
        }
        return instance;
    }

    private static CacheDatabase instance;

    private CacheDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Each table has its own try block, so a failure creating one still lets the other two be
     * created.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, BookReadRecord.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            TableUtils.createTableIfNotExists(connectionSource, LogItem.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            TableUtils.createTableIfNotExists(connectionSource, LaunchDialog.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }



    /**
     * Each ALTER is caught on its own, so a column that already exists does not stop later steps.
     * For example, a version 2 database skips last_sync_time. It adds parent_sortid with default
     * -1 and the LogItem table, then falls into case 3/4 to create the LaunchDialog table before
     * the break. A version 1 database runs all four steps.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVer, int newVer) {
        // each case falls through so that all later upgrade steps run as well
        switch (oldVer) {
            case 1:
                try {
                    database.execSQL("ALTER TABLE t_cache_book ADD last_sync_time INTEGER");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case 2:
                try {
                    database.execSQL("ALTER TABLE t_cache_book ADD parent_sortid INTEGER DEFAULT -1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    TableUtils.createTableIfNotExists(connectionSource, LogItem.class);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            case 3:
            case 4:
                try {
                    TableUtils.createTableIfNotExists(connectionSource, LaunchDialog.class);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    /**
     * The lazy DAO getters, saveCacheBook, both saveCacheSorts overloads and getCacheSorts all use
     * this monitor, so their database calls never overlap with one another.
     */
    private final Object lock = new Object();

    /**
     * Inserts the record or overwrites the row with the same id; does nothing for null input or
     * when the DAO could not be built.
     */
    public void saveCacheBook(BookReadRecord record) {
        Dao<BookReadRecord, String> dao = getCacheBookDao();

        if (record == null || dao == null)
            return;

        synchronized (this.lock) {
            try {
                dao.createOrUpdate(record);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    private volatile Dao<BookReadRecord, String> cacheBookDao;


    /**
     * Returns null when getDao throws, which is why callers check the result. The outer null check
     * skips locking once the DAO exists.
     */
    private Dao<BookReadRecord, String> getCacheBookDao() {
        if (cacheBookDao == null) {

            try {
                synchronized (lock) {
                    if (cacheBookDao == null) {
                        cacheBookDao = getDao(BookReadRecord.class);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();

            }
        }
        return cacheBookDao;

    }

    /**
     * Looks the record up by its string id; an empty or null id, a missing DAO, a missing row or a
     * query error all yield null.
     */
    public BookReadRecord getCacheBook(String bookId) {
        Dao<BookReadRecord, String> dao = getCacheBookDao();
        if (dao == null || TextUtils.isEmpty(bookId))
            return null;
        try {
            return dao.queryForId(bookId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;

    }


    /**
     * Same insert-or-overwrite as saveCacheBook, but locking on the helper object itself.
     */
    public void updateCacheBook(BookReadRecord bookReadRecord) {
        if (bookReadRecord == null) {
            return;
        }
        Dao<BookReadRecord, String> dao = getCacheBookDao();
        synchronized (this) {
            try {
                dao.createOrUpdate(bookReadRecord);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Writes one log item, replacing any row with the same integer id.
     */
    public void saveCacheSorts(LogItem sortId) {
        if (sortId == null) {
            return;
        }
        Dao<LogItem, Integer> dao = getCacheSortDao();
        synchronized (lock) {
            try {
                dao.createOrUpdate(sortId);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }


    private Dao<LogItem, Integer> getCacheSortDao() {
        if (cacheSortDao == null) {
            try {
                synchronized (this.lock) {
                    if (cacheSortDao == null) {
                        this.cacheSortDao = getDao(LogItem.class);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();

            }
        }
        return cacheSortDao;
    }

    /**
     * Public, so other code can query the LaunchDialog table directly; it is created and cached
     * the same way as the private getters.
     */
    public Dao<LaunchDialog, Integer> getBookshelfDao() {
        if (bookshelfDao == null) {
            try {
                synchronized (this.lock) {
                    if (bookshelfDao == null) {
                        this.bookshelfDao = getDao(LaunchDialog.class);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();

            }
        }
        return bookshelfDao;
    }



    /**
     * Inserts or overwrites one LaunchDialog row while holding the helper's own monitor.
     */
    public void saveBookshelf(LaunchDialog bookshelfItem) {
        if (bookshelfItem == null) {
            return;
        }
        Dao<LaunchDialog, Integer> dao = getBookshelfDao();
        synchronized (this) {
            try {
                dao.createOrUpdate(bookshelfItem);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null if the DAO is missing, no row has that id, or the query fails.
     */
    public LaunchDialog getBookshelf(int id) {
        Dao<LaunchDialog, Integer> dao = getBookshelfDao();
        if (dao != null) {
            try {
                return dao.queryForId(id);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * This overload removes the given items from the LogItem table with a single DAO delete call;
     * a null or empty list does nothing.
     */
    public void saveCacheSorts(List<LogItem> sortId) {
        if (sortId != null && !sortId.isEmpty()) {

            Dao<LogItem, Integer> dao = getInstance().getCacheSortDao();
            if (dao == null) {
                return;
            }

            try {
                synchronized (this.lock) {
                    dao.delete(sortId);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads log items in ascending id order. A positive start caps the count: start 20 returns at
     * most the 20 lowest ids, while 0 or a negative value returns every row. Null comes back if
     * the DAO is missing or the query fails.
     */
    public List<LogItem> getCacheSorts(long start) {

        Dao<LogItem, Integer> dao = getInstance().getCacheSortDao();
        if (dao == null) {
            return null;
        }

        List<LogItem> sorts = null;
        synchronized (this.lock) {
            try {
                if (start > 0) {
                    QueryBuilder<LogItem, Integer> queryBuilder = dao.queryBuilder().orderBy("id", true);
                    queryBuilder.limit(start);

                    sorts = queryBuilder.query();
                } else {
                    sorts = dao.queryBuilder().orderBy("id", true).query();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return sorts;
    }
}
