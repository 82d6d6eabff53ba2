package com.pelsatra.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    @Test
    public void firstColdStartGoesFromSplashToPreferSex() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        AppTestSupport.describe(splash.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(PreferSexActivity.class.getName(), next.getComponent().getClassName());

        final PreferSexActivity prefer = Robolectric.buildActivity(PreferSexActivity.class, next).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> !UserAccount.isGuest()));
        AppTestSupport.describe(prefer);
        prefer.findViewById(R.id.first_prefer_boy).performClick();
        assertTrue(AppTestSupport.waitFor(() -> shadowOf(prefer).peekNextStartedActivity() != null));
        Intent main = shadowOf(prefer).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1, GlobalApp.getUserInfo().preferSex);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ViewPager pager = activity.findViewById(R.id.ViewPager);
        assertEquals(4, pager.getAdapter().getCount());
        AppTestSupport.waitFor(() -> false);
        AppTestSupport.describe(activity);
        AppTestSupport.savePicture(activity, new File("target/main-screen.png"));
    }
}
