/*
 * Exercises the account and settings screens under Robolectric, signed in by AppTestSupport.login
 * against the server that AppTestSupport.startServer starts. Most tests open MainActivity, tap a
 * sliding-menu item or banner page, and use follow to build whichever activity that tap started,
 * so each screen is reached from where the app opens it. Checks read the shared state the screens
 * write: the UserAccount singleton, SettingsPrefs, cache files, the latest toast and the URL a web
 * screen loads. Server replies arrive asynchronously, so most checks poll with
 * AppTestSupport.waitFor.
 */
package com.pelsatra.reader.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbetec.ad.AdStatistics;
import com.pelsatra.reader.AppInfoActivity;
import com.pelsatra.reader.AppTestSupport;
import com.pelsatra.reader.MainActivity;
import com.pelsatra.reader.R;
import com.pelsatra.reader.WebActivity;
import com.pelsatra.reader.bookshelf.BookShelfFragment;
import com.pelsatra.reader.bookshelf.ShelfTest;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.CacheFilePrefs;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.FileHelper;
import com.pelsatra.reader.util.SettingsPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The user screens, each opened from where the app opens it, against the book server stand-in, as a visitor signed in by device. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {
    /**
     * Application context, used to build intents, install packages and read screens started from
     * the application.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Every test starts signed in as a visitor; the login test asserts isVisitor is true
        // before it signs in.
        AppTestSupport.login();
    }

    private MainActivity main() {
        // Runs MainActivity, built from its own intent, through to resumed.
        return Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app)).setup().get();
    }

    private static void clickMenu(MainActivity main, int id) {
        AppTestSupport.tap(main.getSlidingMenu().findViewById(id));
    }

    /** Builds the screen that the last start (from the activity or the application) asked for. */
    private <T extends Activity> T follow(Activity from, Class<T> screen) {
        // A null from skips straight to the application's queue, as the recommend test needs for a
        // start made from the application context.
        Intent intent = from == null ? null : shadowOf(from).getNextStartedActivity();
        if (intent == null) intent = shadowOf(app).getNextStartedActivity();
        // If neither queue held a start, intent is null and the getComponent call fails the test.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The recorded intent is replayed into a new activity so the test can drive the next
        // screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Empty when no toast has shown; a toast whose view is a TextView is read from that view,
        // any other from Robolectric's recorded text.
        return toast == null ? "" : toast.getView() instanceof TextView ? ((TextView) toast.getView()).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    private static boolean toastShows(String text) throws Exception {
        // Polls because the toast can follow a server reply.
        return AppTestSupport.waitFor(() -> text.equals(toast()));
    }

    /**
     * Depth first with children in index order, so the first match in that order is returned; null
     * when nothing matches.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static String loadedUrl(Activity web) throws Exception {
        // The WebView is found by class anywhere under the decor view, so the helper fits each web
        // screen's layout.
        WebView view = find(web.getWindow().getDecorView(), WebView.class);
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void preferSexFromTheMenuSavesTheChoiceDropsTheCachesAndGoesToMain() throws Exception {
        MainActivity main = main();
        // A cached search file is written first so the test can see the preference change delete
        // it.
        FileHelper.writeBytes(CachePaths.getSearch140CachePath(), "{}".getBytes());
        clickMenu(main, R.id.PreferItem);
        final PreferSexActivity prefer = follow(main, PreferSexActivity.class);
        AppTestSupport.tap(prefer.findViewById(R.id.first_prefer_girl));
        // A started activity marks the end of the save.
        assertTrue(AppTestSupport.waitFor(() -> shadowOf(prefer).peekNextStartedActivity() != null));
        // Picking the girl option stores 2 on the account and under KEY_PREFER_SEX alike.
        assertEquals(2, UserAccount.getInstance().preferSex);
        assertEquals(2, SettingsPrefs.getInstance().getInt("KEY_PREFER_SEX"));
        assertFalse(new File(CachePaths.getSearch140CachePath()).exists());
        // The shelf's banner, asked again, holds books for girls.
        MainActivity again = follow(prefer, MainActivity.class);
        again.findViewById(R.id.RadioButtonShelf).performClick();
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.texts(again).contains("青梅月")));
    }

    @Test
    public void noAdReadingOpensFromTheStoreBannerListsTheRulesAndMonthPayEndsUnpaid() throws Exception {
        // The first start of the day opens the store; its banner's second picture is the no-ad page.
        MainActivity main = main();
        // The banner is waited on until it exists and holds four pages.
        assertTrue(AppTestSupport.waitFor(() -> main.findViewById(R.id.bannerView) != null
                && ((ViewPager) main.findViewById(R.id.bannerView)).getAdapter().getCount() == 4));
        ViewPager banner = main.findViewById(R.id.bannerView);
        // Jumps to page 1 without animation; settle lets the pager lay out at that page.
        banner.setCurrentItem(1, false);
        AppTestSupport.settle();
        // The page whose left edge equals the pager's scroll offset is the one on screen, so only
        // it is clicked.
        for (int i = 0; i < banner.getChildCount(); i++) {
            if (banner.getChildAt(i).getLeft() == banner.getScrollX()) banner.getChildAt(i).performClick();
        }
        NoAdReadActivity noAd = follow(main, NoAdReadActivity.class);
        final RecyclerView rules = noAd.findViewById(R.id.RecyclerView);
        // Three rules; row 1 shows 40 and 90 ad-free days.
        assertTrue(AppTestSupport.waitFor(() -> rules.getChildCount() == 3));
        assertEquals("40元", ((TextView) rules.getChildAt(1).findViewById(R.id.money)).getText().toString());
        assertEquals("免广告90天", ((TextView) rules.getChildAt(1).findViewById(R.id.freeDay)).getText().toString());
        rules.getChildAt(1).performClick();
        // Tapping row 1 selects its frame and leaves row 0's unselected.
        assertTrue(AppTestSupport.waitFor(() -> rules.getChildAt(1).findViewById(R.id.frame).isSelected()
                && !rules.getChildAt(0).findViewById(R.id.frame).isSelected()));

        AppTestSupport.tap(noAd.findViewById(R.id.Wx));
        assertTrue(toastShows("暂不支持支付"));
        // Clearing the first toast keeps the second wait from passing on it.
        ShadowToast.reset();
        AppTestSupport.tap(noAd.findViewById(R.id.Ali));
        assertTrue(toastShows("暂不支持支付"));
        // Neither payment path ends the screen, sets a vip end or turns ads off.
        assertFalse(noAd.isFinishing());
        assertEquals(0, UserAccount.getInstance().vipEnd);
        assertFalse(AdStatistics.isAdDisabled());
    }

    @Test
    public void updateProfileChangesNicknameAndSexOnTheServer() throws Exception {
        MainActivity main = main();
        UserAccount.getInstance().isVisitor = false; // an account signed in (LoginActivity's test makes one)
        clickMenu(main, R.id.InfoItem);
        UpdateInfoActivity info = follow(main, UpdateInfoActivity.class);
        // A picture whose crop is cancelled leaves nothing to upload.
        AppTestSupport.tap(info.findViewById(R.id.head));
        // The album option is clicked by its label inside the dialog's decor view.
        ShelfTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册中选取");
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The gallery result leads to a crop request; cancelling that crop leaves no picture, so
        // the submit below sees no change.
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppTestSupport.tap(info.findViewById(R.id.submit));
        // Submitting with nothing changed only toasts.
        assertEquals("个人资料未变化", toast());

        AppTestSupport.tap(info.findViewById(R.id.nickName));
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        // A name holding a punctuation mark is refused with a toast and leaves the field
        // unchanged.
        find(input.getWindow().getDecorView(), EditText.class).setText("坏名字!");
        AppTestSupport.tap(input.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("昵称不能包含特殊符号！", toast());
        AppTestSupport.tap(info.findViewById(R.id.nickName));
        input = (AlertDialog) ShadowDialog.getLatestDialog();
        find(input.getWindow().getDecorView(), EditText.class).setText("新名字");
        AppTestSupport.tap(input.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("新名字", ((TextView) info.findViewById(R.id.nickName)).getText().toString());

        AppTestSupport.tap(info.findViewById(R.id.sex));
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup items = sheet.findViewById(R.id.ItemGroup);
        // Item 4 of the sheet is the female choice, and clicking it also closes the sheet.
        assertEquals("女", ((TextView) items.getChildAt(4)).getText().toString());
        items.getChildAt(4).performClick();
        assertFalse(sheet.isShowing());
        assertEquals("女", ((TextView) info.findViewById(R.id.sex)).getText().toString());

        // A gallery picture, cropped, is uploaded first; the profile's new avatar URL serves it back.
        AppTestSupport.tap(info.findViewById(R.id.head));
        ShelfTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册中选取");
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // The crop intent's EXTRA_OUTPUT URI names the file the crop should fill; an 8x8 JPEG is
        // written there before the OK result is delivered.
        Files.write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), picture.toByteArray());
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, null);

        AppTestSupport.tap(info.findViewById(R.id.submit));
        // Submit uploads the picture, saves the profile and finishes the screen.
        assertTrue(AppTestSupport.waitFor(info::isFinishing));
        assertEquals("修改成功！", toast());
        assertEquals("新名字", UserAccount.getInstance().nickname);
        // The female choice is stored as sex 2.
        assertEquals(2, UserAccount.getInstance().sex);
        // The new head URL is fetched directly to prove the server serves back the very bytes
        // written for the crop.
        Response served = new OkHttpClient().newCall(new Request.Builder().url(UserAccount.getInstance().headUrl).build()).execute();
        assertEquals("image/jpeg", served.header("Content-Type"));
        assertArrayEquals(picture.toByteArray(), served.body().bytes());
    }

    @Test
    public void pushSettingsOpenAllAndCloseAllCheckAndUncheckEveryRow() throws Exception {
        // Built from its own intent rather than reached through a menu.
        PushUpdateActivity push = Robolectric.buildActivity(PushUpdateActivity.class, PushUpdateActivity.newIntent(app)).setup().get();
        RecyclerView rows = push.findViewById(R.id.recyclerView);
        View openAll = push.findViewById(R.id.openAll), closeAll = push.findViewById(R.id.closeAll);
        assertEquals(10, rows.getAdapter().getItemCount());
        // Each pass taps open all or close all and waits until every laid-out row matches; the
        // child count check keeps an empty list from passing.
        for (boolean on : new boolean[]{true, false}) {
            AppTestSupport.tap(on ? openAll : closeAll);
            assertTrue(AppTestSupport.waitFor(() -> {
                for (int i = 0; i < rows.getChildCount(); i++) {
                    if (((CheckBox) rows.getChildAt(i).findViewById(R.id.checkBox)).isChecked() != on) return false;
                }
                return rows.getChildCount() > 0;
            }));
            // After each pass only the opposite button stays enabled.
            assertEquals(!on, openAll.isEnabled());
            assertEquals(on, closeAll.isEnabled());
        }
        // A tapped row turns on, and off again on the next tap.
        for (boolean on : new boolean[]{true, false}) {
            rows.getChildAt(0).performClick();
            assertTrue(AppTestSupport.waitFor(() -> ((CheckBox) rows.getChildAt(0).findViewById(R.id.checkBox)).isChecked() == on));
            // Close all follows this one row: enabled while it is on, disabled once it turns off.
            assertEquals(on, closeAll.isEnabled());
        }
    }

    @Test
    public void innerRecommendOpensItsWebPage() throws Exception {
        // An INNER recommend built by hand; its page loads the path followed by a query string.
        Recommend inner = new Recommend(Recommend.INNER);
        inner.title = "好书分享";
        inner.index = "http://www.books.example";
        inner.path = "/sc/share/content/wid/1001";
        Recommend.onClick(app, inner);
        // Null makes follow read the application's queue, since onClick was given the application
        // context.
        WebActivity web = follow(null, WebActivity.class);
        AppTestSupport.describe(web);
        String url = loadedUrl(web);
        assertTrue(url, url.contains("/sc/share/content/wid/1001?"));
    }

    @Test
    public void aboutUsOpensTheServiceTermsAndThePrivacyPolicy() throws Exception {
        MainActivity main = main();
        clickMenu(main, R.id.UsItem);
        AboutUsActivity about = follow(main, AboutUsActivity.class);
        AppTestSupport.tap(about.findViewById(R.id.serviceTerms));
        // Each link opens its own web screen loading its own system path.
        assertTrue(loadedUrl(follow(about, ServiceTermsActivity.class)).contains("/sc/system/fuwuinfo"));
        AppTestSupport.tap(about.findViewById(R.id.privacyPolicy));
        assertTrue(loadedUrl(follow(about, PrivatePolicyActivity.class)).contains("/sc/system/privacy"));
    }

    @Test
    public void loginTurnsTheVisitorIntoAnAccountOnlyWithWeChatInstalled() throws Exception {
        MainActivity main = main();
        UserAccount account = UserAccount.getInstance();
        int visitor = account.uid;
        assertTrue(account.isVisitor);
        // The visitor's shelf already holds four books on the server before signing in.
        assertTrue(AppTestSupport.waitFor(() -> ShelfTest.serverShelf().size() == 4));
        clickMenu(main, R.id.InfoItem);
        LoginActivity login = follow(main, LoginActivity.class);
        AppTestSupport.tap(login.findViewById(R.id.wxLogin));
        assertEquals("授权失败！", toast());
        // Without that package installed the login fails with a toast and the visitor stays a
        // visitor.
        assertTrue(account.isVisitor);

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registering a package under that name with the package manager is what lets the second
        // tap sign in.
        shadowOf(app.getPackageManager()).installPackage(weChat);
        AppTestSupport.tap(login.findViewById(R.id.wxLogin));
        assertTrue(AppTestSupport.waitFor(login::isFinishing));
        assertEquals("登录成功！", toast());
        assertFalse(account.isVisitor);
        // The sign-in keeps the visitor: the same account, with its shelf.
        assertEquals(visitor, account.uid);
        assertEquals(4, ShelfTest.serverShelf().size());
        clickMenu(main, R.id.InfoItem);
        // Signed in, the same menu item now opens the profile screen.
        follow(main, UpdateInfoActivity.class);
    }

    @Test
    public void coinRechargeEndsUnpaid() throws Exception {
        MainActivity main = main();
        clickMenu(main, R.id.MoneyItem);
        CoinRechargeActivity coins = follow(main, CoinRechargeActivity.class);
        RecyclerView amounts = coins.findViewById(R.id.RecyclerView);
        // Four recharge amounts are offered.
        assertEquals(4, amounts.getAdapter().getItemCount());
        AppTestSupport.tap(coins.findViewById(R.id.Wx));
        assertTrue(toastShows("暂不支持支付"));
        ShadowToast.reset();
        AppTestSupport.tap(coins.findViewById(R.id.Ali));
        assertTrue(toastShows("暂不支持支付"));
        assertFalse(coins.isFinishing());
        // Neither payment path adds coins.
        assertEquals(0, UserAccount.getInstance().money);
    }

    @Test
    public void clearItemShowsTheCacheSizeAndClearsIt() throws Exception {
        final MainActivity main = main();
        File junk = new File(app.getCacheDir(), "junk.bin");
        // 300 KB of zeros in the cache directory pushes the size tip to at least 300K.
        FileHelper.writeBytes(junk.getPath(), new byte[300 * 1024]);
        main.getSlidingMenu().toggle();
        final TextView tip = ((com.pelsatra.reader.common.view.SettingItemView) main.getSlidingMenu().findViewById(R.id.ClearItem)).getTip();
        // The tip is read after the menu opens, and the wait allows its size to be filled in
        // later.
        assertTrue(AppTestSupport.waitFor(() -> tip.getText().toString().endsWith("K") && Double.parseDouble(tip.getText().toString().replace("K", "")) >= 300));
        clickMenu(main, R.id.ClearItem);
        assertTrue(toastShows("清理完成！"));
        assertFalse(junk.exists());
        // After clearing, the tip either changes unit or drops below 300.
        assertTrue(AppTestSupport.waitFor(() -> !tip.getText().toString().endsWith("K") || Double.parseDouble(tip.getText().toString().replace("K", "")) < 300));
    }

    @Test
    public void sixQuickTapsOnTheShelfTitleOpenTheDebugScreenWithItsTogglesAndClears() throws Exception {
        MainActivity main = main();
        AppTestSupport.settle(); // the tabs' first loads run now, so the six taps below stay within 800 ms of each other
        View title = null;
        // The shelf fragment's title bar is found among the main activity's fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof BookShelfFragment) title = f.getView().findViewById(R.id.MainTitleBar);
        }
        // Five taps start nothing; the sixth opens the debug screen.
        for (int k = 0; k < 5; k++) AppTestSupport.tap(title);
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        AppTestSupport.tap(title);
        AppInfoActivity debug = follow(main, AppInfoActivity.class);
        // the local vip switches stay hidden: nothing here makes a user paid
        assertEquals(View.GONE, debug.findViewById(R.id.openVip).getVisibility());
        assertEquals(View.GONE, debug.findViewById(R.id.closeVip).getVisibility());

        boolean log = AppLog.isFileLogEnabled();
        // Each toggle is tapped twice, so the flag ends as the test found it.
        AppTestSupport.tap(debug.findViewById(R.id.logable));
        assertEquals(!log, AppLog.isFileLogEnabled());
        // The label names the new state, closed when logging was on before the tap.
        assertEquals(log ? "Log缓存已关闭" : "Log缓存已开启", ((TextView) debug.findViewById(R.id.logable)).getText().toString());
        AppTestSupport.tap(debug.findViewById(R.id.logable));
        boolean render = GlobalApp.sPrivacyAccepted;
        AppTestSupport.tap(debug.findViewById(R.id.AdDataRenderPoint));
        assertEquals(!render, GlobalApp.sPrivacyAccepted);
        AppTestSupport.tap(debug.findViewById(R.id.AdDataRenderPoint));

        // A last-access date is already recorded; its clear button empties it.
        assertFalse(SettingsPrefs.getInstance().getString("LAST_ACCESS_DATE").isEmpty());
        AppTestSupport.tap(debug.findViewById(R.id.btn_clear_last_visit_date));
        assertTrue(SettingsPrefs.getInstance().getString("LAST_ACCESS_DATE").isEmpty());
        // A cached hot recommendation is planted so its clearing can be seen.
        CacheFilePrefs.getInstance().setString("cache_hot_rec", "{}");
        AppTestSupport.tap(debug.findViewById(R.id.btn_clear_rec_cache));
        assertEquals("", CacheFilePrefs.getInstance().readString("cache_hot_rec"));
        AppTestSupport.tap(debug.findViewById(R.id.btn_clear_ad_cache));
        AppTestSupport.tap(debug.findViewById(R.id.exportADCache));
        AppTestSupport.tap(debug.findViewById(R.id.clearlog));
        // The other buttons are only tapped; a toast starting with the delete word marks that the
        // last one ran.
        assertTrue(AppTestSupport.waitFor(() -> toast().startsWith("删除")));
    }
}
