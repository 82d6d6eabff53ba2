/*
 * Drives the main screen's discovery tab under Robolectric against the BookServer that setUp
 * starts. One test checks page one, paging by pull-up, the hot-word search entry, a topic click
 * and the half-hour cache of page one. The other test opens a topic's detail screen and then a
 * book from it. The static helpers open the tab, scroll a row into view before reading it, and
 * take the next intent the application recorded. RankTest supplies the pull-up gesture, and every
 * count and title asserted is what the server returns.
 */
package com.pelsatra.reader.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.pelsatra.reader.rank.RankTest;
import com.pelsatra.reader.search.SearchActivity;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.FileHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FinderTest {
    /**
     * These are the texts the search bar may show as its hint; hotWordIn matches a TextView's text
     * against them exactly.
     */
    private static final List<String> HOT_WORDS = Arrays.asList("星河", "长安", "林北", "甜宠");


    /**
     * Each test needs the server running before any screen is built, because openFinderTab waits
     * on lists filled from it.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    /** Opens the main screen's discovery tab and waits until its list shows. */
    static FinderFragment openFinderTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switches to the discovery tab, so that its fragment is among the activity's fragments
        // searched next.
        main.findViewById(R.id.RadioButtonFind).performClick();
        FinderFragment finder = null;
        // Keeps the last FinderFragment found; if none is attached, finder stays null and the next
        // line throws NullPointerException.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof FinderFragment) finder = (FinderFragment) f;
        final RecyclerView list = finder.mRecyclerView;
        // More than one child means the banner row and at least one topic row have been laid out,
        // not just that the adapter is set.
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1));
        return finder;
    }

    /**
     * Scrolls a position into view and returns its row view. The holder lookup returns null for a
     * position that is not laid out, so a wait sits between the scroll and the lookup.
     */
    static View row(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        AppTestSupport.waitFor(() -> true);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Searches the title bar depth-first for the first TextView whose text is one of HOT_WORDS,
     * and returns null when none is found.
     */
    static TextView hotWordIn(ViewGroup bar) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            if (v instanceof TextView && HOT_WORDS.contains(((TextView) v).getText().toString())) return (TextView) v;
            // A nested match is searched twice, once to test it and once to return it; both
            // searches yield the same view.
            if (v instanceof ViewGroup && hotWordIn((ViewGroup) v) != null) return hotWordIn((ViewGroup) v);
        }
        return null;
    }

    /**
     * Returns and removes the oldest intent the application recorded as started, so each click's
     * intent is read exactly once and in order; it returns null if nothing was started.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void discoveryTabFillsPagesSearchesWithAHotWordAndCachesPageOne() throws Exception {
        FinderFragment finder = openFinderTab();
        RecyclerView list = finder.mRecyclerView;
        // Page one yields four rows: position 0 holds the banner pager with three slides, and
        // position 1 the first topic.
        assertEquals(4, list.getAdapter().getItemCount());
        ViewPager banner = row(list, 0).findViewById(R.id.bannerView);
        assertEquals(3, banner.getAdapter().getCount());
        assertEquals("玄幻精选", text(row(list, 1), R.id.title));

        // Pulling up loads page two, which adds three rows, so 4 becomes 7 and the new last topic
        // sits at position 6.
        RankTest.pullUp(list, (View) finder.mRefreshLayout);
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("校园精选", text(row(list, 6), R.id.title));

        // Whichever hot word the bar shows, clicking it must start SearchActivity with that same
        // word as the hint extra.
        TextView hint = hotWordIn(finder.mMainTitleBar);
        assertNotNull(hint);
        hint.performClick();
        Intent search = nextStarted();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(hint.getText().toString(), search.getStringExtra("hint"));

        // Row 2 is a topic whose zid is 2, and the topic screen receives it as the int extra zid.
        row(list, 2).performClick();
        Intent topic = nextStarted();
        assertEquals(FinderDetailActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(2, topic.getIntExtra("zid", 0));

        // Page 1 is kept 30 minutes: a fresh cache shows as it is, an older one is fetched again.
        String path = CachePaths.getFinderCachePath();
        // The tab wrote page one to this JSON file when it first opened: cache_finder holds the
        // payload as a string, and cache_finder_time holds its save time in seconds.
        JSONObject cache = new JSONObject(FileHelper.readText(path, "utf-8"));
        cache.put("cache_finder", cache.getString("cache_finder").replace("玄幻精选", "缓存专题"));
        // Only the payload changes, so the save time is still recent and the reopened tab must
        // show the edited title without fetching.
        FileHelper.writeBytes(path, cache.toString().getBytes());
        assertEquals("缓存专题", text(row(openFinderTab().mRecyclerView, 1), R.id.title));
        // Backdating to 1860 seconds (31 minutes) ago puts the cache past the 30-minute limit but
        // keeps the edited payload, so the original title can only come from a new fetch.
        cache.put("cache_finder_time", DateUtil.currentTimeSeconds() - 31 * 60);
        FileHelper.writeBytes(path, cache.toString().getBytes());
        assertEquals("玄幻精选", text(row(openFinderTab().mRecyclerView, 1), R.id.title));
    }

    @Test
    public void topicDetailListsItsBooks() throws Exception {
        FinderFragment finder = openFinderTab();
        // Row 1 is the first topic on page one, and its title must appear in
        // AppTestSupport.describe's text of the detail screen.
        row(finder.mRecyclerView, 1).performClick();
        final FinderDetailActivity detail = Robolectric.buildActivity(FinderDetailActivity.class, nextStarted()).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> detail.mRecyclerView.getAdapter() != null && detail.mRecyclerView.getChildCount() > 1));
        assertTrue(AppTestSupport.describe(detail).contains("玄幻精选"));
        // There are nine rows: position 0 carries the topic's description and position 8 the last
        // book, whose click opens BookDetailActivity with id 1008 and from 7.
        assertEquals(9, detail.mRecyclerView.getAdapter().getItemCount());
        assertEquals("最好看的玄幻小说都在这里", text(row(detail.mRecyclerView, 0), R.id.desc));
        View book = row(detail.mRecyclerView, 8);
        assertEquals("九天神帝", text(book, R.id.name));
        book.performClick();
        Intent open = nextStarted();
        assertEquals(BookDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1008, open.getIntExtra("id", 0));
        assertEquals(7, open.getIntExtra("from", 0));
    }
}
