/*
 * Robolectric tests of the reading screen against the local book server, run with native graphics
 * so text is measured and paginated for real. Helpers reach into the page view's PageLoader by
 * reflection, reading its private curPage and curChapter fields, so tests can compare the shown
 * page with the chapter title and text the server itself reports. open waits until the current
 * page has lines, and only from then do the other helpers return usable values; the touch helpers
 * send synthetic finger events to the page view to turn pages. Flip mode, text size and line
 * spacing are settings that outlast a test, so the tests that change them end by moving them back.
 */
package com.pelsatra.reader.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.pelsatra.reader.AppTestSupport;
import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.bookdetail.BookDetailActivity;
import com.pelsatra.reader.bookdetail.CatalogActivity;
import com.pelsatra.reader.bookshelf.store.ShelfBookManager;
import com.pelsatra.reader.bookshelf.store.ShelfBookRepository;
import com.pelsatra.reader.catalog.AssetBookImporter;
import com.pelsatra.reader.catalog.DirCache;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.read.constant.ContentState;
import com.pelsatra.reader.read.constant.FlipMode;
import com.pelsatra.reader.read.loader.PageLoader;
import com.pelsatra.reader.read.page2.Page;
import com.pelsatra.reader.read.page2.PageResult;
import com.pelsatra.reader.read.page2.TextLine;
import com.pelsatra.reader.read.view.PageView;
import com.pelsatra.reader.read.view.ReadSettings;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bookserver.BookServer;

import java.lang.reflect.Field;

