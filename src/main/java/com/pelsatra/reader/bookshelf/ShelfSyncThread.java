/*
 * Runs bookshelf synchronisation with the server on a dedicated HandlerThread, handling each task
 * as a queued message. startSync starts the thread and binds a SyncHandler to its looper. The post
 * methods queue upload, pull-update and recommend messages, which SyncHandler dispatches to
 * uploadShelf, pullShelfUpdate and loadRecommendBooks, and stopSync queues the quit message. A
 * pull either replaces the local shelf with the server copy or falls back to importing built-in
 * asset books, and most of its paths store a new SHELF_TIME, post an EventBus message and may
 * queue further uploads or recommendations. The shared SHELF_TIME setting is the timestamp that
 * both upload and pull send to the server.
 */
package com.pelsatra.reader.bookshelf;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import io.reactivex.schedulers.Schedulers;

import com.pelsatra.reader.bookshelf.store.ShelfBookManager;
import com.pelsatra.reader.catalog.AssetBookImporter;
import com.pelsatra.reader.database.DatabaseManager;
import com.pelsatra.reader.database.ShelfDatabase;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.common.rx.ApiObserver;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.util.AppPrefs;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.SettingsPrefs;
import com.pelsatra.reader.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * shelf synchronize thread
 */
public class ShelfSyncThread extends HandlerThread {
    private static final int MSG_PULL_LATER = 101;
    /**
     * Message codes that the post methods send and SyncHandler switches on.
     */
    private static final int MSG_SYNC_UPLOAD = 102;
    private static final int MSG_RECOMMEND = 103;
    private static final int MSG_PULL_UPDATE = 104;

    private final int invalidId = -1;
    /**
     * Works out to -2, so it cannot clash with the positive task codes.
     */
    private final int MSG_QUIT = invalidId - 1;

    /**
     * started stops the thread from being started twice and, together with handler, decides
     * whether post calls are dropped.
     */
    private boolean started = false;
    private Handler handler = null;

    public ShelfSyncThread() {
        // Passes the thread name and priority 1 to HandlerThread.
        super("t_shelf_sync_service", 1);
    }

    protected void postUpload() {
        // A post is dropped silently unless sync has started, a handler exists and the thread is
        // alive. Repeated posts queue repeated tasks.
        if (started && handler != null && isAlive())
            handler.sendEmptyMessage(MSG_SYNC_UPLOAD);
    }

    protected void postPullUpdate() {
        if (started && handler != null && isAlive())
            handler.sendEmptyMessage(MSG_PULL_UPDATE);
    }

    protected void postRecommend() {
        if (started && handler != null && isAlive())
            handler.sendEmptyMessage(MSG_RECOMMEND);
    }

    public void startSync() {
        if (!started) {
            started = true;
            start();

            // getLooper blocks until the new thread has prepared its looper, so the handler exists
            // before startSync returns. It returns null only if the thread is not alive.
            Looper looper = getLooper();
            if (looper != null)
                handler = new SyncHandler(looper, this);
        }
    }

    public void stopSync() {
        if (handler != null) {
            // The quit message waits in the queue behind pending tasks. Clearing handler and
            // started straight away makes every later post call a no-op.
            handler.sendEmptyMessage(MSG_QUIT);
        }
        handler = null;
        started = false;
    }

