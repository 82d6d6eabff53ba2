/*
 * Downloads a file over HTTP with the app's shared OkHttp client into a path derived from the URL,
 * or reports that path at once if a file is already there. The request runs asynchronously, and
 * every callback is posted to the main looper through mainHandler, so DownloadCallback methods run
 * on the UI thread in the order posted. When the transfer fails, the partial file is deleted so
 * that a later call does not take a leftover file as finished.
 */
package com.pelsatra.reader.util;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.version.NormalUpdateAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloader {

    /**
     * Holds only the most recent request. Starting another download replaces it, so cancel()
     * affects only the latest call.
     */
    private Call call;
    private Handler mainHandler = new Handler(Looper.getMainLooper());


    public void download(final String url, final DownloadCallback callback) {
        final File file = NormalUpdateAlertDialog.getApkFile(url);
        // An existing file counts as complete and no request is made. onLength and onProgress are
        // not called on this path.
        if (file.exists()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onSuccess(file);
                    }
                }
            });
            return;
        }
        Request request = new Request.Builder().url(url).build();
        final Callback okCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailure2();
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    // Posted before the status check, so onLength can arrive even for a failing
                    // response that ends in onFailure2. OkHttp reports -1 when the length is
                    // unknown.
                    final long contentLength = response.body().contentLength();

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onLength(contentLength);
                            }
                        }
                    });

                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response.code());
                    }
                    is = response.body().byteStream();
                    fos = new FileOutputStream(file);
                    int total = 0;
                    // Reads up to 2048 bytes per step and posts the running total after each
                    // write. For example, a 5000-byte body read in full chunks reports 2048, then
                    // 4096, then 5000.
                    while ((len = is.read(buf)) != -1) {
                        total += len;
                        fos.write(buf, 0, len);

                        notifyProgress(callback, total);

                    }
                    fos.flush();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onSuccess(file);
                            }
                        }
                    });

                } catch (Exception e) {
                    // Any failure in this block, from a non-2xx status to a read error after
                    // cancel, deletes whatever was written and then posts onFailure2.
                    file.delete();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFailure2();
                            }
                        }
                    });
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                }
            }
        };

        call = GlobalApp.getHttpClient().newCall(request);
        call.enqueue(okCallback);

    }

    public void cancel() {
        // Cancels only a call that was enqueued and is not already cancelled. OkHttp then fails
        // it, which reaches onFailure or the catch around the read loop, and so ends in onFailure2
        // either way.
        if (call != null && call.isExecuted()) {
            if (!call.isCanceled()) {
                call.cancel();
                AppLog.logInfo("取消下载请求！");
            }
        }
    }

    private void notifyProgress(final DownloadCallback callback, final long progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }
        });
    }

    public interface DownloadCallback {

        void onSuccess(@NonNull File file);

        void onLength(long length);

        void onProgress(long progress);

        void onFailure2();
    }

}
