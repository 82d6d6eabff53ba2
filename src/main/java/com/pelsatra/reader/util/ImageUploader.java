/*
 * Sends an image file with OkHttp to the app's server. upload builds a PUT request for the object
 * key and enqueues it on the shared client. Both network callbacks end in finish, which hops to
 * the main thread and calls exactly one of onSuccess or onFailure. The instance is a lazily
 * created singleton holding a main-thread Handler.
 */
package com.pelsatra.reader.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.GlobalApp;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a local image to the app server's file store: an HTTP PUT of the file to
 * <base URL>/<objectKey>. The stored file's URL goes to the callback, on the main thread.
 */
public class ImageUploader {

    /**
     * Both methods are called on the main thread, through finish.
     */
    public interface Callback {
        void onSuccess(String url);

        void onFailure();
    }

    private static ImageUploader instance;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * synchronized, so concurrent first calls create a single instance.
     */
    public static synchronized ImageUploader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageUploader();
        }
        return instance;
    }

    public void upload(String localPath, String objectKey, final Callback callback) {
        // The key is appended directly, with no separator added between it and the base URL.
        final String url = ApiClient.getBaseUrl() + objectKey;
        Request request = new Request.Builder().url(url)
                .put(RequestBody.create(MediaType.parse("image/jpeg"), new File(localPath))).build();
        GlobalApp.getHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors and cancellation both report failure.
                finish(callback, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is not needed; closing frees the connection, and the status code stays
                // readable afterwards.
                response.close();
                // A status outside 2xx also counts as failure.
                finish(callback, response.isSuccessful() ? url : null);
            }
        });
    }

    private void finish(final Callback callback, final String url) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // A null url is the failure signal from both network callbacks.
                if (url != null) {
                    callback.onSuccess(url);
                } else {
                    callback.onFailure();
                }
            }
        });
    }
}
