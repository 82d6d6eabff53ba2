/*
 * Robolectric tests for the bookshelf tab against the server AppTestSupport starts: sync on first
 * login, offline adds, pulling the shelf back, adding from the detail screen, the manage dialog,
 * pull to refresh, the cached banner, weekly reading time and read history. The public static
 * helpers (openShelf, shelf, find, click, serverShelf) are shared with other tests; StoreTest uses
 * click. serverShelf queries the server directly through ApiClient, so each test can compare local
 * state with what was uploaded. Sync and loading finish later, so most checks poll with waitFor.
 */
package com.pelsatra.reader.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsatra.reader.AppTestSupport;
import com.pelsatra.reader.MainActivity;
import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.bookdetail.BookDetailActivity;
import com.pelsatra.reader.bookshelf.store.ShelfBookManager;
import com.pelsatra.reader.bookshelf.store.ShelfBookRepository;
import com.pelsatra.reader.catalog.DirCache;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.database.BookReadRecord;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.util.AppPrefs;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.FileHelper;
import com.pelsatra.reader.util.SettingsPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    public static MainActivity openShelf() throws Exception {
        // Building MainActivity does not open the shelf by itself. The radio click selects the
        // tab, and settle lets the work it queues run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.RadioButtonShelf).performClick();
        AppTestSupport.settle();
        return main;
    }

    /** The shelf tab's own views (the store pages use the same ids). */
    public static View shelf(MainActivity main) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof BookShelfFragment) return f.getView();
        }
        return null;
    }

    /** The first view under root showing exactly this text, or null. */
    public static View find(View root, String text) {
        // isShown is true only when the view and all its ancestors are visible, so hidden copies
        // of a text are skipped. contentEquals also matches styled text. The search is depth-first
        // in child order.
        if (root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Taps the text like a user: the nearest view that takes the click. */
    public static void click(View root, String text) throws Exception {
        View v = find(root, text);
        assertTrue("no " + text, v != null);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        AppTestSupport.settle();
    }

    private static String texts(Activity a) {
        return AppTestSupport.texts(a);
    }

    private static List<Integer> ids(List<Book> books) {
        List<Integer> ids = new ArrayList<>();
        for (Book b : books) ids.add(b.id);
        return ids;
    }

    /** The wids of the shelf the server keeps for the logged-in user, asked as the app asks. */
    public static List<Integer> serverShelf() throws Exception {
        // The path serves as both the request path and an input to buildRequestParams, so it is
        // passed twice. The empty body asks for the whole shelf.
        String path = "/index/shelf/shelfupdate";
        JSONObject r = new JSONObject(ApiClient.getAppApi().request(path, ApiClient.buildRequestParams(path, "")).blockingFirst());
        JSONArray list = r.getJSONObject("ResultData").optJSONArray("bookshelf");
        List<Integer> ids = new ArrayList<>();
        // optJSONArray gives null when the shelf key is missing. The loop guard turns that into an
        // empty list.
        for (int i = 0; list != null && i < list.length(); i++) ids.add(list.getJSONObject(i).getInt("wid"));
        return ids;
    }

    @Test
    public void firstLoginSyncImportsAssetBookAndRecommendsAndSurvivesARoundTrip() throws Exception {
        AppTestSupport.login();
        // Server shelf empty (status 2): the built-in book is imported, the first-login recommends follow, both are uploaded.
        assertTrue(AppTestSupport.waitFor(() -> serverShelf().size() == 4));
        assertTrue(serverShelf().containsAll(ids(ShelfBookManager.getCachedBooks())));
        assertTrue(serverShelf().containsAll(java.util.Arrays.asList(1001, 1002, 1003, 1010)));
        assertFalse(AppPrefs.getInstance().isNeedImportBuiltinBooks());
        // The first-login sync also cached 1010's six-chapter catalog and the text of its first
        // chapter.
        assertEquals(6, DirCache.loadCatalog("1010").getData().size());
        assertTrue(DirCache.loadChapterContent("1010", "101001").contains("《九天行》第1章 初入江湖"));

        MainActivity main = openShelf();
        String shelf = texts(main);
        for (String title : new String[]{"星河剑歌", "星河战神", "星河神帝", "九天行", "历史"}) assertTrue(title, shelf.contains(title));

        // A book added while offline: the client's shelf is the newer, so the next sync keeps it and uploads it.
        Book offline = new Book();
        offline.id = 1020;
        offline.title = "龙渊行";
        // The book exists only locally. The sync that follows must push it rather than drop it.
        ShelfBookManager.addBook(offline);
        BookShelfManager.syncBookShelf();
        assertTrue(AppTestSupport.waitFor(() -> serverShelf().contains(1020)));
        assertTrue(ShelfBookManager.isOnShelf(1020));

        // Another device (no shelf time yet): the local shelf is gone; a pull brings the server's shelf back.
        ShelfBookManager.clearAll();
        // A shelf time of 0 makes the local side the older one, so the sync pulls. 4 server books
        // plus the uploaded 1020 gives the 5 checked next.
        SettingsPrefs.getInstance().putInt3("SHELF_TIME", 0);
        BookShelfManager.syncBookShelf();
        assertTrue(AppTestSupport.waitFor(() -> ShelfBookManager.getCachedBooks().size() == 5));
        assertTrue(AppTestSupport.waitFor(() -> texts(main).contains("九天行")));
    }

    @Test
    public void bookAddedFromDetailShowsOnShelf() throws Exception {
        AppTestSupport.login();
        MainActivity main = openShelf();
        Book book = new Book();
        book.id = 1040;
        // The detail screen is built with the shelf's activity as its context, so the shelf has to
        // pick up the add while it stays open.
        Activity detail = Robolectric.buildActivity(BookDetailActivity.class, BookDetailActivity.createIntent(main, book)).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> texts(detail).contains("锦绣劫")));
        detail.findViewById(R.id.addShelf).performClick();
        assertTrue(AppTestSupport.waitFor(() -> ShelfBookManager.isOnShelf(1040)));
        // The test's Book has only an id, so the title to look for comes from the copy
        // ShelfBookManager stored.
        assertTrue(AppTestSupport.waitFor(() -> find(main.getWindow().getDecorView(), ShelfBookManager.getBook(1040).title) != null));
        assertTrue(AppTestSupport.waitFor(() -> serverShelf().contains(1040)));
    }

    @Test
    public void manageDialogTopsAndDeletesThroughConfirm() throws Exception {
        AppTestSupport.login();
        // Waiting for the first-login upload ensures the shelf holds all four books before the
        // dialog counts them.
        assertTrue(AppTestSupport.waitFor(() -> serverShelf().size() == 4));
        MainActivity main = openShelf();
        List<Book> before = ShelfBookManager.getCachedBooks();
        String last = before.get(before.size() - 1).title;

        click(main.getWindow().getDecorView(), last);
        Dialog manage = ShadowDialog.getLatestDialog();
        View sheet = manage.getWindow().getDecorView();
        // Inside the sheet, tapping a title selects that book. The delete label then shows the
        // count, so one selected gives 删除(1).
        click(sheet, last);
        assertEquals("删除(1)", ((TextView) sheet.findViewById(R.id.delete)).getText().toString());
        sheet.findViewById(R.id.top).performClick();
        // Pinning to the top moves the selected book to index 0 of the cached list.
        assertTrue(AppTestSupport.waitFor(() -> ShelfBookManager.getCachedBooks().get(0).title.equals(last)));

        // Select all selects every book on the shelf: 4, matching the label and the confirm
        // dialog's count.
        click(sheet, "全选");
        assertEquals("删除(4)", ((TextView) sheet.findViewById(R.id.delete)).getText().toString());
        sheet.findViewById(R.id.delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("4", ((TextView) confirm.getWindow().getDecorView().findViewById(R.id.selectNum)).getText().toString());
        confirm.getWindow().getDecorView().findViewById(R.id.delete).performClick();
        // Soft-deleted, uploaded with deleteflag, then dropped once the server took it.
        assertTrue(AppTestSupport.waitFor(() -> serverShelf().isEmpty() && ShelfBookManager.getShelfBooks().isEmpty()));
        assertFalse(manage.isShowing());
        assertTrue(AppTestSupport.waitFor(() -> !texts(main).contains(last)));
    }

    @Test
    public void pullToRefreshTakesServerInfoAndDropsChangedBookCache() throws Exception {
        AppTestSupport.login();
        // 1001 is made stale on purpose: old title, empty cover, a read record and a cached
        // chapter. The refresh below must replace and drop all of this.
        assertTrue(AppTestSupport.waitFor(() -> ShelfBookManager.getCachedBooks().size() == 4));
        Book stale = ShelfBookManager.getBook(1001);
        stale.title = "旧书名";
        stale.cover = "";
        ShelfBookManager.saveBooks(java.util.Collections.singletonList(stale));
        GlobalApp.getInstance().getDataManager().saveCacheBook(BookReadRecord.create("1001", 1, -1));
        DirCache.saveChapter("1001", "100101", "text");
        // Marks the shelf as just synced. The assertion after openShelf expects the stale title to
        // still be showing at that point.
        AppPrefs.getInstance().updateShelfSyncTime();
        MainActivity main = openShelf();
        assertTrue(texts(main).contains("旧书名"));

        View shelfRefresh = shelf(main).findViewById(R.id.RefreshLayout);
        // Dragging down 600 px from mid-height pulls to refresh. The read-history test drags -600
        // to load more.
        AppTestSupport.drag(shelfRefresh, shelfRefresh.getHeight() / 2f, 600);
        assertTrue(AppTestSupport.waitFor(() -> texts(main).contains("星河剑歌")));
        Book fresh = ShelfBookManager.getBook(1001);
        assertTrue(fresh.cover.endsWith("/img/cover/1001.png"));
        assertEquals(1, fresh.update);
        // The server reported a change for 1001 (update is 1), so its cached chapter is deleted.
        assertFalse(DirCache.hasChapter("1001", "100101"));
    }

    @Test
    public void recommendBannerShowsAndIsKeptHalfAnHour() throws Exception {
        AppTestSupport.login();
        MainActivity main = openShelf();
        assertTrue(shelf(main).findViewById(R.id.headerPanel).isShown());
        assertTrue(texts(main).contains("苍穹剑歌"));
        JSONObject cache = new JSONObject(FileHelper.readText(CachePaths.getBookShelfCachePath(), "utf-8"));
        assertTrue(cache.getString("cache_content").contains("苍穹剑歌"));

        // Within 30 minutes the cached banner is shown without asking the server.
        FileHelper.writeBytes(CachePaths.getBookShelfCachePath(), cache.toString().replace("苍穹剑歌", "缓存书").getBytes("utf-8"));
        MainActivity again = openShelf();
        assertTrue(texts(again).contains("缓存书"));
    }

    @Test
    public void weekReadingMinutesRoundUp() throws Exception {
        AppTestSupport.login();
        // Stores the current week so the saved count is read as this week's.
        SettingsPrefs.getInstance().putInt3("WEEK_OF_YEAR", java.util.Calendar.getInstance().get(java.util.Calendar.WEEK_OF_YEAR));
        SettingsPrefs.getInstance().putInt3("WEEK_READ_TIMES", 61);
        MainActivity main = openShelf();
        // A stored 61 shows as 2, so the count is divided by 60 and rounded up: 61 / 60 = 1.02 →
        // 2.
        assertEquals("2", ((TextView) shelf(main).findViewById(R.id.weekTimes)).getText().toString());
    }

    @Test
    public void readHistoryPagesAndClearsOnServerAndLocally() throws Exception {
        AppTestSupport.login();
        // Posts 25 read records, one per wid from 1001 to 1025. Each cid is wid × 100 + 1 and each
        // readtime rises with wid, so the server's order is fixed.
        for (int wid = 1001; wid <= 1025; wid++) {
            JSONObject d = new JSONObject().put("wid", wid).put("cid", wid * 100 + 1).put("order", 1).put("readtime", 1700000000 + wid);
            ApiClient.getAppApi().request("/index/user/read_record", ApiClient.buildRequestParams("/index/user/read_record", ApiClient.base64Json(d))).blockingFirst();
        }
        MainActivity main = openShelf();
        click(main.getWindow().getDecorView(), "历史");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReadHistoryActivity.class.getName(), intent.getComponent().getClassName());
        ReadHistoryActivity history = Robolectric.buildActivity(ReadHistoryActivity.class, intent).setup().get();
        RecyclerView list = history.findViewById(R.id.RecyclerView);
        // The first page shows 20 of the 25 records.
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 20));
        // Opening the history also stores its books locally. The clear below has to remove that
        // copy too.
        assertTrue(AppTestSupport.waitFor(() -> ShelfBookRepository.getBook(1006) != null));

        list.scrollToPosition(19);
        AppTestSupport.settle();
        View historyRefresh = history.findViewById(R.id.RefreshLayout);
        // With the list scrolled to its end, dragging up 600 px loads the next page, which holds
        // the remaining 5 records.
        AppTestSupport.drag(historyRefresh, historyRefresh.getHeight() / 2f, -600);
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 25));

        click(history.getWindow().getDecorView(), "清空");
        android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming clears the list. The lines after check that the local book and the server's
        // count are both gone.
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 0));
        assertEquals(null, ShelfBookRepository.getBook(1006));
        String path = "/index/user/user_history";
        JSONObject r = new JSONObject(ApiClient.getAppApi().request(path, ApiClient.buildRequestParams(path, "")).blockingFirst());
        assertEquals(0, r.getJSONObject("ResultData").getInt("nums"));
    }
}