    private void uploadShelf() {
        List<Book> books = ShelfBookManager.getShelfBooks();
        // An empty shelf sends no request.
        if (books.isEmpty())
            return;

        JSONArray bookArray = JsonUtils.newJsonArray();
        // Each book is sent with its reading position and delete flag, and lastDate is used as
        // both the add time and the read time.
        for (Book book : books) {
            JSONObject bookObject = JsonUtils.newJsonObject();
            JsonUtils.putValue(bookObject, "wid", book.id);
            JsonUtils.putValue(bookObject, "sort", book.lastOrder);
            JsonUtils.putValue(bookObject, "lastchapter", book.lastId);
            JsonUtils.putValue(bookObject, "lastchapterpos", book.lastPos);
            JsonUtils.putValue(bookObject, "addtime", book.lastDate);
            JsonUtils.putValue(bookObject, "readtime", book.lastDate);
            JsonUtils.putValue(bookObject, "deleteflag", book.delete);
            JsonUtils.appendValue(bookArray, bookObject);
        }

        // The stored SHELF_TIME is sent together with the list.
        int shelfTime = SettingsPrefs.getInstance().getInt("SHELF_TIME");

        JSONObject json = JsonUtils.newJsonObject();
        JsonUtils.putValue(json, "bookshelf", bookArray);
        JsonUtils.putValue(json, "timestamp", shelfTime);

        Map<String, String> params = ApiClient.buildRequestParams(
                "/index/shelf/synchronize", ApiClient.base64Json(json));
        ApiClient.getAppApi().submit("/index/shelf/synchronize", params)
                .subscribe(new ApiObserver() {
                    @Override
                    public void onNext(Object value) {
                        handleResult((String) value);
                    }

                    public void handleResult(String result) {
                        JSONObject resultObject = JsonUtils.parseObject(result);
                        String sn = JsonUtils.optString(resultObject,
                                "ServerNo");
                        if ("SN000".equals(sn)) {
                            JSONObject objectData = JsonUtils.optJSONObject(resultObject,
                                    "ResultData");
                            int status = JsonUtils.optInt(objectData, "status");
                            // Only a confirmed status 1 purges books marked for deletion from the
                            // local shelf database. Any other reply leaves them for the next
                            // upload.
                            if (status == 1)
                                DatabaseManager.getShelfDatabase().deleteMarkedBooks();
                        }
                    }
                });
    }

