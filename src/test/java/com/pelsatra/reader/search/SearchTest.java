/*
 * Drives the search screen through Robolectric against the server that AppTestSupport.startServer
 * starts. Each test opens SearchActivity through its own intent and waits for the rank panel to
 * show. It then types, taps chips, suggestions or rows, or pulls for more, and checks the result
 * list, the search history database and the shelf. Results, chips and shelf changes arrive
 * asynchronously, so the helpers and tests poll with AppTestSupport.waitFor instead of asserting
 * at once. setUp empties the history and the shelf before every test, which is what lets the tests
 * assert exact counts.
 */
package com.pelsatra.reader.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsatra.reader.AppTestSupport;
import com.pelsatra.reader.R;
import com.pelsatra.reader.bookdetail.BookDetailActivity;
import com.pelsatra.reader.bookshelf.store.ShelfBookManager;
import com.pelsatra.reader.database.DatabaseManager;
import com.pelsatra.reader.entity.SearchWord;
import com.pelsatra.reader.view.flow.FlowLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The search screen against the book server stand-in, opened as the store's search button opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SearchTest {
    /**
     * Application context, used both to build the activity's intent and to read screens started
     * from the application instead of the activity.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Both stores start empty, so one saved word plus the hint gives exactly two history
        // chips.
        DatabaseManager.getSearchDatabase().clearAll();
        ShelfBookManager.clearAll();
    }

    /**
     * Runs the activity through create, start and resume, then treats a visible sort panel as the
     * sign that the first data has loaded; a failed wait fails the test here instead of at a later
     * lookup.
     */
    private SearchActivity open() throws Exception {
        final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, SearchActivity.newIntent(app)).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> activity.findViewById(R.id.searchSortPanel).getVisibility() == View.VISIBLE));
        return activity;
    }

    private static RecyclerView results(SearchActivity activity) {
        return activity.findViewById(R.id.searchResultRecyclerView);
    }

    /** The titles of the result rows laid out (the tall screen lays out a whole page). */
    private static List<String> titles(RecyclerView list) {
        // The list is measured and laid out by hand at its current size so that freshly changed
        // data is bound to child views before they are read.
        List<String> titles = new ArrayList<>();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are read in child order, which matches adapter order only while the list sits
            // at its top, as it does after a fresh search or scrollToPosition(0).
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /**
     * Works on any ViewGroup whose children each hold an R.id.textView, such as the history and
     * hot-search flows, keeping child order.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i).findViewById(R.id.textView)).getText().toString());
        }
        return texts;
    }

    /**
     * The search editor action is what submits the query; setText alone only drives the suggestion
     * list, which the suggestion test relies on.
     */
    private static void type(SearchActivity activity, String text) {
        EditText edit = activity.findViewById(R.id.EditText);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * True once the result area is visible and the adapter holds exactly count items, so count 0
     * checks an empty but visible result and not an unsearched screen.
     */
    private static boolean shown(SearchActivity activity, int count) throws Exception {
        return AppTestSupport.waitFor(() -> activity.findViewById(R.id.RefreshLayout).getVisibility() == View.VISIBLE
                && results(activity).getAdapter().getItemCount() == count);
    }

    /** Pulls the list's end up past the refresh layout's threshold, as a finger does. */
    static void pullUp(View layout, RecyclerView list) {
        // Putting the last item in view first makes the drag below read as a pull for more instead
        // of an ordinary scroll.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Running the main looper applies the scroll before the drag starts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The drag starts 10 pixels above the layout's bottom and moves 600 pixels upward.
        AppTestSupport.drag(layout, layout.getHeight() - 10, -600);
    }

    /** The next screen started from the activity or from the application context. */
    private Intent next(SearchActivity activity) {
        // A start made by the activity is taken first; if there is none, the application's queue
        // is read, covering screens started either way.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : shadowOf(app).getNextStartedActivity();
    }

    private void assertDetail(SearchActivity activity, int wid) {
        Intent detail = next(activity);
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The book id travels in the int extra "id"; the default 0 makes a missing extra fail for
        // any real id.
        assertEquals(wid, detail.getIntExtra("id", 0));
    }

    @Test
    public void typedWordFindsItsBooksAddsToShelfAndOpensDetail() throws Exception {
        SearchActivity activity = open();
        type(activity, "龙渊");
        assertTrue(shown(activity, 5));
        RecyclerView list = results(activity);
        // Five matches in this fixed order; the search button's label switching to the cancel text
        // shows the screen is in result mode.
        assertEquals(Arrays.asList("龙渊剑歌", "龙渊战神", "龙渊神帝", "龙渊至尊", "龙渊行"), titles(list));
        assertEquals("取消", ((TextView) activity.findViewById(R.id.search)).getText().toString());

        // row 0 adds through its nav bar, the others through their small button
        final TextView navShelf = list.getChildAt(0).findViewById(R.id.navShelf);
        navShelf.performClick();
        final View shelf = list.getChildAt(1).findViewById(R.id.shelf);
        // The wait covers the small button being shown later than its row.
        assertTrue(AppTestSupport.waitFor(() -> shelf.getVisibility() == View.VISIBLE));
        shelf.performClick();
        // Both adds are confirmed together: row 0's nav label switches to the added text and row
        // 1's button hides.
        assertTrue(AppTestSupport.waitFor(() -> "已加入书架".equals(navShelf.getText().toString()) && shelf.getVisibility() == View.GONE));
        // Rows 0 and 1 are books 1016 and 1017; row 2, book 1018, stays off the shelf and is the
        // one opened next.
        assertTrue(ShelfBookManager.isOnShelf(1016) && ShelfBookManager.isOnShelf(1017));
        assertFalse(ShelfBookManager.isOnShelf(1018));

        list.getChildAt(2).performClick();
        assertDetail(activity, 1018);

        // cancel clears the results; a word nothing matches finds nothing
        activity.findViewById(R.id.search).performClick();
        // Cancel hides the whole result area, not only its rows.
        assertEquals(View.GONE, activity.findViewById(R.id.RefreshLayout).getVisibility());
        type(activity, "无此书");
        // A visible area with zero items tells an empty result apart from no search at all.
        assertTrue(shown(activity, 0));
    }

    @Test
    public void emptySearchTakesTheHintAndHistoryKeepsAndClearsTheWords() throws Exception {
        SearchWord earlier = new SearchWord();
        earlier.word = "旧词";
        // Time 1 is older than anything searched during the test, so this word sorts last in the
        // history.
        earlier.time = 1;
        DatabaseManager.getSearchDatabase().save(earlier);
        SearchActivity activity = open();
        EditText edit = activity.findViewById(R.id.EditText);
        String hint = edit.getHint().toString();
        // The hint is one of the four hot words; the test does not fix which, so it reads the hint
        // back.
        assertTrue(Arrays.asList("星河", "长安", "林北", "甜宠").contains(hint));
        // Searching with an empty box searches the hint: history then holds the hint and the saved
        // word, and the box stays empty.
        activity.findViewById(R.id.search).performClick();
        FlowLayout history = activity.findViewById(R.id.searchHistoryFlow);
        assertTrue(AppTestSupport.waitFor(() -> activity.findViewById(R.id.RefreshLayout).getVisibility() == View.VISIBLE
                && history.getChildCount() == 2));
        assertEquals(Arrays.asList(hint, "旧词"), texts(history));
        assertEquals("", edit.getText().toString());

        type(activity, "龙渊");
        // A typed search adds a third chip.
        assertTrue(AppTestSupport.waitFor(() -> history.getChildCount() == 3));

        // kept for the next visit, newest first; a chip searches its word again
        final SearchActivity again = open();
        final FlowLayout kept = again.findViewById(R.id.searchHistoryFlow);
        assertTrue(AppTestSupport.waitFor(() -> kept.getChildCount() == 3));
        // The two words searched in this run are checked as a set, so their order among themselves
        // is not asserted; only the saved word's last place is.
        assertTrue(texts(kept).subList(0, 2).containsAll(Arrays.asList(hint, "龙渊")));
        assertEquals("旧词", texts(kept).get(2));
        // The chip is found by its label, so the click lands on that word wherever it sits.
        kept.getChildAt(texts(kept).indexOf("龙渊")).performClick();
        assertTrue(shown(again, 5));
        assertEquals("龙渊", ((EditText) again.findViewById(R.id.EditText)).getText().toString());

        again.findViewById(R.id.searchHistoryClear).performClick();
        assertTrue(AppTestSupport.waitFor(() -> again.findViewById(R.id.searchHistoryPanel).getVisibility() == View.GONE));
        // Clearing empties the database as well as hiding the panel.
        assertTrue(DatabaseManager.getSearchDatabase().queryAll().isEmpty());
    }

    @Test
    public void suggestionsWhileTypingOpenAuthorAndTagSearchesThatPage() throws Exception {
        final SearchActivity activity = open();
        final RecyclerView links = activity.findViewById(R.id.editLinkView);
        ((EditText) activity.findViewById(R.id.EditText)).setText("林");
        assertTrue(AppTestSupport.waitFor(() -> links.getVisibility() == View.VISIBLE && links.getChildCount() == 1));
        assertEquals("林北", ((TextView) links.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // The row's type label marks this suggestion as an author.
        assertEquals("作者", ((TextView) links.getChildAt(0).findViewById(R.id.type)).getText().toString());
        links.getChildAt(0).performClick();
        // Tapping the author suggestion runs that search, six books, and hides the suggestion
        // list.
        assertTrue(shown(activity, 6));
        assertEquals(View.GONE, links.getVisibility());
        RecyclerView list = results(activity);
        // Called only to lay out the rows so each one's author view can be read.
        titles(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals("林北", ((TextView) list.getChildAt(i).findViewById(R.id.author)).getText().toString());
        }

        // a tag: 22 books, 20 a page
        ((EditText) activity.findViewById(R.id.EditText)).setText("热");
        assertTrue(AppTestSupport.waitFor(() -> links.getVisibility() == View.VISIBLE && links.getChildCount() == 1));
        assertEquals("热血", ((TextView) links.getChildAt(0).findViewById(R.id.title)).getText().toString());
        links.getChildAt(0).performClick();
        assertTrue(shown(activity, 20));
        // The first page gave 20; one pull loads the remaining 2, giving 22 in all.
        pullUp(activity.findViewById(R.id.RefreshLayout), list);
        assertTrue(shown(activity, 22));

        // a category is searched by its name
        ((EditText) activity.findViewById(R.id.EditText)).setText("玄");
        assertTrue(AppTestSupport.waitFor(() -> links.getVisibility() == View.VISIBLE && links.getChildCount() == 1));
        assertEquals("玄幻", ((TextView) links.getChildAt(0).findViewById(R.id.title)).getText().toString());
        links.getChildAt(0).performClick();
        // The category search fills a first page of 20.
        assertTrue(shown(activity, 20));
    }

    @Test
    public void hotRecommendsChangeASetAndSearchTheirWord() throws Exception {
        SearchActivity activity = open();
        FlowLayout hot = activity.findViewById(R.id.hotSearchFlow);
        // The starting hot set is exactly the four words a hint can be drawn from.
        List<String> first = texts(hot);
        assertEquals(4, first.size());
        assertTrue(first.containsAll(Arrays.asList("星河", "长安", "林北", "甜宠")));
        hot.getChildAt(first.indexOf("甜宠")).performClick(); // a tag
        // That tag's search finds four books.
        assertTrue(shown(activity, 4));
        // Cancel returns to the start panels so the hot flow can be refreshed.
        activity.findViewById(R.id.search).performClick();
        // A refresh may draw the same set again, so it is tapped up to 20 times and the loop stops
        // at the first change.
        for (int k = 0; k < 20 && texts(hot).equals(first); k++) {
            activity.findViewById(R.id.hotSearchRefresh).performClick();
            shadowOf(Looper.getMainLooper()).idle(); // a second tap counts once the looper has run
        }
        assertNotEquals(first, texts(hot));
        // The test relies on that word appearing in the changed set too.
        hot.getChildAt(texts(hot).indexOf("星河")).performClick();
        assertTrue(shown(activity, 5));
        assertEquals("星河", ((EditText) activity.findViewById(R.id.EditText)).getText().toString());
    }

    @Test
    public void rankGridShowsTheTopTenAndOpensDetail() throws Exception {
        SearchActivity activity = open();
        RecyclerView grid = activity.findViewById(R.id.searchSortListView);
        // The rank grid holds exactly ten books; its fourth cell, index 3, opens book 1004.
        assertEquals(10, grid.getAdapter().getItemCount());
        assertEquals("星河剑歌", ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString());
        grid.getChildAt(3).performClick();
        assertDetail(activity, 1004);
    }

    @Test
    public void moreSortDialogPagesAddsToShelfAndOpensDetail() throws Exception {
        SearchActivity activity = open();
        activity.findViewById(R.id.searchSortMore).performClick();
        // Read from Robolectric's record of the last shown dialog, so the sort-more click must
        // have shown it by the time it returns.
        MoreSearchSortDialog dialog = (MoreSearchSortDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final RecyclerView list = dialog.findViewById(R.id.RecyclerView);
        // Pages hold 25 books, so two pulls reach 50 and then 60, the last pull adding only 10.
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 25));
        pullUp(dialog.findViewById(R.id.RefreshLayout), list);
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 50));
        pullUp(dialog.findViewById(R.id.RefreshLayout), list);
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 60));

        // Back at the top and laid out, child 1 is the second book, 1002.
        list.scrollToPosition(0);
        titles(list);
        final View shelf = list.getChildAt(1).findViewById(R.id.shelf);
        assertTrue(AppTestSupport.waitFor(() -> shelf.getVisibility() == View.VISIBLE));
        shelf.performClick();
        assertTrue(AppTestSupport.waitFor(() -> shelf.getVisibility() == View.GONE));
        assertTrue(ShelfBookManager.isOnShelf(1002));
        list.getChildAt(1).performClick();
        assertDetail(activity, 1002);
    }
}
