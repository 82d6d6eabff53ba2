/*
 * Robolectric tests of the main screen against the local book server. Each test gets the shared
 * server in setUp, drives MainActivity or SplashActivity through activity controllers, taps and
 * main-looper runs, and then checks the dialogs, toasts and started intents that follow. Tests set
 * the server's release, forceRelease, popupBook and newUserFreeDays fields to choose what the app
 * is offered, and tearDown clears those four through resetServer so the next test meets a plain
 * server. Dialogs that arrive after a background request are awaited through waitForDialog, which
 * polls the latest shown dialog while the looper runs.
 */
package com.pelsatra.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.fenbetec.ad.AdStatistics;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.common.view.AppLaunchDialog;
import com.pelsatra.reader.common.view.FirstRunDialog;
import com.pelsatra.reader.common.view.SettingItemView;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.read.view.ReadSettings;
import com.pelsatra.reader.bookdetail.BookDetailActivity;
import com.pelsatra.reader.user.AboutUsActivity;
import com.pelsatra.reader.user.LoginActivity;
import com.pelsatra.reader.user.PreferSexActivity;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.version.ForceUpdateAlertDialog;
import com.pelsatra.reader.version.NormalUpdateAlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bookserver.BookServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;
    /**
     * Assigned afresh in setUp, but AppTestSupport keeps one server object per JVM, so any field a
     * test sets on it is still there in later tests until reset.
     */
    private BookServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Without this, a release or popup set by one test would still be offered to the next
        // test, since they share the server object.
        resetServer(server);
    }

    /** The stand-in's settings that tests turn on, back to a plain server. */
    public static void resetServer(BookServer server) {
        // With release null the server offers nothing newer, which is why the menu's update check
        // in tabsSideMenuAndBack toasts that the app is already up to date.
        server.release = null;
        server.forceRelease = false;
        server.popupBook = 0;
        server.newUserFreeDays = 0;
    }

    /** A tap, then the looper runs (ButterKnife ignores a second tap until its reset has run). */
    private static void tap(android.app.Activity a, int id) {
        AppTestSupport.tap(a.findViewById(id));
    }

    private static void idle(Duration d) {
        // idleFor moves Robolectric's scheduler clock forward by d and runs what falls due, so
        // delayed posts such as the splash's timer run without real waiting; the real clock read
        // by DateUtil is not moved.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private static Dialog waitForDialog(final Class<?> type) throws Exception {
        // The wait's result is ignored: the assertion below checks the same condition again and
        // names the dialog type when it fails after the 10 s limit.
        AppTestSupport.waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(type.getSimpleName() + " showing", type.isInstance(d) && d.isShowing());
        return d;
    }

    /** Back in front after a screen-off stop: the splash comes up after 5 minutes away, not before, and then only finishes. */
    @Test
    public void hotStartShowsSplashAfterFiveMinutes() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Drops the intents the first launch started, so the later getNextStartedActivity calls
        // see only what the returns start.
        shadowOf(app).clearNextStartedActivities();
        // Two rounds: 299 s away must start nothing and 300 s must start the splash, so 300 s is
        // the smallest gap that brings it up; the 300 s round's intent stays queued for the checks
        // after the loop.
        for (int away : new int[]{299, 300}) {
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            // The screen is off while the activity pauses and stops and back on before the
            // restart, giving the screen-off stop this test is about.
            shadowOf(pm).setIsInteractive(false);
            main.pause().stop();
            shadowOf(pm).setIsInteractive(true);
            // The clock is real time: the moment of leaving is moved back instead of waiting.
            Field left = GlobalApp.class.getDeclaredField("sLastBackgroundTime");
            left.setAccessible(true);
            // Set after the stop, so it replaces the time the stop recorded; for away 300 the
            // stored value is the current second minus 300.
            left.set(null, (long) DateUtil.currentTimeSeconds() - away);
            main.restart().start().resume();
            if (away < 300) {
                // Only the 299 s round is checked here, since the 300 s round's intent must remain
                // for the assertions below.
                assertNull(shadowOf(app).getNextStartedActivity());
            }
        }
        Intent hot = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), hot.getComponent().getClassName());
        assertTrue(hot.getBooleanExtra("hot_launch", false));

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, hot).setup();
        // Six seconds of scheduler time let the splash's delayed step run; with hot_launch set it
        // must finish without starting MainActivity or anything else.
        idle(Duration.ofSeconds(6));
        assertTrue(splash.get().isFinishing());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The four tabs switch pages; the side menu's items; back closes the menu, then needs two presses to leave. */
    @Test
    public void tabsSideMenuAndBack() throws Exception {
        AppTestSupport.login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.ViewPager);
        int[] tabs = {R.id.RadioButtonShelf, R.id.RadioButtonStore, R.id.RadioButtonSort, R.id.RadioButtonFind};
        // Tabs are clicked from last to first so every click changes the page; tab i must show
        // page i of the pager.
        for (int i = tabs.length - 1; i >= 0; i--) {
            main.findViewById(tabs[i]).performClick();
            assertEquals(i, pager.getCurrentItem());
        }
        tap(main, R.id.RadioButtonStore);

        // A 3 MiB file in the cache folder makes the clear item's size tip end in M; after
        // clearing, the tip must read 0K and the file must be gone.
        File junk = new File(app.getCacheDir(), "junk.bin");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write(new byte[3 * 1024 * 1024]);
        }
        // head opens the side menu; idle lets it open, then waitFor polls until the cache size,
        // computed off the main thread, shows in the tip.
        tap(main, R.id.head);
        idle(Duration.ofSeconds(1));
        assertTrue(AppTestSupport.waitFor(() -> ((SettingItemView) main.findViewById(R.id.ClearItem)).getTip().getText().toString().endsWith("M")));
        AppTestSupport.describe(main);
        // The ID line shows the uid the guest login in AppTestSupport.login obtained.
        assertEquals("我的ID：" + UserAccount.getInstance().uid, ((TextView) main.findViewById(R.id.UserId)).getText().toString());

        tap(main, R.id.ClearItem);
        assertTrue(AppTestSupport.waitFor(() -> "0K".equals(((SettingItemView) main.findViewById(R.id.ClearItem)).getTip().getText().toString())));
        assertFalse(junk.exists());

        tap(main, R.id.UpdateItem);
        assertTrue(AppTestSupport.waitFor(() -> "已是最新版本！".equals(ShadowToast.getTextOfLatestToast())));

        tap(main, R.id.UsItem);
        assertEquals(AboutUsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tap(main, R.id.InfoItem);
        // The stand-in's device login answers is_visitor 0, which the app reads as a visitor: the profile item asks for a login.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Night mode is read first because the setting outlasts a test; the tap flips it, and the
        // label then names the mode a further tap would switch to, e.g. starting in day mode the
        // tap turns night on and the label reads 日间模式.
        boolean night = ReadSettings.isNightMode();
        tap(main, R.id.navNightMode);
        assertEquals(!night, ReadSettings.isNightMode());
        assertEquals(night ? "夜间模式" : "日间模式", ((TextView) main.findViewById(R.id.navNightMode)).getText().toString());

        tap(main, R.id.PreferItem);
        assertEquals(PreferSexActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        idle(Duration.ofSeconds(1));
        // Opening the preference screen must also close the side menu.
        assertFalse(main.getSlidingMenu().isMenuShowing());

        // The menu is reopened so the first Back has a menu to close; the second Back only shows
        // the press-again toast, and the third finishes the activity.
        tap(main, R.id.head);
        idle(Duration.ofSeconds(1));
        main.onBackPressed();
        idle(Duration.ofSeconds(1));
        assertFalse(main.getSlidingMenu().isMenuShowing());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * The stand-in offers a newer release: the silent check at start shows the normal dialog, "no" holds it back for the
     * release's days, the menu's check shows it anyway; "yes" asks for the install permission, then downloads the package
     * and starts the install through the FileProvider. A forced release shows the dialog Back can't close.
     */
    @Test
    public void versionCheckAndUpdateDialogs() throws Exception {
        // Any release string set here makes the server offer it, and its version must head the
        // dialog's description.
        server.release = "1.5.0";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog normal = waitForDialog(NormalUpdateAlertDialog.class);
        assertTrue(((TextView) normal.findViewById(R.id.desc)).getText().toString().startsWith("最新版本：v1.5.0"));
        // The MainActivity built next must show no dialog, so this refusal has to be recorded
        // before it starts.
        normal.findViewById(R.id.no).performClick();
        assertFalse(normal.isShowing());

        // Clears the list of shown dialogs, so isEmpty below counts only the second start's
        // dialogs.
        ShadowDialog.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.settle(1000); // a check whose answer is that nothing shows
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // The menu's check shows the dialog even though the release was refused above.
        tap(main, R.id.UpdateItem);
        normal = waitForDialog(NormalUpdateAlertDialog.class);
        // While installs from unknown sources are not allowed, yes must open the system screen for
        // that permission instead of downloading.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        shadowOf(app).clearNextStartedActivities();
        normal.findViewById(R.id.yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());

        // Once allowed, yes downloads the package off the main thread, so waitFor polls until the
        // install intent has been started.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        normal.findViewById(R.id.yes).performClick();
        assertTrue(AppTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals(app.getPackageName() + ".fileprovider", install.getData().getAuthority());
        // getApkFile("") is the file the download wrote: the server's 5000-byte package, under the
        // external cache folder.
        assertEquals(5000, NormalUpdateAlertDialog.getApkFile("").length());
        assertTrue(NormalUpdateAlertDialog.getApkFile("").getPath().startsWith(app.getExternalCacheDir().getPath()));

        server.release = "1.6.0";
        // With forceRelease the server marks 1.6.0 as forced, and the dialog shown for it must
        // stay showing after Back.
        server.forceRelease = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog force = waitForDialog(ForceUpdateAlertDialog.class);
        assertTrue(((TextView) force.findViewById(R.id.desc)).getText().toString().startsWith("最新版本：v1.6.0"));
        force.onBackPressed();
        assertTrue(force.isShowing());
    }

    /** A new user given free days sees the first-run dialog; the launch popup the stand-in offers shows once and opens its book. */
    @Test
    public void firstRunDialogAndLaunchPopup() throws Exception {
        // Both are set before login so the guest login and the first MainActivity meet them.
        server.newUserFreeDays = 7;
        server.popupBook = 1003;
        AppTestSupport.login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first-run dialog is the first dialog shown, ahead of the launch popup that comes
        // from a later request.
        Dialog first = ShadowDialog.getShownDialogs().get(0);
        assertTrue(first instanceof FirstRunDialog && first.isShowing());
        assertEquals("新人福利：赠送您 7 天免广告阅读", ((TextView) first.findViewById(android.R.id.message)).getText().toString());
        // The server keeps the free days' end, so the ads stay off for them.
        assertTrue(Math.abs(UserAccount.getInstance().vipEnd - (DateUtil.currentTimeSeconds() + 7 * 86400)) < 60);
        assertTrue(AdStatistics.isAdDisabled());

        Dialog popup = waitForDialog(AppLaunchDialog.class);
        shadowOf(app).clearNextStartedActivities();
        // Tapping the popup's picture closes it and opens the detail screen for book 1003, the id
        // the server gave, passed as the id extra.
        popup.findViewById(R.id.app_launch_pic).performClick();
        assertFalse(popup.isShowing());
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1003, detail.getIntExtra("id", 0));

        // A second start must show neither dialog: the popup appears once and the first-run dialog
        // only for the new user.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.settle(1000); // a check whose answer is that nothing shows
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
