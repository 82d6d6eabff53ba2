/*
 * Collects LogItems from callers, stores them in the cache database and uploads them in batches
 * through a Retrofit LogApi. Until init succeeds, which needs a valid device id and a non-guest
 * account, records are saved at once; afterwards they enter pendingItems, which a save thread
 * drains into the database before queuing a flush key in pendingFlushes. A post thread takes each
 * key and either uploads one full batch of stored items or, when the key carries the force suffix,
 * all stored items in batches. init can run directly or from EventBus messages, and it starts
 * nothing once started is set.
 */
package com.pelsatra.reader.log;

import io.reactivex.Observable;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.api.LogApi;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.common.rx.BaseObserver;
import com.pelsatra.reader.database.CacheDatabase;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.ListUtil;
import com.pelsatra.reader.util.NetWorkUtil;
import com.pelsatra.reader.util.UtdidManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * 1. 外部调用
 * 2. 收集
 * 3. 转存
 * 4. 上传
 */

public class StaticsLogService {

    /**
     * Capacity of pendingItems; pendingFlushes holds three times this, 30 keys. offer returns
     * false when a queue is full, and the element is then not queued.
     */
    public static final int MAX_QUEUE_SIZE = 10;
    /**
     * Uid text for a guest record; at upload such records get the current account uid, and
     * login-failed records are forced to it.
     */
    static final String GUEST_UID = "0";
    /**
     * Size of one upload; a normal flush sends nothing until at least this many items are stored.
     */
    private static int batchSize = 10;
    /**
     * Flush keys are "log:" plus the current milliseconds, with ":true" added when forced; the
     * post thread reads only that suffix.
     */
    private static final String LOG_TYPE = "b", LOG_PREFIX = "log:", FLUSH_SUFFIX = ":true";
    /**
     * Until started is true, queueItem writes items straight to the database on the caller's thread.
     */
    private boolean started = false, running = false;
    /**
     * Built lazily by getLogService on first upload.
     */
    private static LogApi logService;
    private static StaticsLogService instance;
    private static OkHttpClient httpClient;
    /**
     * Items waiting for saveTask; created in init, so it is null before start.
     */
    private BlockingQueue<LogItem> pendingItems;
    private BlockingQueue<String> pendingFlushes;
    /**
     * Marks the item from the latest recordImmediate call; saveTask compares by reference, so if
     * another immediate item replaces it before it is saved, the earlier one triggers only a
     * normal flush.
     */
    private LogItem lastItem;

    /**
     * Registering on EventBus lets onBus receive Messages; the long-write client is kept for
     * building the LogApi.
     */
    private StaticsLogService() {
        EventBus.getDefault().register(this);
        httpClient = GlobalApp.getLongWriteHttpClient();
    }

