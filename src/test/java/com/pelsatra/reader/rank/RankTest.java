/*
 * Drives the main screen's rank tab and the list screens it opens, under Robolectric against the
 * BookServer that setUp starts. openRankTab stores the preferred sex before building MainActivity,
 * then finds whichever page the tab's ViewPager currently shows. Tests click that page's rank
 * buttons or category rows, then pass the next started intent to open, which builds the named
 * BaseRecyclerActivity and waits for rows. pullUp, also used by FinderTest, drags a list at its
 * end to load one more page. The tests cover the girls' page cache, paging, opening book detail
 * and the category filter dialog.
 */
package com.pelsatra.reader.rank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsatra.reader.AppTestSupport;
import com.pelsatra.reader.MainActivity;
import com.pelsatra.reader.R;
import com.pelsatra.reader.bookdetail.BookDetailActivity;
import com.pelsatra.reader.common.BaseRecyclerActivity;
import com.pelsatra.reader.common.BaseRecyclerFragment;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.FileHelper;
import com.pelsatra.reader.util.SettingsPrefs;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RankTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    /** Opens the main screen's rank tab and waits until its visible page shows its category grid. */
    static BaseRecyclerFragment openRankTab(int preferSex) throws Exception {
        // The preference is written before MainActivity is built, so the page the rank tab opens
        // on follows it: 2 gives GirlFragment and 1 gives BoyFragment in the test below.
        SettingsPrefs.getInstance().putInt3("KEY_PREFER_SEX", preferSex);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.RadioButtonSort).performClick();
        RankFragment rank = null;
        // Keeps the last RankFragment attached; if none is attached, rank stays null and the next
        // lines throw NullPointerException.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof RankFragment) rank = (RankFragment) f;
        final RankFragment tab = rank;
        final ViewPager pager = rank.getView().findViewById(R.id.ViewPager);
        // A one-element array lets the lambda store the page it found, since a lambda cannot
        // assign a local variable.
        final BaseRecyclerFragment[] page = new BaseRecyclerFragment[1];
        assertTrue(AppTestSupport.waitFor(() -> {
            // FragmentPagerAdapter tags each page fragment as android:switcher:<pager
            // id>:<position>, so this lookup finds the current page. It is repeated on every poll
            // because the page may not be attached yet.
            page[0] = (BaseRecyclerFragment) tab.getChildFragmentManager()
                    .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
            // The page counts as shown once its adapter has more than one item and more than one
            // row view exists: the rank buttons row plus at least one category.
            return page[0] != null && page[0].mRecyclerView.getAdapter() != null
                    && page[0].mRecyclerView.getAdapter().getItemCount() > 1 && page[0].mRecyclerView.getChildCount() > 1;
        }));
        return page[0];
    }

    /**
     * Scrolls a position into view and waits once so its holder can be laid out, then reads that
     * row's TextView with the given id; the lookup returns null for a row that is not laid out.
     */
    static String text(RecyclerView list, int position, int id) throws Exception {
        list.scrollToPosition(position);
        AppTestSupport.waitFor(() -> true);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the screen an intent names and waits until its list has rows. */
    static BaseRecyclerActivity open(Intent intent) throws Exception {
        // The screen class comes from the intent's component name. asSubclass fails for a class
        // that is not an activity, and the cast fails for an activity that is not a
        // BaseRecyclerActivity.
        final BaseRecyclerActivity a = (BaseRecyclerActivity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Waits for at least one item and one row view, so callers can read row 0 at once.
        assertTrue(AppTestSupport.waitFor(() -> a.mRecyclerView.getAdapter().getItemCount() > 0 && a.mRecyclerView.getChildCount() > 0));
        return a;
    }

    /** Scrolls to the list's end and drags it up like a finger, then waits for the next page. */
    public static void pullUp(final RecyclerView list, View refresh) throws Exception {
        // The count before the drag is the baseline. The wait below succeeds only once the adapter
        // grows past it, and the assertion fails if no further page arrives.
        final int before = list.getAdapter().getItemCount();
        // Scrolling to the last row first means the upward drag starts with the list already at
        // its end.
        list.scrollToPosition(before - 1);
        AppTestSupport.waitFor(() -> true);
        // The drag starts 20 pixels above the refresh view's bottom edge and moves by -360, that
        // is, upward.
        AppTestSupport.drag(refresh, refresh.getHeight() - 20, -360);
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() > before));
    }

    static void clickRow(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        AppTestSupport.waitFor(() -> true);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void rankTabOpensThePreferredSexPageWithRanksAndCategoriesCachedHalfAnHour() throws Exception {
        // Preference 2 opens the girls' page, which has four rows: the rank buttons at position 0
        // and categories from position 1.
        BaseRecyclerFragment girl = openRankTab(2);
        assertTrue(girl instanceof GirlFragment);
        assertEquals(4, girl.mRecyclerView.getAdapter().getItemCount());
        assertEquals("古言", text(girl.mRecyclerView, 1, R.id.title));
        // The title must also be shown and have a width, which checks that the row was laid out
        // and not only bound with text.
        View name = girl.mRecyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title);
        assertTrue(name.isShown() && name.getWidth() > 0);
        for (int id : new int[]{R.id.collect, R.id.finish, R.id.update, R.id.pursue})
            assertTrue(girl.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(id).isShown());

        // A cache younger than 30 minutes is shown as it is; an older one is fetched again.
        String path = CachePaths.getGirlBookRankPath();
        // The page saved its payload as the string girl_sort and its save time in seconds as
        // girl_sort_time. Editing only the payload keeps the save time recent, so the edited name
        // must show.
        JSONObject cache = new JSONObject(FileHelper.readText(path, "utf-8"));
        cache.put("girl_sort", cache.getString("girl_sort").replace("古言", "缓存"));
        FileHelper.writeBytes(path, cache.toString().getBytes());
        assertEquals("缓存", text(openRankTab(2).mRecyclerView, 1, R.id.title));
        // Backdating by 31 minutes (1860 seconds) passes the 30-minute limit, so the original name
        // can only come from a new fetch.
        cache.put("girl_sort_time", DateUtil.currentTimeSeconds() - 31 * 60);
        FileHelper.writeBytes(path, cache.toString().getBytes());
        assertEquals("古言", text(openRankTab(2).mRecyclerView, 1, R.id.title));

        BaseRecyclerFragment boy = openRankTab(1);
        assertTrue(boy instanceof BoyFragment);
        assertEquals("玄幻", text(boy.mRecyclerView, 1, R.id.title));
    }

    @Test
    public void rankListPagesThroughTheRankAndOpensBookDetail() throws Exception {
        BaseRecyclerFragment boy = openRankTab(1);
        // In row 0 of the boys' page, finish opens a list of ten finished books and collect opens
        // twenty with more to page in.
        BaseRecyclerActivity list = open(nextStartedAfter(boy, R.id.finish));
        assertTrue(AppTestSupport.describe(list).contains("完结经典榜"));
        assertEquals(10, list.mRecyclerView.getAdapter().getItemCount());
        assertEquals("已完结", text(list.mRecyclerView, 0, R.id.finish));

        list = open(nextStartedAfter(boy, R.id.collect));
        assertEquals(20, list.mRecyclerView.getAdapter().getItemCount());
        // One pull-up adds a page of ten, taking 20 to 30, and the refresh layout must be back in
        // its idle None state after the load.
        pullUp(list.mRecyclerView, list.mRefreshLayout);
        assertEquals(30, list.mRecyclerView.getAdapter().getItemCount());
        assertTrue(list.mRefreshLayout.getState() == RefreshState.None);
        assertEquals("万古至尊", text(list.mRecyclerView, 29, R.id.title));
        clickRow(list.mRecyclerView, 29);
        Intent detail = nextStarted();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Position 29 is the last row loaded; its book opens with id 1029, from 8, and rec_id "1"
        // as a string.
        assertEquals(1029, detail.getIntExtra("id", 0));
        assertEquals(8, detail.getIntExtra("from", 0));
        assertEquals("1", detail.getStringExtra("rec_id"));
    }

    /**
     * Clicks a rank button in row 0 of the page and returns the intent it started. The row must
     * already be laid out, which openRankTab ensures.
     */
    static Intent nextStartedAfter(BaseRecyclerFragment page, int button) {
        page.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(button).performClick();
        return nextStarted();
    }

    @Test
    public void categoryListPagesAndItsFilterChangesTheList() throws Exception {
        BaseRecyclerFragment boy = openRankTab(1);
        // Row 1 of the boys' page is a category. Its list shows twenty books, and one pull-up adds
        // only two, taking 20 to 22.
        clickRow(boy.mRecyclerView, 1);
        final BaseRecyclerActivity list = open(nextStarted());
        assertEquals(20, list.mRecyclerView.getAdapter().getItemCount());
        pullUp(list.mRecyclerView, list.mRefreshLayout);
        assertEquals(22, list.mRecyclerView.getAdapter().getItemCount());

        // The filter entry is the title bar's right text, and it must be shown before the click.
        assertTrue(AppTestSupport.waitFor(() -> list.mTitleBar.getRightTextView().isShown()));
        list.mTitleBar.getRightTextView().performClick();
        // The filter opens as a dialog, and its options are looked up in that dialog's window.
        View panel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ViewGroup options = panel.findViewById(R.id.options);
        // Every child of options is cast to TextView; each one whose text matches is clicked, and
        // then confirm applies the choice.
        for (int i = 0; i < options.getChildCount(); i++)
            if ("完结".equals(((TextView) options.getChildAt(i)).getText().toString())) options.getChildAt(i).performClick();
        panel.findViewById(R.id.confirm).performClick();
        // The filtered list has eight books, each showing the finished label, and its last row
        // still opens book detail.
        assertTrue(AppTestSupport.waitFor(() -> list.mRecyclerView.getAdapter().getItemCount() == 8));
        for (int i = 0; i < 8; i++) assertEquals("已完结", text(list.mRecyclerView, i, R.id.finish));
        clickRow(list.mRecyclerView, 7);
        assertEquals(BookDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
