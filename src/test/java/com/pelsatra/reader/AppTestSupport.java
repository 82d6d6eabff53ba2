package com.pelsatra.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.util.CachePaths;

import org.robolectric.RuntimeEnvironment;

import bookserver.BookServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/**
 * Test support: one book server stand-in per JVM on a free loopback port, with the app's base-URL
 * setting pointed at it, the permissions the splash asks for granted, and a wait that runs the main looper while background requests finish.
 */
public final class AppTestSupport {
    private static BookServer server;

    private AppTestSupport() {
    }

    public static synchronized BookServer startServer() throws Exception {
        if (server == null) {
            server = BookServer.start(0);
        }
        ApiClient.setBaseUrl(server.baseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // CrashHandler ends the process after a main-thread crash; here that thread is the test's, so the crash fails the test instead.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> {
            if (e instanceof Error) throw (Error) e;
            throw new RuntimeException(e);
        });
        return server;
    }

    /** Splash's part of the start: cache folders (device ids follow), then the guest login against the stand-in. */
    public static void login() throws Exception {
        CachePaths.initDirs();
        UserAccount.getInstance().login(true);
        assertTrue(waitFor(() -> !UserAccount.isGuest()));
    }

    /** Lets the main looper and the background requests run for a moment. */
    public static void settle() throws Exception {
        settle(400);
    }

    /** Runs the main looper for about this much real time. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** A tap, then the main looper runs (ButterKnife takes the next tap only after its post has run). */
    public static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drag by dy pixels from height fromY across the middle of the view. */
    public static void drag(View view, float fromY, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, fromY + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, fromY + dy, 0));
    }

    /** Prints a screen's class name and the texts of its visible text views. */
    public static String describe(Activity activity) {
        String line = activity.getClass().getSimpleName() + ":" + texts(activity);
        System.out.println(line);
        return line;
    }

    /** The texts of a screen's visible text views. */
    public static String texts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs Robolectric's native graphics). */
    public static void savePicture(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the main looper until the condition holds or 10 s pass; returns whether it held. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** A base URL on this machine where nothing listens, for runs with the server gone. */
    public static String deadServerUrl() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://" + s.getInetAddress().getHostAddress() + ":" + s.getLocalPort() + "/";
        }
    }
}