/** The reader against the book server stand-in: open, show, page, settings, vip, progress, end page, error report, asset books. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadTest {
    private BookServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    private static Book book(int id, int lastOrder) {
        Book b = new Book();
        b.id = id;
        b.lastOrder = lastOrder;
        return b;
    }

    private static Object field(ReadActivity a, String name) throws Exception {
        // Looks the field up by name on PageLoader; a missing name throws NoSuchFieldException and
        // fails the test.
        Field f = PageLoader.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(loader(a));
    }

    private static Page page(ReadActivity a) throws Exception {
        // Null before the first page is built, which is why every wait checks it for null before
        // reading lines.
        return (Page) field(a, "curPage");
    }

    private static PageResult chapter(ReadActivity a) throws Exception {
        return (PageResult) field(a, "curChapter");
    }

    private static PageLoader loader(ReadActivity a) {
        return pageView(a).getPageLoader();
    }

    private static PageView pageView(ReadActivity a) {
        return a.findViewById(R.id.PageView);
    }

    private static String text(Page p) {
        StringBuilder sb = new StringBuilder();
        for (TextLine l : p.lines) sb.append(l.text);
        // The joined lines with full-width spaces (U+3000) taken out, so the text can be found
        // inside the server's chapter text.
        return sb.toString().replace("\u3000", "");
    }

    /** The reader once the current chapter's text is paginated onto the shown page. */
    private static ReadActivity open(ActivityController<ReadActivity> c) throws Exception {
        final ReadActivity read = c.setup().get();
        // Waits for a non-empty page, since the chapter text arrives and is paginated after setup
        // returns.
        assertTrue(AppTestSupport.waitFor(() -> page(read) != null && !page(read).lines.isEmpty()));
        return read;
    }

    /** The page shown holds the chapter's text from where that page starts, under the chapter's title. */
    private void assertShows(ReadActivity read, int wid, int order) throws Exception {
        assertEquals(server.chapterTitle(order), chapter(read).title);
        // The chapter's newlines are removed because the joined page lines carry none; the shown
        // text must then be a substring of the whole chapter.
        String all = server.chapterText(wid, order).replace("\n", "");
        String shown = text(page(read));
        assertFalse(shown.isEmpty());
        assertTrue(shown, all.contains(shown));
        // On a chapter's first page the first title line is the chapter title and the text must
        // start at the chapter's beginning.
        if (page(read).index == 0) {
            assertEquals(server.chapterTitle(order), page(read).titleLines.get(0).text);
            assertTrue(all.startsWith(shown));
        }
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up carry the same time, so a tap made of two calls has no duration; each event
        // is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap near the bottom right: forward in every flip mode. */
    private static void tapForward(PageView v) {
        // 90% across and 90% down, inside the bottom-right area.
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() * 0.9f, v.getHeight() * 0.9f);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() * 0.9f, v.getHeight() * 0.9f);
    }

    /** A drag forward: leftwards, or upwards when scrolling. */
    private static void dragForward(PageView v, boolean vertical) {
        float w = v.getWidth(), h = v.getHeight();
        // Starts at 80% of the width, or of the height when scrolling, then moves with f = 0.8 − k
        // × 0.2 to 60%, 40% and 20%, and lifts at 20%.
        touch(v, MotionEvent.ACTION_DOWN, vertical ? w / 2 : w * 0.8f, vertical ? h * 0.8f : h / 2);
        for (int k = 1; k <= 3; k++) {
            float f = 0.8f - k * 0.2f;
            touch(v, MotionEvent.ACTION_MOVE, vertical ? w / 2 : w * f, vertical ? h * f : h / 2);
        }
        touch(v, MotionEvent.ACTION_UP, vertical ? w / 2 : w * 0.2f, vertical ? h * 0.2f : h / 2);
    }

    @Test
    public void opensAtTheChapterChosenInTheCatalog() throws Exception {
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, CatalogActivity.createIntent(app, book(1002, 0))).setup().get();
        final RecyclerView list = catalog.findViewById(R.id.RecyclerView);
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 6));
        // A fixed 320 by 480 layout creates the rows as children; child 1 is the second chapter.
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        list.getChildAt(1).performClick();
        ReadActivity read = open(Robolectric.buildActivity(ReadActivity.class, shadowOf(catalog).getNextStartedActivity()));
        // Chapter order 2 of book 1002, the row that was tapped; the catalog started the reader at
        // it.
        assertShows(read, 1002, 2);
        // the text came through pay_single_cont and is now cached for the next time
        assertTrue(DirCache.hasChapter("1002", "100202"));
    }

    @Test
    public void pagesForwardIntoTheNextChapterInEachFlipMode() throws Exception {
        ReadActivity read = open(Robolectric.buildActivity(ReadActivity.class, ReadActivity.createIntent(app, book(1003, 0))));
        PageView view = pageView(read);
        int chapter = 0, pageNo = 0;
        // Eight turns, two per flip mode in FlipMode's order: turn / 2 picks the mode (turns 0 and
        // 1 the first, 6 and 7 the fourth), even turns tap and odd turns drag.
        for (int turn = 0; turn < 8; turn++) {
            FlipMode mode = FlipMode.values()[turn / 2];
            ReadSettings.setFlipMode(mode.getIndex());
            // Called after each setFlipMode so the next turn uses the mode just set.
            view.createPageAnimation();
            if (turn % 2 == 0) tapForward(view);
            else dragForward(view, mode == FlipMode.SCROLL);
            final ReadActivity r = read;
            assertTrue(AppTestSupport.waitFor(() -> page(r) != null && !page(r).lines.isEmpty()));
            if (mode == FlipMode.NONE) {
                // With no motion, a single computeScroll must end the turn.
                view.computeScroll();
                assertFalse("a turn with no motion ends on the next frame", view.isAnimating());
            }
            int c = loader(read).getPageIndex(), p = page(read).index;
            // A turn must either move one page on in the same chapter or land on page 0 of the
            // next; from chapter 0 page 3, only chapter 0 page 4 or chapter 1 page 0 pass.
            assertTrue(mode + " turn " + turn, c == chapter ? p == pageNo + 1 : c == chapter + 1 && p == 0);
            chapter = c;
            pageNo = p;
            // getPageIndex counts chapters from 0 while server orders start at 1, hence c + 1.
            assertShows(read, 1003, c + 1);
        }
        assertTrue("crossed into the next chapter", chapter >= 1);
        // Flip mode 0 is set again because the setting outlasts the test.
        ReadSettings.setFlipMode(0);
    }

    @Test
    public void textSizeAndLineSpaceRepaginate() throws Exception {
        // lastOrder 1 opens chapter order 2, as assertShows checks, so lastOrder counts from 0.
        final ReadActivity read = open(Robolectric.buildActivity(ReadActivity.class, ReadActivity.createIntent(app, book(1004, 1))));
        final int pages = chapter(read).getPageCount();
        int chars = page(read).lines.get(0).text.length();
        // A larger text size fits fewer characters per line, so the chapter needs more pages and
        // the first line gets shorter.
        read.findViewById(R.id.navLarger).performClick();
        assertTrue(AppTestSupport.waitFor(() -> chapter(read).getPageCount() > pages && page(read) != null));
        assertTrue(page(read).lines.get(0).text.length() < chars);
        assertShows(read, 1004, 2);

        final int lines = page(read).lines.size();
        // After navLineS the same page must hold more lines, and the text must still match chapter
        // 2.
        read.findViewById(R.id.navLineS).performClick();
        assertTrue(AppTestSupport.waitFor(() -> page(read) != null && page(read).lines.size() > lines));
        assertShows(read, 1004, 2);
        // The opposite buttons move size and spacing back before the test ends.
        read.findViewById(R.id.navSmaller).performClick();
        read.findViewById(R.id.navLineL).performClick();
    }

    @Test
    public void vipChapterShowsTheRefusalAndChargesNothing() throws Exception {
        // lastOrder 5 opens chapter 6, id 100106; its load must end in FAILURE with the 余额不足 toast
        // and leave nothing cached for that chapter.
        final ReadActivity read = Robolectric.buildActivity(ReadActivity.class, ReadActivity.createIntent(app, book(1001, 5))).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> chapter(read) != null && chapter(read).status == ContentState.FAILURE));
        assertEquals("余额不足，请充值", ShadowToast.getTextOfLatestToast());
        assertFalse(DirCache.hasChapter("1001", "100106"));
    }

    @Test
    public void leavingSavesThePositionAndReopeningRestoresIt() throws Exception {
        ActivityController<ReadActivity> c = Robolectric.buildActivity(ReadActivity.class, ReadActivity.createIntent(app, book(1005, 2)));
        final ReadActivity read = open(c);
        tapForward(pageView(read));
        assertTrue(AppTestSupport.waitFor(() -> page(read).index == 1));
        // The forward tap reaches page 1, whose start position must be above 0 so that restoring
        // it is a real check.
        final int pos = page(read).getStartPos();
        assertTrue(pos > 0);
        c.pause().stop().destroy();
        // Destroying the activity saves the position to the shelf repository off the main thread,
        // hence the wait.
        assertTrue(AppTestSupport.waitFor(() -> ShelfBookRepository.getBook(1005) != null));
        assertEquals(pos, ShelfBookRepository.getBook(1005).lastPos);

        // Opened with lastOrder 0, yet the reader must come back to chapter 2, page 1 and the same
        // start position, so the saved record decides where reading resumes.
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, BookDetailActivity.createIntent(app, book(1005, 0))).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> detail.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE));
        detail.findViewById(R.id.read).performClick();
        ReadActivity again = open(Robolectric.buildActivity(ReadActivity.class, shadowOf(detail).getNextStartedActivity()));
        assertEquals(2, loader(again).getPageIndex());
        assertEquals(1, page(again).index);
        assertEquals(pos, page(again).getStartPos());
    }

    @Test
    public void leavingABookNotOnTheShelfOffersToAddIt() throws Exception {
        final ReadActivity read = open(Robolectric.buildActivity(ReadActivity.class, ReadActivity.createIntent(app, book(1006, 0))));
        assertFalse(ShelfBookManager.isOnShelf(1006));
        View guide = read.findViewById(R.id.ReadGuide);
        // The reading guide, when present, is touched once first; Back then does not finish but
        // shows the add-to-shelf dialog, whose add button puts 1006 on the shelf and finishes.
        if (guide != null) touch(guide, MotionEvent.ACTION_DOWN, 10, 10);
        read.onBackPressed();
        assertFalse(read.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.add).performClick();
        assertTrue(AppTestSupport.waitFor(() -> ShelfBookManager.isOnShelf(1006)));
        assertTrue(read.isFinishing());
    }

    @Test
    public void theLastPageLeadsToTheEndPageWithRecommends() throws Exception {
        final ReadActivity read = open(Robolectric.buildActivity(ReadActivity.class, ReadActivity.createIntent(app, book(1007, 5))));
        // jumpToPage runs only after the catalog has loaded; lastOrder 5 is chapter 6, the last of
        // six, so the forward tap from its last page starts ReadEndActivity.
        assertTrue(AppTestSupport.waitFor(() -> loader(read).isCatalogLoaded()));
        loader(read).jumpToPage(chapter(read).getLastIndex());
        tapForward(pageView(read));
        Intent end = shadowOf(read).getNextStartedActivity();
        assertEquals(ReadEndActivity.class.getName(), end.getComponent().getClassName());
        ReadEndActivity endPage = Robolectric.buildActivity(ReadEndActivity.class, end).setup().get();
        final RecyclerView recs = endPage.findViewById(R.id.recommendContainer);
        assertTrue(AppTestSupport.waitFor(() -> recs.getAdapter() != null && recs.getAdapter().getItemCount() > 0));
        // The brackets come from describe's output, one pair per visible text.
        assertTrue(AppTestSupport.describe(endPage).contains("[完结撒花]"));
    }

    @Test
    public void reportsAChapterError() throws Exception {
        final ReadActivity read = open(Robolectric.buildActivity(ReadActivity.class, ReadActivity.createIntent(app, book(1008, 1))));
        read.findViewById(R.id.navError).performClick();
        Intent intent = shadowOf(read).getNextStartedActivity();
        final ReportChapterErrorActivity report = Robolectric.buildActivity(ReportChapterErrorActivity.class, intent).setup().get();
        // Option 2 is chosen, so err_type must contain 2, and the last feedback the server
        // recorded must name wid 1008 and cid 100802, chapter 2 of book(1008, 1).
        report.findViewById(R.id.option2).performClick();
        report.findViewById(R.id.submit).performClick();
        assertTrue(AppTestSupport.waitFor(report::isFinishing));
        JsonObject sent = server.feedbacks.get(server.feedbacks.size() - 1);
        assertEquals(1008, sent.get("wid").getAsInt());
        assertEquals(100802, sent.get("cid").getAsInt());
        assertTrue(sent.get("err_type").getAsString().contains("2"));

        // a report that the server rejects, or that cannot reach it, fails and leaves the screen open
        assertReportFails(book(9999, 0));
        ApiClient.setBaseUrl(AppTestSupport.deadServerUrl());
        try {
            assertReportFails(book(1008, 1));
        } finally {
            ApiClient.setBaseUrl(server.baseUrl());
        }
    }

    /** Submitting a report on book shows 提交失败！, closes the loading dialog and keeps the screen open. */
    private void assertReportFails(Book book) throws Exception {
        // Toasts are cleared first, so a 提交失败！ from the previous case can't end the wait early.
        ShadowToast.reset();
        final ReportChapterErrorActivity report = Robolectric.buildActivity(ReportChapterErrorActivity.class,
                ReportChapterErrorActivity.createIntent(app, book, 100802, 1)).setup().get();
        report.findViewById(R.id.option1).performClick();
        report.findViewById(R.id.submit).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "提交失败！".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(report.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void builtInAssetBooksReadOffline() throws Exception {
        // Imports the books bundled in the app's assets onto the shelf; book 1010 must be one of
        // them.
        assertTrue(AssetBookImporter.importAssetBooks(app, true));
        Book book = ShelfBookManager.getBook(1010);
        assertNotNull(book);
        // With nothing answering at the base URL, chapter 1 has to come from the imported files.
        ApiClient.setBaseUrl(AppTestSupport.deadServerUrl());
        try {
            ReadActivity read = open(Robolectric.buildActivity(ReadActivity.class, ReadActivity.createIntent(app, book)));
            assertEquals("第1章 初入江湖", chapter(read).title);
            // The page begins with the book title in 《》 and then the chapter heading, text only
            // the imported copy holds.
            assertTrue(text(page(read)).startsWith("《九天行》第1章 初入江湖。"));
        } finally {
            ApiClient.setBaseUrl(server.baseUrl());
        }
    }
}
