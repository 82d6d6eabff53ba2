/*
 * Tests device ids, guest login and profile refresh, log upload, push registration and opened
 * notifications, crash logs, and the weekly reading time, all run against the book server from
 * AppTestSupport. The server is shared by the JVM: setUp only points the app at it, and tearDown
 * passes it to MainScreenTest.resetServer after every test. The tests drive the main looper
 * through AppTestSupport.waitFor and settle, because the app's requests finish on background
 * threads.
 */
package com.pelsatra.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.bookdetail.BookDetailActivity;
import com.pelsatra.reader.database.CacheDatabase;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.finder.FinderDetailActivity;
import com.pelsatra.reader.log.LogItem;
import com.pelsatra.reader.log.StaticsLogService;
import com.pelsatra.reader.rank.SortListActivity;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.SettingsPrefs;
import com.pelsatra.reader.util.StorageDirs;
import com.pelsatra.reader.util.UtdidManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import bookserver.BookServer;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

    private Application app;
    private BookServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // The server lives for the whole JVM, so whatever this test changed in it is handed back
        // through MainScreenTest.resetServer before the next test.
        MainScreenTest.resetServer(server);
    }

    /**
     * Device ids stay placeholders until the cache folders are made (CachePaths.initDirs posts 2147483623), and login
     * waits for them; then the guest login fills the user from the stand-in, and a refresh brings a changed profile to the
     * side menu. A reinstall that keeps the app's files folder (.app_cfg) keeps the ids, so the stand-in knows the user.
     */
    @Test
    public void deviceIdGuestLoginAndUserRefresh() throws Exception {
        assertFalse(UtdidManager.hasValidDeviceId());
        UserAccount.getInstance().login(true);
        // Only the queued main-looper tasks run. The user staying a guest shows that login waits
        // while the cache folders, and so the device ids, do not exist yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UserAccount.isGuest());

        AppTestSupport.login();
        UserAccount user = UserAccount.getInstance();
        // The guest nickname is a fixed prefix followed by the uid, and the uid is also saved as
        // last_uid.
        assertEquals("书友" + user.uid, user.nickname);
        assertEquals(user.uid, SettingsPrefs.getInstance().getInt("last_uid"));
        String oldId = UtdidManager.getOldDeviceId(), newId = UtdidManager.getNewDeviceId();
        assertNotEquals(oldId, newId);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject profile = new JSONObject().put("nickname", "夜读人");
        String path = "/index/user/modify_profile";
        // The profile change is sent straight to the server with blockingFirst, so it is stored
        // there before refreshUserInfo asks for the user again.
        ApiClient.getAppApi().request(path, ApiClient.buildRequestParams(path, ApiClient.base64Json(profile))).blockingFirst();
        UserAccount.refreshUserInfo();
        final TextView nick = main.findViewById(R.id.NickName);
        assertTrue(AppTestSupport.waitFor(() -> "夜读人".equals(nick.getText().toString())));

        int uid = user.uid;
        // Clearing the app's preferences file, then FreshProcess.reset, UtdidManager.init and
        // initDirs, rebuilds the id state the way a reinstall would, with the files folder kept.
        // Both ids must come back unchanged.
        app.getSharedPreferences(AppPrefsName.get(), Context.MODE_PRIVATE).edit().clear().commit();
        FreshProcess.reset();
        UtdidManager.init(app);
        CachePaths.initDirs();
        assertEquals(oldId, UtdidManager.getOldDeviceId());
        assertEquals(newId, UtdidManager.getNewDeviceId());
        user.logout();
        AppTestSupport.login();
        // After logout, the new guest login is recognised by its device ids and gets the same uid
        // back.
        assertEquals(uid, UserAccount.getInstance().uid);
    }

    /** The name of AppPrefs' file, read from the class. */
    private static final class AppPrefsName {
        static String get() throws Exception {
            // PREFS_NAME is read by reflection because it is not accessible from the test. The
            // field is static, so get takes null.
            Field f = Class.forName("com.pelsatra.reader.util.AppPrefs").getDeclaredField("PREFS_NAME");
            f.setAccessible(true);
            return (String) f.get(null);
        }
    }

    /** Logged in, the log service starts; an item recorded for immediate upload reaches the stand-in and its row goes. */
    @Test
    public void statisticsLogUpload() throws Exception {
        AppTestSupport.login();
        LogItem item = LogItem.onOpenApp();
        StaticsLogService.recordImmediate(item);
        // Waits for two things: the server has received a log, and the cached row is gone. Row 0
        // of getCacheSorts must come back empty after the upload.
        assertTrue(AppTestSupport.waitFor(() -> !server.logs.isEmpty() && CacheDatabase.getInstance().getCacheSorts(0).isEmpty()));
        String sent = String.join("", server.logs);
        assertTrue(sent, sent.contains(UtdidManager.getNewDeviceId()));
        // The uid is searched for in quotes, so it has to appear as a quoted value in the uploaded
        // text, not as part of some other number.
        assertTrue(sent, sent.contains("\"" + UserAccount.getInstance().uid + "\""));
        server.logs.clear();
    }

    private static Intent opened(String extra) {
        // The broadcast goes to the app's own package, with its package name as the category. The
        // extras carry a notification id and the JSON payload the app reads.
        return new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .addCategory(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("cn.jpush.android.NOTIFICATION_ID", 77).putExtra("cn.jpush.android.EXTRA", extra);
    }

    /**
     * The push SDK's registration reaches the stand-in for the logged-in user. An opened notification, with the app in the
     * background, brings up the main screen, which opens the book, topic or sort it names; in front, a web page opens at once.
     */
    @Test
    public void pushRegistrationAndNotifications() throws Exception {
        AppTestSupport.login();
        JPushInterface.init(app);
        final int uid = UserAccount.getInstance().uid;
        // Polls until the registration id reported by the push SDK matches what the server stored
        // for this uid.
        assertTrue(AppTestSupport.waitFor(() -> JPushInterface.getRegistrationID(app).equals(server.pushId(uid))));

        // Each row holds the notification JSON, the activity expected after the main screen, and
        // an int extra with its value. The sort row has no extra, so only the activity class is
        // checked for it.
        String[][] cases = {
                {"{\"t\":14,\"bid\":1003}", BookDetailActivity.class.getName(), "id", "1003"},
                {"{\"t\":15,\"zid\":2}", FinderDetailActivity.class.getName(), "zid", "2"},
                {"{\"t\":16,\"pid\":1,\"sid\":3,\"title\":\"都市\"}", SortListActivity.class.getName(), null, null}};
        for (String[] c : cases) {
            // Clearing the started-activity queue means the next started intent is known to come
            // from this broadcast.
            shadowOf(app).clearNextStartedActivities();
            app.sendBroadcast(opened(c[0]));
            shadowOf(Looper.getMainLooper()).idle();
            Intent main = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            // The main screen is built from the intent the broadcast started. Building it is what
            // starts the screen named in the notification, read as the next started activity.
            ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class, main).setup();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(c[1], next.getComponent().getClassName());
            if (c[2] != null) {
                assertEquals(Integer.parseInt(c[3]), next.getIntExtra(c[2], 0));
            }
            // its tabs' requests answer first: a fragment answered after its activity is gone has no context
            AppTestSupport.settle();
            // Each case's main screen is torn down so that its requests do not carry over into the
            // next case.
            shown.pause().stop().destroy();
        }

        // A resumed main screen puts the app in front, so the web payload opens its URL at once as
        // ACTION_VIEW rather than going through the main screen.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(opened("{\"t\":18,\"url\":\"http://127.0.0.1/news\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://127.0.0.1/news", web.getDataString());
    }

    /** An exception nobody catches on a background thread leaves a crash-*.log with the trace and the app's version. */
    @Test
    public void crashLogWritten() throws Exception {
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom on a worker");
        }, "worker");
        t.start();
        // The uncaught-exception handler runs on the dying worker thread itself, so after join the
        // crash file has been written.
        t.join();
        File[] logs = new File(StorageDirs.getCacheDirectory(), "crash").listFiles((d, n) -> n.startsWith("crash-") && n.endsWith(".log"));
        // Exactly one crash log is expected, so the crash folder must hold no file from another
        // crash.
        assertEquals(1, logs.length);
        String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("IllegalStateException: boom on a worker"));
        assertTrue(text.contains("versionName=1.4.5"));
    }

    /** The week's reading seconds show as minutes on the shelf; coming to the front in a new week clears them. */
    @Test
    public void weekReadingTimeResetsInNewWeek() throws Exception {
        int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        // Today is stored as the last access date, and the current week and 590 seconds of reading
        // are stored beside it before the main screen starts.
        SettingsPrefs.getInstance().putString3("LAST_ACCESS_DATE", DateUtil.formatCurrentTime("yyyy-MM-dd"));
        SettingsPrefs.getInstance().putInt3("WEEK_OF_YEAR", week);
        SettingsPrefs.getInstance().putInt3("WEEK_READ_TIMES", 590);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // 590 seconds shows as "10" minutes, so the shelf rounds the minutes up or to the nearest;
        // truncation would show 9.
        assertEquals("10", ((TextView) first.get().findViewById(R.id.weekTimes)).getText().toString());

        first.pause().stop();
        // The stored week is set to a different week: 2 when this is week 1, otherwise the week
        // before. Coming to the front again must then count as a new week.
        SettingsPrefs.getInstance().putInt3("WEEK_OF_YEAR", week == 1 ? 2 : week - 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, SettingsPrefs.getInstance().getInt("WEEK_READ_TIMES"));
        assertEquals(week, SettingsPrefs.getInstance().getInt("WEEK_OF_YEAR"));
        assertEquals("0", ((TextView) main.findViewById(R.id.weekTimes)).getText().toString());
    }
}
