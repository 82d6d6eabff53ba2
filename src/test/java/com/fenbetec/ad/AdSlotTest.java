/*
 * Each test builds the screen or view that holds an ad slot on the local book server and moves the
 * main looper's clock with idle(). It then checks which plan is shown, the exposure, click and
 * error counts in AdStatistics, and the rows written to the log cache. Plans are fetched from the
 * loaded slot and changed in place (prior, adMediaId, debug mode) before a view is created, so a
 * test can steer which plan runs first. setUp clears the ad logger and the counters, and tearDown
 * undoes the no-ad times and reward flags, because UserAccount and the ad SDK classes keep them in
 * static state.
 */
package com.fenbetec.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.fenbetec.ad.view.NightModeSource;
import com.pelsatra.reader.AppTestSupport;
import com.pelsatra.reader.MainActivity;
import com.pelsatra.reader.bookdetail.BookDetailActivity;
import com.pelsatra.reader.R;
import com.pelsatra.reader.SplashActivity;
import com.pelsatra.reader.bookstore.BookStoreFragment;
import com.pelsatra.reader.common.BaseRecyclerFragment;
import com.pelsatra.reader.search.SearchActivity;
import com.pelsatra.reader.user.UserScreensTest;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.database.CacheDatabase;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.log.LogItem;
import com.pelsatra.reader.read.ReadActivity;
import com.pelsatra.reader.read.loader.PageLoader;
import com.pelsatra.reader.read.page2.Page;
import com.pelsatra.reader.read.view.PageView;
import com.pelsatra.reader.read.view.RewardAdFinishDialog;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.SettingsPrefs;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.rewardvideo.RewardVideoAD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The ad slots' mechanics: plans from the shipped configuration picked by weight, shown through
 * AdView, BYSplashADView and RewardVideoAdView with the SDK stand-ins, counted and reported,
 * rotated after their show time, a spare plan after an error, the no-ad gates and the reward
 * video's no-ad time. The ad layer and the app's clock helper are instrumented so that their
 * clocks follow the main looper's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.fenbetec.ad", "com.pelsatra.reader.util"})
public class AdSlotTest {
    // Plain host activity whose content view is root; show() attaches its AdViews there.
    private Activity activity;
    // AdViews are added under this layout so they are attached and can report isShown().
    private FrameLayout root;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        // Both are cleared before every test, so the exact counts asserted below (usually 1) count
        // only this test's views.
        AdLogger.release();
        AdStatistics.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    @After
    public void tearDown() throws Exception {
        // UserAccount is a singleton shared by every test, so no-ad times set by the no-ad and
        // reward tests would otherwise hide ads in later tests.
        UserAccount.getInstance().vipEnd = 0;
        UserAccount.getInstance().readVipEnd = 0;
        TTRewardVideoAd.setRewardVerified(false);
        RewardVideoAD.setRewardVerified(false);
    }

    private static AdPosition slot(String id) {
        // Resolves the slot's configuration through AdLogger with the application context. The
        // plan lookups below use the AdPlan objects it holds, so edits to them affect the next
        // pick.
        return AdLogger.getPosition(GlobalApp.getInstance(), id);
    }

    private static AdPlan plan(String slot, int id) {
        // Linear search by plan id. A plan missing from the slot fails the test at once rather
        // than returning null.
        for (AdPlan p : slot(slot).getAdData()) if (p.id == id) return p;
        throw new AssertionError("no plan " + id);
    }

    private static void idle(int seconds) {
        // Moves the paused main looper's clock forward and runs every task that falls due, so ad
        // timers of many seconds finish at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private AdView show(String slotId) {
        // The view is attached before loadAndShow and then given one looper second. By then the
        // renderer has had time to answer, so isAdRendered and the counts can be read directly.
        AdView view = AdView.create(activity, slotId);
        root.addView(view);
        view.loadAndShow();
        idle(1);
        return view;
    }

    /** The plan the view shows: the one its renderer was made for, exposed once. */
    private static AdPlan shown(AdView view) {
        return view.currentAd;
    }