    private void pullShelfUpdate() {
        JSONObject json = JsonUtils.newJsonObject();
        // Asks for shelf changes relative to the stored SHELF_TIME.
        JsonUtils.putValue(json, "timestamp",
                SettingsPrefs.getInstance().getInt("SHELF_TIME"));
        Map<String, String> params = ApiClient.buildRequestParams(
                "/index/shelf/shelfupdate", ApiClient.base64Json(json));
        ApiClient.getAppApi().request("/index/shelf/shelfupdate", params)
                .subscribeOn(Schedulers.io())
                .subscribe(new ApiObserver() {
                    @Override
                    public void onNext(Object value) {
                        handleResult((String) value);
                    }

                    public void handleResult(String result) {
                        JSONObject resultObject = JsonUtils.parseObject(result);
                        String sn = JsonUtils.optString(resultObject,
                                "ServerNo");
                        if ("SN000".equals(sn)) {
                            JSONObject objectData = JsonUtils.optJSONObject(resultObject,
                                    "ResultData");
                            int status = JsonUtils.optInt(objectData, "status");
                            if (status == 1) {
                                List<Book> booksInMemory = ShelfBookManager.getCachedBooks();
                                JSONArray array = JsonUtils.optJSONArray(objectData, "bookshelf");
                                int time = JsonUtils.optInt(objectData, "timestamp");
                                List<Book> bookList = new ArrayList<>();

                                Book book;
                                for (int index = 0; array != null && index < array.length(); index++) {
                                    JSONObject object = JsonUtils.optArrayObject(array, index);
                                    book = new Book();
                                    book.id = JsonUtils.optInt(object, "wid");
                                    book.cover = JsonUtils.optString(object, "h_url");
                                    book.title = JsonUtils.optString(object, "title");
                                    book.author = JsonUtils.optString(object, "author");
                                    book.counts = JsonUtils.optInt(object, "chapterCounts");
                                    book.lastId = JsonUtils.optInt(object, "lastchapter");
                                    book.lastOrder = JsonUtils.optInt(object, "sort");
                                    book.lastPos = JsonUtils.optInt(object, "lastchapterpos");
                                    book.lastDate = JsonUtils.optInt(object, "readtime");

                                    book.from = 3;

                                    // Books are matched against the in-memory cache with
                                    // Book.equals. A match sets update to 1 if it was already 1 or
                                    // if the chapter count or word count differ; cached counts 120
                                    // against server 121 gives 1.
                                    if (booksInMemory.contains(book)) {
                                        Book same = booksInMemory.get(booksInMemory.indexOf(book));
                                        if (same != null)
                                            book.update = same.update == 1 ||
                                                    book.counts != same.counts ||
                                                    book.wordCount != same.wordCount ? 1 : 0;
                                    }

                                    bookList.add(book);
                                }

                                // A non-empty server shelf replaces the local one outright through
                                // clearBooks then saveBooks, so entries that exist only locally
                                // are dropped.
                                if (!bookList.isEmpty()) {
                                    ShelfDatabase shelfDatabase = DatabaseManager.getShelfDatabase();
                                    shelfDatabase.clearBooks();
                                    shelfDatabase.saveBooks(bookList);

                                    boolean needUpdateShelf = false;
                                    // Built-in asset books are imported at most once, because the
                                    // flag is cleared after the attempt. The importer's result
                                    // decides whether the merged shelf is uploaded and
                                    // recommendations fetched.
                                    if (AppPrefs.getInstance().isNeedImportBuiltinBooks()) {
                                        needUpdateShelf = AssetBookImporter.importAssetBooks(
                                                GlobalApp.getAppContext(), true);
                                        AppPrefs.getInstance().setNeedImportBuiltinBooks(false);
                                    }

                                    // The server's timestamp, not the device clock, becomes the
                                    // new SHELF_TIME.
                                    SettingsPrefs.getInstance().putInt3(
                                            "SHELF_TIME", time);

                                    // Posts a Message with a fixed what code on EventBus once the
                                    // shelf has changed. Every shelf-changing path in this class
                                    // posts the same code.
                                    Message message = Message.obtain();
                                    message.what = 2147483643;
                                    EventBus.getDefault().post(message);

                                    if (needUpdateShelf) {
                                        postUpload();
                                        postRecommend();
                                    }
                                    // Returning skips the fallback below.
                                    return;
                                }
                            } else if (status == 2) {
                                // Status 2 keeps the local shelf and stamps SHELF_TIME with the
                                // device clock in seconds. It always queues an upload, and queues
                                // recommendations only when built-in books were pending.
                                boolean needImportBuiltinBooks
                                        = AppPrefs.getInstance().isNeedImportBuiltinBooks();
                                if (needImportBuiltinBooks) {
                                    AssetBookImporter.importAssetBooks(GlobalApp.getAppContext(),
                                            true);
                                    AppPrefs.getInstance().setNeedImportBuiltinBooks(false);
                                }

                                SettingsPrefs.getInstance().putInt3(
                                        "SHELF_TIME", DateUtil.currentTimeSeconds());

                                Message message = Message.obtain();
                                message.what = 2147483643;
                                EventBus.getDefault().post(message);

                                postUpload();
                                if (needImportBuiltinBooks)
                                    postRecommend();
                                return;
                            }

                            // Reached for any status other than 1 or 2, and for status 1 with an
                            // empty list: the local shelf is cleared through ShelfBookManager.
                            ShelfBookManager.clearAll();

                            // Only while built-in books are still pending are they imported, the
                            // time stamped and the event posted. Otherwise the cleared shelf gets
                            // no timestamp and no event.
                            if (AppPrefs.getInstance().isNeedImportBuiltinBooks()) {
                                boolean shouldSync = AssetBookImporter.importAssetBooks(
                                        GlobalApp.getAppContext(), true);
                                AppPrefs.getInstance().setNeedImportBuiltinBooks(false);

                                SettingsPrefs.getInstance().putInt3(
                                        "SHELF_TIME", DateUtil.currentTimeSeconds());

                                Message message = Message.obtain();
                                message.what = 2147483643;
                                EventBus.getDefault().post(message);

                                // Uploads only when the importer reports that a sync is needed,
                                // but always requests recommendations.
                                if (shouldSync) postUpload();
                                postRecommend();
                            }
                        }
                    }
                });
    }

