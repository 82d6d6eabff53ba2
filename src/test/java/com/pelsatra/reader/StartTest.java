/*
 * Follows a cold start the way the system would: it resolves the launcher activity from the
 * manifest, builds it, and builds each activity it starts in turn until MainActivity comes up.
 * Each step runs the looper six seconds and then polls for the next started intent. The order of
 * screens, the chosen preference and the main screen's loaded content are checked. Native graphics
 * mode lets the main screen be drawn to a picture at the end.
 */
package com.pelsatra.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import android.support.v4.view.ViewPager;

import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.user.PreferSexActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    /**
     * The start command: the launcher activity the manifest names, then each activity it starts, up to the main screen.
     * A screen that waits for the user gets the user's tap (PreferSexActivity: "boy").
     */
    @Test
    public void firstColdStartGoesFromLauncherToMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // resolveActivity reads the launcher entry from the merged manifest, so the test follows
        // whatever activity is declared there.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(next, 0);
        next.setClassName(app, launcher.activityInfo.name);
        List<String> screens = new ArrayList<>();
        Activity activity = null;
        while (!(activity instanceof MainActivity)) {
            // The class to build comes from the component of the last intent started, so each
            // screen is built with the intent its predecessor sent.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            screens.add(activity.getClass().getSimpleName());
            // Six seconds of looper time let the splash's delays run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            if (activity instanceof PreferSexActivity) {
                // The tap waits until the account is no longer a guest, so the choice is saved for
                // a logged-in user.
                assertTrue(AppTestSupport.waitFor(() -> !UserAccount.isGuest()));
                activity.findViewById(R.id.first_prefer_boy).performClick();
            }
            final Activity current = activity;
            // peek leaves the intent queued, so getNextStartedActivity below still returns it as
            // the next screen.
            AppTestSupport.waitFor(() -> current instanceof MainActivity || shadowOf(current).peekNextStartedActivity() != null);
            if (!(activity instanceof MainActivity)) {
                AppTestSupport.describe(activity);
                next = shadowOf(activity).getNextStartedActivity();
            }
        }
        assertEquals(Arrays.asList("SplashActivity", "PreferSexActivity", "MainActivity"), screens);
        // After the boy tap, preferSex is expected to be 1.
        assertEquals(1, GlobalApp.getUserInfo().preferSex);
        ViewPager pager = activity.findViewById(R.id.ViewPager);
        assertEquals(4, pager.getAdapter().getCount());
        final Activity main = activity;
        // The page's texts are polled until the expected heading appears, which shows the main
        // screen's content has arrived from the server.
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.texts(main).contains("主编力荐")));
        AppTestSupport.describe(activity);
        AppTestSupport.savePicture(activity, new File("target/main-screen.png"));
    }
}