    private static boolean reported(String code, AdPlan plan) {
        // Looks for a cached log row whose pfp equals the event code and whose did equals the plan
        // id as a string. A null list counts as not reported.
        List<LogItem> items = CacheDatabase.getInstance().getCacheSorts(0);
        if (items != null) for (LogItem item : items) {
            if (code.equals(item.getPfp()) && String.valueOf(plan.id).equals(item.getDid())) return true;
        }
        return false;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField on the runtime class only finds fields declared there, not in a
        // superclass, so o must be an instance of the declaring class itself.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void splashShowsAPlanOfSlot1OnALaterRun() throws Exception {
        // An earlier stored last access date makes this start count as a later run, not the first.
        SettingsPrefs.getInstance().putString3("LAST_ACCESS_DATE", "2024-01-01");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(1);
        BYSplashADView adView = (BYSplashADView) field(splash, "splashAdView");
        assertNotNull(adView);
        assertSame(field(splash, "mAdContainer"), adView.getParent());
        AdPlan plan = adView.currentPlan;
        // Slot 1 has two plans here. Whichever one the weighted pick chose decides the SDK view
        // class checked below: 101 expects the TTSDK splash view, anything else the GDTSDK one.
        assertTrue(plan.id == 101 || plan.id == 102);
        assertEquals(1, adView.getChildCount());
        assertEquals(plan.id == 101 ? "TTSDK_SplashAdView" : "GDTSDK_SplashAdView", adView.getChildAt(0).getClass().getSimpleName());
        assertEquals(1, AdStatistics.getCount(plan, AdStatistics.EXPOSED));
        // The exposure log row is written off the main thread, so the check polls with waitFor
        // instead of asserting at once.
        assertTrue(AppTestSupport.waitFor(() -> reported("5-4", plan)));
    }

