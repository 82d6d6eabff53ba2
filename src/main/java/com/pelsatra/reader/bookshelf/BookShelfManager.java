/*
 * Keeps a single background sync thread for the shelf and turns every shelf event into one of two
 * jobs on it: an upload of the local shelf or a pull of the server's. All entry points are static
 * and pass through the same null check. Reload, account change and login all pull, while save and
 * change notices all upload.
 */
package com.pelsatra.reader.bookshelf;

/**
 * Owns the one ShelfSyncThread: init starts it, and shelf events become its upload or pull work.
 * Calls made before init are dropped, as the thread drops posts made before startSync.
 */
public class BookShelfManager {
    private static ShelfSyncThread syncThread;

    /**
     * Synchronized together with the null check, so concurrent calls start only one thread and
     * later calls do nothing.
     */
    public static synchronized void init() {
        if (syncThread == null) {
            syncThread = new ShelfSyncThread();
            syncThread.startSync();
        }
    }

    /** Pulls the server shelf and reconciles the local one (after login). */
    public static void syncBookShelf() {
        if (syncThread != null)
            syncThread.postPullUpdate();
    }

    /** Back in front after a long absence: the server shelf may have changed meanwhile. */
    public static void reloadIfStale() {
        syncBookShelf();
    }

    /** The account changed: pull the shelf again. */
    public static void syncAll() {
        syncBookShelf();
    }

    /** Sends the whole local shelf to the server. */
    public static void saveAll() {
        onShelfChanged();
    }

    /** The local shelf changed (add, delete, top, reading progress): upload it. */
    public static void onShelfChanged() {
        if (syncThread != null)
            syncThread.postUpload();
    }

    public static void notifyShelfChanged() {
        onShelfChanged();
    }
}
