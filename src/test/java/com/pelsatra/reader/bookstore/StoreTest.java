/*
 * Robolectric tests for the store tab against the server AppTestSupport starts, covering which
 * section adapters each page builds, what each cell opens, the list screens, paging and refresh,
 * the half-hour first-page cache, ads dropping out once no-ad time begins, and the header buttons.
 * setUp logs in and builds MainActivity, and reopen rebuilds it and taps the store tab. store and
 * page find fragments. adapters reads the simple class names of the vlayout DelegateAdapter's
 * sub-adapters. Tests compare that list with PAGE_ONE both to tell when the first page has arrived
 * and to check its shape.
 */
package com.pelsatra.reader.bookstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.fenbetec.ad.AdSlotTest;
import com.pelsatra.reader.AppTestSupport;
import com.pelsatra.reader.MainActivity;
import com.pelsatra.reader.R;
import com.pelsatra.reader.bookdetail.BookDetailActivity;
import com.pelsatra.reader.bookshelf.ShelfTest;
import com.pelsatra.reader.bookshelf.store.ShelfBookManager;
import com.pelsatra.reader.common.BaseRecyclerFragment;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.finder.FinderDetailActivity;
import com.pelsatra.reader.lib.app.SlidingFragmentActivity;
import com.pelsatra.reader.read.ReadActivity;
import com.pelsatra.reader.search.SearchActivity;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.FileHelper;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * The sub-adapters the server's first page produces, in order. List equality checks order and
     * the repeated Divider and Ad entries. The load-more test uses its size of 15 to find where
     * appended sections begin.
     */
    private static final List<String> PAGE_ONE = Arrays.asList("BannerAdapter", "NavigatorAdapter", "Column4xRow2Adapter", "AdAdapter",
            "DividerAdapter", "OnePlusAndColumn4xRow1Adapter", "Column2xRow2Adapter", "Column4xRow1Adapter", "HorizontalScrollAdapter",
            "PictureGridColumn2xRow2Adapter", "MixedHorizontalScrollAdapter", "LinearAdapter", "DividerAdapter", "AdAdapter", "DividerAdapter");

    /**
     * reopen replaces this field, so store() and next() always act on the newest activity.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.login();
        // The first start of the day opens the store tab.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.settle();
    }

    /** The app started again the same day: it opens on the shelf, and the reader taps the store tab. */
    private void reopen() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.RadioButtonStore).performClick();
        AppTestSupport.settle();
    }

    private BookStoreFragment store() {
        // Throws instead of returning null, so a missing store fails with a clear message.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof BookStoreFragment) return (BookStoreFragment) f;
        throw new AssertionError("no store");
    }

    private BaseRecyclerFragment page(Class<?> type) {
        for (Fragment f : store().getChildFragmentManager().getFragments()) if (type.isInstance(f)) return (BaseRecyclerFragment) f;
        throw new AssertionError("no " + type);
    }

    private static List<String> adapters(BaseRecyclerFragment page) {
        // The cast holds only once the page has set its DelegateAdapter. Sub-adapters are read by
        // index, in display order.
        DelegateAdapter delegate = (DelegateAdapter) page.mRecyclerView.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < delegate.getAdaptersCount(); i++) names.add(delegate.findAdapterByIndex(i).getClass().getSimpleName());
        return names;
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Each shown text is wrapped in brackets, so "[龙渊剑歌]" matches only a whole text and not
        // part of a longer one.
        if (view.isShown() && view instanceof TextView) sb.append('[').append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void eachPageFillsFromItsSectionsByType() throws Exception {
        ViewPager pager = store().getView().findViewById(R.id.ViewPager);
        Class<?>[] pages = {HotBookStoreFragment.class, BoyBookStoreFragment.class, GirlBookStoreFragment.class};
        String[] shown = {"[龙渊剑歌]", "[龙渊剑歌]", "[倾城月]"};
        for (int i = 0; i < 3; i++) {
            // Passing false switches pages at once, with no smooth scroll, so the page fragment
            // can be looked up straight away.
            pager.setCurrentItem(i, false);
            BaseRecyclerFragment page = page(pages[i]);
            assertTrue(pages[i].getSimpleName(), AppTestSupport.waitFor(() -> adapters(page).equals(PAGE_ONE)));
            assertTrue(texts(page.getView()).contains(shown[i]));
            assertTrue(texts(page.getView()).contains("[主编力荐]"));
        }
        // No text on the girls' page contains 龙渊, so each page fills only from its own sections.
        assertFalse(texts(page(GirlBookStoreFragment.class).getView()).contains("龙渊"));
    }

    @Test
    public void cellsOpenWhatTheirRecommendSays() throws Exception {
        View hot = page(HotBookStoreFragment.class).getView();
        assertTrue(AppTestSupport.waitFor(() -> texts(hot).contains("[龙渊剑歌]")));
        ShelfTest.click(hot, "龙渊剑歌");
        // Each intent is removed as it is read, so the next click's intent is read fresh.
        Intent detail = next();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        ShelfTest.click(hot, "更多");
        assertEquals(MoreOfRecommendActivity.class.getName(), next().getComponent().getClassName());
        ShelfTest.click(hot, "完本精选");
        assertEquals(BookListActivity.class.getName(), next().getComponent().getClassName());
        ShelfTest.click(hot, "热门专题");
        assertEquals(TopicListActivity.class.getName(), next().getComponent().getClassName());

        // From a context that is not an activity (a push, a launch dialog): the screens still open.
        Application app = RuntimeEnvironment.getApplication();
        Recommend read = new Recommend(Recommend.BOOK);
        read.readflag = 1;
        read.book.id = 1002;
        Recommend topic = new Recommend(Recommend.FINDER);
        topic.topicInfo.id = 2;
        Recommend.onClick(app, read);
        assertEquals(ReadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Recommend.onClick(app, topic);
        assertEquals(FinderDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsFromMoreAndNavigatorShowTheGroupAndAddToShelf() throws Exception {
        Activity list = Robolectric.buildActivity(BookListActivity.class, BookListActivity.newIntent(main, 901, "完本精选")).setup().get();
        RecyclerView rows = list.findViewById(R.id.RecyclerView);
        // The row count is 12, and the book-list screen shows completed books.
        assertTrue(AppTestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 12));
        AppTestSupport.settle();
        assertTrue(texts(rows).contains("[已完结]"));
        View first = rows.getLayoutManager().findViewByPosition(0);
        String title = ((TextView) first.findViewById(R.id.title)).getText().toString();
        first.findViewById(R.id.shelf).performClick();
        assertTrue(AppTestSupport.waitFor(() -> ShelfBookManager.getCachedBooks().stream().anyMatch(b -> b.title.equals(title))));
        // Once the book is on the shelf, the row's shelf button is hidden.
        assertTrue(AppTestSupport.waitFor(() -> !first.findViewById(R.id.shelf).isShown()));

        Activity more = Robolectric.buildActivity(MoreOfRecommendActivity.class, MoreOfRecommendActivity.createIntent(main, 103, "主编力荐")).setup().get();
        RecyclerView moreRows = more.findViewById(R.id.RecyclerView);
        assertTrue(AppTestSupport.waitFor(() -> moreRows.getAdapter() != null && moreRows.getAdapter().getItemCount() == 12));
        AppTestSupport.settle();
        assertTrue(texts(moreRows).contains("[龙渊剑歌]"));

        Activity topics = Robolectric.buildActivity(TopicListActivity.class, TopicListActivity.newIntent(main, 902, "热门专题")).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> texts(topics.getWindow().getDecorView()).contains("[都市精选]")));
        ShelfTest.click(topics.getWindow().getDecorView(), "都市精选");
        Intent open = shadowOf(topics).getNextStartedActivity();
        assertEquals(FinderDetailActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void loadMoreAddsTheNextPageAndPullRefreshStartsOver() throws Exception {
        BaseRecyclerFragment hot = page(HotBookStoreFragment.class);
        assertTrue(AppTestSupport.waitFor(() -> adapters(hot).equals(PAGE_ONE)));
        SmartRefreshLayout refresh = hot.getView().findViewById(R.id.RefreshLayout);
        hot.mRecyclerView.scrollToPosition(hot.mRecyclerView.getAdapter().getItemCount() - 1);
        AppTestSupport.settle();
        AppTestSupport.drag(refresh, refresh.getHeight() / 2f, -600);
        // Loading more appends the next page's two sections after the first page, 15 + 2 = 17,
        // without rebuilding what was there.
        assertTrue(AppTestSupport.waitFor(() -> adapters(hot).size() == PAGE_ONE.size() + 2));
        assertEquals(Arrays.asList("LinearAdapter", "Column4xRow2Adapter"), adapters(hot).subList(PAGE_ONE.size(), PAGE_ONE.size() + 2));

        hot.mRecyclerView.scrollToPosition(0);
        AppTestSupport.settle();
        AppTestSupport.drag(refresh, refresh.getHeight() / 2f, 600);
        // Pulling to refresh rebuilds the list from page one, so the appended sections are gone.
        assertTrue(AppTestSupport.waitFor(() -> adapters(hot).equals(PAGE_ONE)));
    }

    @Test
    public void firstPageIsCachedForHalfAnHour() throws Exception {
        BaseRecyclerFragment hot = page(HotBookStoreFragment.class);
        assertTrue(AppTestSupport.waitFor(() -> adapters(hot).equals(PAGE_ONE)));
        JSONObject cache = new JSONObject(FileHelper.readText(CachePaths.getHotBookStorePath(), "utf-8"));
        // The cache stores its own write time in seconds. A gap under 5 shows it was written by
        // this load.
        assertTrue(DateUtil.currentTimeSeconds() - cache.getInt("hot_rec_time") < 5);
        String marked = cache.toString().replace("主编力荐", "缓存里的标题");
        FileHelper.writeBytes(CachePaths.getHotBookStorePath(), marked.getBytes("utf-8"));

        reopen();
        assertTrue(AppTestSupport.waitFor(() -> texts(page(HotBookStoreFragment.class).getView()).contains("[缓存里的标题]")));

        // 1801 seconds is 30 minutes and 1 second old, just past the cache's half hour, so the
        // next open asks the server and the marker is replaced.
        JSONObject old = new JSONObject(marked).put("hot_rec_time", DateUtil.currentTimeSeconds() - 1801);
        FileHelper.writeBytes(CachePaths.getHotBookStorePath(), old.toString().getBytes("utf-8"));
        reopen();
        assertTrue(AppTestSupport.waitFor(() -> texts(page(HotBookStoreFragment.class).getView()).contains("[主编力荐]")));
    }

    @Test
    @Config(qualifiers = "w400dp-h3000dp")
    public void noAdTimeBeginningWhileTheFeedAdShowsLeavesThePageShowingItsBooks() throws Exception {
        BaseRecyclerFragment hot = page(HotBookStoreFragment.class);
        assertTrue(AppTestSupport.waitFor(() -> adapters(hot).equals(PAGE_ONE)));
        AdSlotTest.assertSlotsShown(hot.getView(), "6");
        // As the reader's verified reward video and the debug screen's 开通会员 begin it.
        UserAccount.getInstance().vipEnd = DateUtil.currentTimeSeconds() + 3600;
        // The page reacts to this Message on the default EventBus. Its what value is passed as
        // written.
        EventBus.getDefault().post(Message.obtain(null, 2147483634));
        // The ads are removed but the books stay, so the page keeps showing its content.
        assertTrue(AppTestSupport.waitFor(() -> adapters(hot).contains("LinearAdapter") && !adapters(hot).contains("AdAdapter")
                && texts(hot.getView()).contains("[龙渊剑歌]")));
    }

    @Test
    public void avatarTogglesSideMenuAndSearchOpensSearch() throws Exception {
        View storeView = store().getView();
        // The menu starts closed. Each tap on the avatar toggles it, and settle lets the slide
        // finish before the check.
        assertFalse(((SlidingFragmentActivity) main).getSlidingMenu().isMenuShowing());
        storeView.findViewById(R.id.head).performClick();
        AppTestSupport.settle();
        assertTrue(main.getSlidingMenu().isMenuShowing());
        storeView.findViewById(R.id.head).performClick();
        AppTestSupport.settle();
        assertFalse(main.getSlidingMenu().isMenuShowing());
        storeView.findViewById(R.id.search).performClick();
        assertEquals(SearchActivity.class.getName(), next().getComponent().getClassName());
    }
}