    /**
     * Creates the single instance lazily under the class lock.
     */
    public static StaticsLogService getInstance() {
        if (instance == null) {
            synchronized (StaticsLogService.class) {
                if (instance == null) {
                    instance = new StaticsLogService();
                }
            }
        }
        return instance;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBus(Message msg){
        // Both message codes lead to init, which ignores repeats once started.
        if (msg.what == 2147483624){
            init();
        }else if(msg.what == 2147483646){
            init();
        }
    }

    /**
     * Returns without starting while the device id is invalid or the account is a guest, so a
     * later message or call can retry.
     */
    public void init() {
        if (!UtdidManager.hasValidDeviceId()) {
            AppLog.logInfo("UUID", "StaticsLogService init failed because UtdidUtil not inited");
            return;
        }
        if (UserAccount.isGuest()){
            return;
        }
        AppLog.logInfo("UUID", "StaticsLogService init after UtdidUtil inited success");
        if (started) {
            return;
        }
        // running must be true before the tasks start, because both loops exit as soon as they see
        // it false.
        running = true;
        pendingItems = new ArrayBlockingQueue<>(MAX_QUEUE_SIZE);
        pendingFlushes = new ArrayBlockingQueue<>(3 * MAX_QUEUE_SIZE);
        // Each task gets its own low-priority single-thread executor, so saving and posting never
        // block each other.
        Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "static-log-service#save");
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        }).execute(saveTask);
        Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "static-log-service#post");
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        }).execute(postTask);
        // Set only after both threads are launched; from here queueItem uses the queue instead of
        // saving directly.
        started = true;
        AppLog.logInfo("UUID", "StaticsLogService sync success");
        // One second after start a normal flush is queued, so items saved before init are sent if
        // a full batch exists.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                requestPost();
            }
        }, 1000);
    }

    private void requestPost() {
        scheduleFlush(false);
    }

    /**
     * Returns silently before start because pendingFlushes is still null.
     */
    private void scheduleFlush(boolean force) {
        if (!started) {
            return;
        }
        String key = LOG_PREFIX + System.currentTimeMillis();
        if (force) {
            key += FLUSH_SUFFIX;
        }
        pendingFlushes.offer(key);
    }

    /**
     * A null item is ignored.
     */
    private void queueItem(LogItem item, boolean flushNow) {
        if (item == null) {
            return;
        }
        if (started) {
            if (flushNow) {
                lastItem = item;
            }
            pendingItems.offer(item);
        } else {
            saveItem(item);
        }
    }

    /**
     * 记录一次日志，不立即上传
     * @param item 日志信息
     */
    public static void record(LogItem item){
        getInstance().queueItem(item, false);
    }

    /**
     * 记录一次日志，并立即上传
     * @param item 日志信息
     */
    public static void recordImmediate(LogItem item){
        getInstance().queueItem(item, true);
    }

    /**
     * 立即上传之前已经记录的日志
     */
    public static void flushNow(){
        getInstance().scheduleFlush(true);
    }

    /**
     * Blocks on the next item, saves it, then queues a forced flush if it is the marked immediate
     * item and a normal one otherwise; an interrupt is only printed and the loop continues.
     */
    private final Runnable saveTask = new Runnable() {

        @Override
        public void run() {
            while (running) {
                LogItem item = null;
                try {
                    item = pendingItems.take();
                    saveItem(item);
                    if (lastItem == item) {
                        scheduleFlush(true);
                    } else {
                        requestPost();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (item != null) {
                        pendingItems.remove(item);
                    }
                }
            }
        }
    };
    /**
     * While the account is a guest or the device id is invalid, the loop sleeps one second,
     * reports a MobclickAgent event and checks again without taking any flush key.
     */
    private final Runnable postTask = new Runnable() {

        @Override
        public void run() {
            while (running) {
                if (UserAccount.isGuest() || !UtdidManager.hasValidDeviceId()){
                    // 条件未满足时稍后重试
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        MobclickAgent.onEvent(GlobalApp.getAppContext(), "evt_send_log_failed1");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                String flushKey = null;
                try {
                    flushKey = pendingFlushes.take();
                    AppLog.logInfo("UUID", "postLogItems log Thread:" + Thread.currentThread().getName());
                    // A key ending in the force suffix sends everything stored; any other key
                    // sends at most one full batch.
                    postPending(flushKey.endsWith(FLUSH_SUFFIX));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (flushKey != null) {
                        pendingFlushes.remove(flushKey);
                    }
                }
            }
        }
    };

    private LogApi getLogService() {
        if (logService == null) {
            synchronized (StaticsLogService.class) {
                if (logService == null) {
                    // Uses a resolved host, a scalars converter so the reply arrives as a String,
                    // the RxJava2 adapter and the long-write client.
                    logService = new Retrofit.Builder().baseUrl(ApiClient.resolveHost("http://stats.example")).addConverterFactory(ScalarsConverterFactory.create()).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).client(httpClient).build().create(LogApi.class);
                }
            }
        }
        return logService;
    }

    /**
     * With 7 items stored a normal flush sends nothing; with 10 it sends them with continuePending
     * true, which queues another normal flush after success so a backlog drains one batch at a
     * time.
     */
    private void postPending(boolean forceFlush) {
        if (forceFlush) {
            postAllStored();
        } else {
            List<LogItem> items = loadItems(batchSize);
            if (items != null && items.size() >= batchSize) {
                postLogs(items, true);
            }
        }
    }

    /**
     * Loads with a count of 0 and sends the result in batchSize partitions, each with
     * continuePending false so no further flush is chained.
     */
    private void postAllStored() {
        List<LogItem> items = loadItems(0);
        if (items == null || items.isEmpty()) {
            return;
        }
        List<List<LogItem>> partitions = ListUtil.partition(items, batchSize);
        items.clear();
        if (partitions == null || partitions.isEmpty()) {
            return;
        }
        // No scheduler is given, so the partitions are emitted one after another on the calling
        // post thread.
        Observable.fromIterable(partitions).subscribe(new BaseObserver<List<LogItem>>() {
            @Override
            public void onNext(List<LogItem> list) {
                postItems(list);
            }

            public void postItems(List<LogItem> items) {
                postLogs(items, false);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }
        });
    }

    private void postLogs(final List<LogItem> items, final boolean continuePending) {
        // Without a network the batch is left in the database for a later flush.
        if (!NetWorkUtil.isNetworkConnected(GlobalApp.getAppContext())) {
            return;
        }
        AppLog.logInfo("UUID", "postLogs log Thread:" + Thread.currentThread().getName());
        String uid = "" + UserAccount.getInstance().uid;
        for (LogItem item : items) {
            // A login-failed record is sent with uid "0"; a record saved with uid "0" while a
            // guest is sent with the current account's uid.
            if (item.isLoginFailed()) {
                item.setUid(GUEST_UID);
            } else if (item.getUid().equals(GUEST_UID)) {
                item.setUid(uid);
            }
            item.setDevId(UtdidManager.getNewDeviceId());
        }
        Map<String, String> params = new HashMap<>();
        // The whole batch goes as one JSON array in the "logs" form field.
        params.put("logs", new Gson().toJson(items));
        // Only on success is the batch handed to removeItems; on error the in-memory list is
        // cleared and no database call is made.
        getLogService().uploadLogs("", params).subscribe(new BaseObserver<String>() {
            @Override
            public void onNext(String s) {
                onPosted(s);
            }

            public void onPosted(String body) {
                removeItems(items);
                items.clear();
                if (continuePending) {
                    requestPost();
                }
                AppLog.logInfo("UUID", "postLogs log Thread:" + Thread.currentThread().getName());
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                items.clear();
            }
        });
    }

    private void saveItem(LogItem item) {
        CacheDatabase.getInstance().saveCacheSorts(item);
    }

    /**
     * Passes the requested count through to the cache database.
     */
    private List<LogItem> loadItems(long coutItem) {
        return CacheDatabase.getInstance().getCacheSorts(coutItem);
    }

    private void removeItems(List<LogItem> items) {
        CacheDatabase.getInstance().saveCacheSorts(items);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