    private void loadRecommendBooks() {
        // No request is made unless the user id is positive.
        if (GlobalApp.getUserInfo().uid <= 0)
            return;

        Map<String, String> params = ApiClient.buildRequestParams(
                "/index/recommend_v0200/shelf_first", "");
        ApiClient.getAppApi().request("/index/recommend_v0200/shelf_first", params)
                .subscribeOn(Schedulers.io())
                .subscribe(new ApiObserver() {
                    @Override
                    public void onNext(Object value) {
                        handleResult((String) value);
                    }

                    public void handleResult(String result) {
                        JSONObject resultObject = JsonUtils.parseObject(result);
                        String sn = JsonUtils.optString(resultObject,
                                "ServerNo");
                        if ("SN000".equals(sn)) {
                            JSONObject objectData = JsonUtils.optJSONObject(resultObject,
                                    "ResultData");
                            JSONArray array = JsonUtils.optJSONArray(objectData, "booklist");
                            List<Book> bookList = new ArrayList<>();

                            Book book;
                            int time = DateUtil.currentTimeSeconds();
                            for (int index = 0; array != null && index < array.length(); index++) {
                                JSONObject object = JsonUtils.optArrayObject(array, index);
                                // Only entries with advertise_type 1 become shelf books.
                                if (JsonUtils.optInt(object, "advertise_type") == 1) {
                                    book = new Book();
                                    book.id = JsonUtils.optInt(object, "wid");
                                    book.title = JsonUtils.optString(object, "title");
                                    book.cover = JsonUtils.optString(object, "h_url");
                                    book.author = JsonUtils.optString(object, "author");
                                    book.desc = JsonUtils.optString(object, "description");
                                    book.sort = JsonUtils.optString(object, "sort");
                                    book.isfinish = JsonUtils.optInt(object, "is_finish");
                                    // Times count down by array index, so lastDate keeps the
                                    // server order. With a current time of 1000, indices 0, 1 and
                                    // 3 get 1000, 999 and 997, and skipped entries leave gaps.
                                    book.lastDate = time - index;
                                    book.from = 4;
                                    bookList.add(book);
                                }
                            }

                            // A non-empty result is saved through ShelfBookManager, stamps
                            // SHELF_TIME, posts the shelf event and queues an upload of the shelf.
                            if (!bookList.isEmpty()) {
                                ShelfBookManager.saveBooks(bookList);
                                SettingsPrefs.getInstance().putInt3(
                                        "SHELF_TIME", DateUtil.currentTimeSeconds());

                                Message message = Message.obtain();
                                message.what = 2147483643;
                                EventBus.getDefault().post(message);

                                postUpload();
                            }
                        }
                    }
                });
    }

    /**
     * Bound to the sync thread's looper, so every task runs one at a time on that thread in queue
     * order. As an inner class it reads the outer handler field and calls the outer task methods.
     */
    private final class SyncHandler extends Handler {
        public SyncHandler(Looper looper, ShelfSyncThread sync) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SYNC_UPLOAD:
                    uploadShelf();
                    break;
                case MSG_PULL_UPDATE:
                    pullShelfUpdate();
                    break;
                case MSG_RECOMMEND:
                    loadRecommendBooks();
                    break;
                // Clears pending messages if the handler is still set, then stops the looper. On
                // API 18 and later quitSafely lets messages that are already due run first; quit
                // drops them.
                case MSG_QUIT:
                    try {
                        if (handler != null)
                            handler.removeCallbacksAndMessages(null);
                        handler = null;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                            quitSafely();
                        else
                            quit();
                    } catch (Exception e) {
                        // An exception while quitting is printed and swallowed, so the handler
                        // keeps running.
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