    /** The AdViews in the view tree, by slot. */
    private static void collect(View view, Map<String, AdView> out) {
        // Depth-first walk. A later AdView of the same slot replaces an earlier one in the map, so
        // only one view per slot is kept.
        if (view instanceof AdView) out.put(((AdView) view).getAdPosition(), (AdView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void shelfAndDetailScreensShowTheirSlots() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.ViewPager)).setCurrentItem(0);
        final Map<String, AdView> ads = new HashMap<>();
        // The map is not cleared between polls. A view found on an earlier poll stays in it, and
        // the check reads its latest rendered state.
        assertTrue(AppTestSupport.waitFor(() -> {
            collect(main.getWindow().getDecorView(), ads);
            return ads.containsKey("16") && ads.get("16").isAdRendered() && ads.containsKey("20") && ads.get("20").isAdRendered();
        }));
        assertTrue(ads.get("16").isShown() && ads.get("20").isShown());

        Book book = new Book();
        book.id = 1002;
        Activity detail = Robolectric.buildActivity(BookDetailActivity.class, BookDetailActivity.createIntent(RuntimeEnvironment.getApplication(), book)).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> {
            collect(detail.getWindow().getDecorView(), ads);
            return ads.containsKey("5") && ads.get("5").isAdRendered() && ads.get("5").isShown();
        }));
    }

    /** Waits until each slot's AdView under the root shows, rendered, a plan of that slot. */
    public static void assertSlotsShown(View root, String... slots) throws Exception {
        final Map<String, AdView> ads = new HashMap<>();
        assertTrue(AppTestSupport.waitFor(() -> {
            // Cleared on each poll, so views that left the tree since the last poll are not
            // counted.
            ads.clear();
            collect(root, ads);
            for (String id : slots) {
                AdView v = ads.get(id);
                // Besides being rendered and visible, the view must be showing a plan whose
                // adPosId is this slot. A plan borrowed from another slot fails the check.
                if (v == null || !v.isAdRendered() || !v.isShown() || !id.equals(shown(v).adPosId)) return false;
            }
            return true;
        }));
    }

    @Test
    @Config(qualifiers = "w400dp-h3000dp")
    public void searchAndStorePagesShowTheirSlots() throws Exception {
        Activity search = Robolectric.buildActivity(SearchActivity.class, SearchActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertSlotsShown(search.getWindow().getDecorView(), "3");

        // The first start of the day opens the store tab; each of its pages holds the two feed slots.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BookStoreFragment store = null;
        // The store fragment is found by type among the main screen's fragments. The loop below
        // then walks its pager's first three pages.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof BookStoreFragment) store = (BookStoreFragment) f;
        ViewPager pager = store.getView().findViewById(R.id.ViewPager);
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i, false);
            for (Fragment page : store.getChildFragmentManager().getFragments()) {
                // Only the child fragment the pager marks as user-visible is checked. The other
                // loaded pages are skipped.
                if (!page.getUserVisibleHint()) continue;
                assertSlotsShown(page.getView(), "6");
                // The bottom feed slot follows the page's last list: it shows once scrolled to.
                RecyclerView list = ((BaseRecyclerFragment) page).mRecyclerView;
                // Scrolling to the adapter's last position brings the bottom feed slot into the
                // list, so it can attach and render.
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                assertSlotsShown(page.getView(), "7");
            }
        }
    }

    private static Page curPage(PageLoader loader) throws Exception {
        // Read through PageLoader.class, not getClass(), so the private field is found even if the
        // loader is a subclass.
        Field f = PageLoader.class.getDeclaredField("curPage");
        f.setAccessible(true);
        return (Page) f.get(loader);
    }

    @Test
    @Config(qualifiers = "w240dp-h300dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void readerShowsTheInChapterInsertAndTheChapterStartPage() throws Exception {
        Book book = new Book();
        book.id = 1002;
        book.lastOrder = 1;
        final ReadActivity read = Robolectric.buildActivity(ReadActivity.class, ReadActivity.createIntent(RuntimeEnvironment.getApplication(), book)).setup().get();
        final PageView pages = read.findViewById(R.id.PageView);
        final PageLoader loader = pages.getPageLoader();
        // The page counts as shown only when the loader has a current page and that page has
        // laid-out lines, which happens after chapter loading finishes.
        final Callable<Boolean> shown = () -> curPage(loader) != null && !curPage(loader).lines.isEmpty();
        assertTrue(AppTestSupport.waitFor(shown));
        int chapter = loader.getPageIndex();
        boolean insert = false;
        // Pages forward like a reader: a page the slot's page odds picked (3, 5 or 8 pages on; the
        // small screen gives the chapter more pages) shows the in-chapter insert "17", and the
        // next chapter opens on the chapter start page "8".
        for (int turn = 0; turn < 40 && loader.getPageIndex() == chapter; turn++) {
            // The insert is checked only the first time an ad page comes up. Later ad pages in the
            // same chapter are just turned past.
            if (loader.isCurPageAd() && !insert) {
                assertSlotsShown(read.getWindow().getDecorView(), "17");
                insert = true;
            }
            long t = SystemClock.uptimeMillis();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // DOWN and UP at the same time stamp and the same point, 90 percent across and
                // down the page view, so the page view gets a tap there, not a drag.
                MotionEvent e = MotionEvent.obtain(t, t, action, pages.getWidth() * 0.9f, pages.getHeight() * 0.9f, 0);
                pages.dispatchTouchEvent(e);
                e.recycle();
            }
            // The result is ignored. A page that is still loading is re-checked on the next turn
            // through the loop condition.
            AppTestSupport.waitFor(shown);
        }
        assertTrue(insert);
        assertEquals(chapter + 1, loader.getPageIndex());
        assertSlotsShown(read.getWindow().getDecorView(), "8");
        assertTrue(read.isChapterStartAdShowing());
    }

    @Test
    public void eachSlotShowsEveryPlanOfItsConfiguration() throws Exception {
        String[] slots = {"3", "4", "5", "6", "7", "8", "16", "17", "18", "19", "20"};
        for (String id : slots) {
            Set<Integer> expected = new HashSet<>(), seen = new HashSet<>();
            // Plans with adCid 2 and adType 10 are left out of the expected set, because a view
            // that draws them shows nothing here and is skipped below.
            for (AdPlan p : slot(id).getAdData()) if (!(p.adCid == 2 && p.adType == 10)) expected.add(p.id);
            // A bound plan is not available, so as many views as plans show each plan once.
            for (int i = 0; i < slot(id).getAdData().size(); i++) {
                AdView view = show(id);
                AdPlan plan = shown(view);
                // A view that got no plan adds nothing and is not checked.
                if (plan == null) continue;
                seen.add(plan.id);
                assertEquals("slot " + id, 1, view.getChildCount());
                assertTrue("slot " + id, view.isAdRendered());
                // Exactly one exposure per plan, so no plan was picked by two of these views.
                assertEquals("slot " + id, 1, AdStatistics.getCount(plan, AdStatistics.EXPOSED));
            }
            assertEquals("slot " + id, expected, seen);
        }
        // The chapter-start slot's full-screen plan plays through the reader's full-screen controller.
        NightModeSource full = new NightModeSource();
        // Plan 115 of the chapter-start slot is loaded directly through NightModeSource, outside
        // any AdView. The looper second lets it become ready before show().
        full.load(activity, plan("8", 115));
        idle(1);
        assertTrue(full.isReady());
        full.show();
        idle(1);
        assertEquals(1, AdStatistics.getCount(plan("8", 115), AdStatistics.EXPOSED));
    }

    @Test
    public void plansArePickedByTheirWeights() {
        Map<Integer, Integer> picks = new HashMap<>();
        // 2000 weighted picks from slot 20. With weights 40/30/30 the expected counts are 800, 600
        // and 600, and the 0.05 tolerance allows each to be off by up to 100.
        for (int i = 0; i < 2000; i++) {
            AdPlan p = slot("20").getAvailablePlan();
            picks.put(p.id, picks.containsKey(p.id) ? picks.get(p.id) + 1 : 1);
        }
        assertEquals(0.4, picks.get(125) / 2000.0, 0.05);
        assertEquals(0.3, picks.get(126) / 2000.0, 0.05);
        assertEquals(0.3, picks.get(127) / 2000.0, 0.05);
        // A plan of a lower prior runs before the others.
        plan("20", 126).prior = 0;
        assertEquals(126, slot("20").getAvailablePlan().id);
    }

    @Test
    public void bannerRotatesAfterItsShowTime() throws Exception {
        AdView view = show("4");
        Object first = view.getChildAt(0);
        AdPlan plan = shown(view);
        // Waits for the exposure row with code "5-1" before moving the clock, so the rotation
        // timer is known to be running.
        assertTrue(AppTestSupport.waitFor(() -> reported("5-1", plan)));
        // Together with the second it spent in show(), the first child is still in place at 26
        // seconds but has been replaced by 36. The show time therefore ends between those two
        // marks.
        idle(25);
        assertSame(first, view.getChildAt(0));
        idle(10);
        assertNotSame(first, view.getChildAt(0));
        assertTrue(view.isAdRendered());
        // After rotation either plan of slot 4 may be showing, so the two exposure counts are
        // summed. The total of 2 means exactly one first show and one rotated show.
        int exposed = AdStatistics.getCount(plan("4", 105), AdStatistics.EXPOSED) + AdStatistics.getCount(plan("4", 106), AdStatistics.EXPOSED);
        assertEquals(2, exposed);
    }

    @Test
    public void aBannerStillTakesClicksAfterItsScreenPausedAndResumed() {
        // Raising 103's prior puts 104 ahead of it, so the banner is known to be 104.
        plan("3", 103).prior = 2;
        AdView view = show("3");
        assertEquals(104, shown(view).id);
        view.pause();
        view.resume();
        // The click goes to the SDK banner view nested inside the AdView after pause and resume.
        // The CLICKED count shows that click handling survived them.
        UserScreensTest.find(view, UnifiedBannerView.class).performClick();
        assertEquals(1, AdStatistics.getCount(plan("3", 104), AdStatistics.CLICKED));
    }

    @Test
    public void aSparePlanShowsAfterAnErrorOrATimeout() {
        plan("4", 105).adMediaId = "";  // the SDK answers with an error
        // Raising 106's prior makes 105 run first. Its failure then has to bring the spare 106.
        plan("4", 106).prior = 2;
        AdView view = show("4");
        assertEquals(106, shown(view).id);
        assertEquals(1, AdStatistics.getCount(plan("4", 105), AdStatistics.ERROR));
        assertEquals(1, AdStatistics.getCount(plan("4", 106), AdStatistics.EXPOSED));

        plan("5", 107).setDebugMode(2);  // the renderer never answers
        // 107 runs first and never renders. After 60 more looper seconds (61 since loadAndShow)
        // the view has given up and moved to 108, which gets exactly one exposure.
        plan("5", 108).prior = 2;
        view = show("5");
        assertEquals(107, shown(view).id);
        assertFalse(view.isAdRendered());
        idle(60);
        assertEquals(108, shown(view).id);
        assertEquals(1, AdStatistics.getCount(plan("5", 108), AdStatistics.EXPOSED));
    }

    @Test
    public void noAdsWhileTheNoAdTimeRuns() throws Exception {
        UserAccount user = UserAccount.getInstance();
        // Only readVipEnd in the future makes the user ad-free. isAdDisabled, shouldHideAds and
        // isAdClosed all still stay false.
        user.readVipEnd = DateUtil.currentTimeSeconds() + 60;
        assertTrue(AdStatistics.isAdFree());
        assertFalse(AdStatistics.isAdDisabled() || AdStatistics.shouldHideAds() || AdStatistics.isAdClosed());
        // With vipEnd also 60 seconds ahead, all three gates turn true together.
        user.vipEnd = DateUtil.currentTimeSeconds() + 60;
        assertTrue(AdStatistics.isAdDisabled() && AdStatistics.shouldHideAds() && AdStatistics.isAdClosed());
        SettingsPrefs.getInstance().putString3("LAST_ACCESS_DATE", "2024-01-01");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With ads disabled, the splash never sets its splashAdView field, even though this run
        // would otherwise show the splash ad.
        assertNull(field(splash, "splashAdView"));
    }

    @Test
    public void aVerifiedRewardVideoHidesTheReadersAdsForItsMinutes() throws Exception {
        Book book = new Book();
        book.id = 1002;
        book.lastOrder = 2;
        final ReadActivity read = Robolectric.buildActivity(ReadActivity.class, ReadActivity.createIntent(RuntimeEnvironment.getApplication(), book)).setup().get();
        final View bannerBox = read.findViewById(R.id.read_banner_ad_box);
        // The banner's render is awaited first, so the later check that the banner comes back
        // starts from a banner that really showed.
        assertTrue(AppTestSupport.waitFor(() -> ((AdView) field(read, "bannerAdView")).isAdRendered()));
        final RewardVideoAdView reward = (RewardVideoAdView) field(read, "rewardVideoAdView");
        assertTrue(AppTestSupport.waitFor(reward::hasCachedVideo));
        TextView watch = reward.findViewById(R.id.watchVideo);
        assertEquals("看视频免5分钟广告", watch.getText().toString());

        // Unverified: the video plays, nothing is granted.
        watch.performClick();
        idle(1);
        assertEquals(0, UserAccount.getInstance().readVipEnd);
        assertNull(ShadowDialog.getLatestDialog());

        // Before the verified play, the ad is loaded again and a cached video is awaited.
        reward.loadAd();
        assertTrue(AppTestSupport.waitFor(reward::hasCachedVideo));
        TTRewardVideoAd.setRewardVerified(true);
        RewardVideoAD.setRewardVerified(true);
        int now = DateUtil.currentTimeSeconds();
        watch.performClick();
        idle(1);
        // Up to 2 seconds of difference are allowed around now plus 300 seconds, in case the grant
        // is stamped slightly after now was read.
        assertEquals(now + 5 * 60, UserAccount.getInstance().readVipEnd, 2);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RewardAdFinishDialog);
        assertEquals("已获得免广告5分钟福利!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.minute)).getText().toString());
        assertEquals(View.GONE, bannerBox.getVisibility());

        // 240 looper seconds plus the earlier second leaves the 300 granted seconds still running,
        // so the banner box must stay hidden.
        idle(4 * 60);
        assertEquals(View.GONE, bannerBox.getVisibility());
        // 70 more seconds bring the total past 300. The reader then clears readVipEnd to 0, shows
        // a toast, shows the banner box again, and renders the banner anew.
        idle(70);
        assertEquals(0, UserAccount.getInstance().readVipEnd);
        assertEquals("免广告已到期", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, bannerBox.getVisibility());
        assertTrue(AppTestSupport.waitFor(() -> ((AdView) field(read, "bannerAdView")).isAdRendered()));
    }
}
