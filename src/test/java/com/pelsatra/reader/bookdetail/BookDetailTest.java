/*
 * Robolectric tests of the book detail and catalog screens against the local book server, plus
 * direct calls to CatalogLoader. openDetail builds the detail screen for a Book carrying only an
 * id and waits until the title and the recommendation list have arrived; tests then check its
 * texts, blurred background, ad slot and the intents its buttons start. The catalog tests open
 * CatalogActivity from the intent the detail screen started, or call the loader through load,
 * which waits for the first success or error callback. Cached catalogs and read records persist
 * from one load to the next, and the last test's order of loads depends on that.
 */
package com.pelsatra.reader.bookdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbetec.ad.AdView;
import com.pelsatra.reader.AppTestSupport;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.bookshelf.store.ShelfBookManager;
import com.pelsatra.reader.catalog.Catalog;
import com.pelsatra.reader.catalog.CatalogLoader;
import com.pelsatra.reader.catalog.CatalogResult;
import com.pelsatra.reader.catalog.DirCache;
import com.pelsatra.reader.database.BookReadRecord;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.read.ReadActivity;
import com.pelsatra.reader.read.page2.Chapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Points ApiClient at the shared server; the returned server is not kept because these
        // tests only need the base URL set.
        AppTestSupport.startServer();
    }

    private BookDetailActivity openDetail(int id) throws Exception {
        // Only the id is set; everything else the screen shows comes from the server for that id.
        Book book = new Book();
        book.id = id;
        final BookDetailActivity activity = Robolectric.buildActivity(BookDetailActivity.class,
                BookDetailActivity.createIntent(app, book)).setup().get();
        // Both the title and the recommendation adapter are awaited, so tests can read either
        // without waiting again.
        assertTrue(AppTestSupport.waitFor(() -> ((TextView) activity.findViewById(R.id.title)).length() > 0
                && ((RecyclerView) activity.findViewById(R.id.recommendContainer)).getAdapter() != null));
        return activity;
    }

    /**
     * Depth-first search that returns the first AdView in the tree, or null when there is none;
     * the loop condition also ends at once for a view that is not a ViewGroup.
     */
    private static AdView findAd(View v) {
        if (v instanceof AdView) return (AdView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AdView ad = findAd(((ViewGroup) v).getChildAt(i));
            if (ad != null) return ad;
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        // id 0 means the given view is the TextView itself, as with a catalog row whose item view
        // is the text.
        return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
    }

    @Test
    public void detailShowsInfoRecommendsBackgroundAdAndOpensReaderAndCatalog() throws Exception {
        final BookDetailActivity activity = openDetail(1002);
        AppTestSupport.describe(activity);
        assertEquals("星河战神", text(activity, R.id.title));
        assertEquals("玄幻", text(activity, R.id.sort));
        assertEquals("连载中", text(activity, R.id.finish));
        assertEquals("第6章 新的旅程", text(activity, R.id.lastChapterOrder));
        assertEquals("开始阅读", text(activity, R.id.read));
        // the title row and eight books of its category
        assertEquals(9, ((RecyclerView) activity.findViewById(R.id.recommendContainer)).getAdapter().getItemCount());
        final ImageView bg = activity.findViewById(R.id.blurCover);
        // the category picture (120 px wide) comes blurred: BlurTransform shrinks it eight times
        assertTrue(AppTestSupport.waitFor(() -> bg.getDrawable() instanceof BitmapDrawable));
        // A width under 60 proves the picture was shrunk: 120 px divided by eight gives 15 px.
        assertTrue(((BitmapDrawable) bg.getDrawable()).getBitmap().getWidth() < 60);
        AdView ad = findAd(activity.findViewById(R.id.AdContainer));
        // The detail screen's ad view must report position "5".
        assertEquals("5", ad.getAdPosition());

        AppTestSupport.tap(activity.findViewById(R.id.read));
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        // The Book parcel is read with the app's class loader; without it the Book class may not
        // be found when the extra is read.
        read.setExtrasClassLoader(Book.class.getClassLoader());
        assertEquals(1002, ((Book) read.getParcelableExtra("book")).id);

        AppTestSupport.tap(activity.findViewById(R.id.lastChapter));
        Intent catalog = shadowOf(app).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), catalog.getComponent().getClassName());
    }

    @Test
    public void addShelfPutsTheBookOnTheShelf() throws Exception {
        final BookDetailActivity activity = openDetail(1003);
        // The button reads 加入书架 before the tap and 已加入书架 once the add finishes in the background,
        // after which it stays disabled.
        assertEquals("加入书架", text(activity, R.id.addShelf));
        AppTestSupport.tap(activity.findViewById(R.id.addShelf));
        assertTrue(AppTestSupport.waitFor(() -> "已加入书架".equals(text(activity, R.id.addShelf))));
        assertTrue(ShelfBookManager.isOnShelf(1003));
        assertFalse(activity.findViewById(R.id.addShelf).isEnabled());
    }

    @Test
    public void sharePanelSharesToWeChatAndCopiesTheLink() throws Exception {
        BookDetailActivity activity = openDetail(1004);
        // the share button is hidden as written (initView); its click still opens the panel
        AppTestSupport.tap(activity.findViewById(R.id.navShare));
        // Taken straight after the tap with no wait, so the share click must show the panel at
        // once.
        final Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        // With no WeChat package installed, wx only toasts and the panel stays open.
        AppTestSupport.tap(panel.findViewById(R.id.wx));
        assertEquals("您未安装微信！", ShadowToast.getTextOfLatestToast());
        assertTrue(panel.isShowing());

        // Registering com.tencent.mm with the package manager lets the app treat WeChat as
        // installed; wxc then sends a text intent to that package holding book 1004's share link
        // and closes the panel.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
        AppTestSupport.tap(panel.findViewById(R.id.wxc));
        assertTrue(AppTestSupport.waitFor(() -> "分享成功！".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(panel.isShowing());
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/sc/share/content/wid/1004/"));

        // The link item is still reachable on the closed panel's view and copies the share URL for
        // 1004 to the clipboard.
        AppTestSupport.tap(panel.findViewById(R.id.link));
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains("/sc/share/content/wid/1004/cid/0/pack/17/cl/"));
        assertEquals("复制链接成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void catalogShowsEveryChapterAndATapOpensTheReaderThere() throws Exception {
        BookDetailActivity detail = openDetail(1005);
        AppTestSupport.tap(detail.findViewById(R.id.catalog));
        // Built from the intent the detail screen's catalog button started; waitFor polls until
        // all six chapters of book 1005 are in the adapter.
        final CatalogActivity activity = Robolectric.buildActivity(CatalogActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        final RecyclerView list = activity.findViewById(R.id.RecyclerView);
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 6));
        // One more looper run so the rows are laid out before view holders are looked up by
        // position.
        shadowOf(Looper.getMainLooper()).idle();
        AppTestSupport.describe(activity);
        assertEquals("6", text(activity, R.id.catalogCount));
        String[] titles = {"初入江湖", "风起云涌", "暗流涌动", "绝境逢生", "真相大白", "新的旅程"};
        for (int k = 0; k < 6; k++) {
            // Row k reads 第, then k + 1, then 章 and the title, e.g. row 0 is 第1章 初入江湖.
            assertEquals("第" + (k + 1) + "章 " + titles[k], text(list.findViewHolderForAdapterPosition(k).itemView, 0));
        }
        // Position 2 is the third chapter; in the ids these tests use it is book id × 100 +
        // chapter number, 1005 × 100 + 3 = 100503, opened at position 0, and the catalog finishes.
        AppTestSupport.tap(list.findViewHolderForAdapterPosition(2).itemView);
        assertTrue(activity.isFinishing());
        Intent read = shadowOf(app).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        read.setExtrasClassLoader(Book.class.getClassLoader());
        Book book = read.getParcelableExtra("book");
        assertEquals(1005, book.id);
        assertEquals(100503, book.lastId);
        assertEquals(0, book.lastPos);

        // a book with no catalog: the loading view gives way to the error view and its retry
        Book none = new Book();
        none.id = 9999;
        CatalogActivity empty = Robolectric.buildActivity(CatalogActivity.class, CatalogActivity.createIntent(app, none)).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> empty.findViewById(R.id.errorView).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, empty.findViewById(R.id.loadView).getVisibility());
    }

    @Test
    public void catalogLoaderTakesTheCacheThenTheAskedRangeThenTheWholeCatalog() throws Exception {
        // Kept so the finally block can restore the working server after the dead-server part.
        String server = ApiClient.getBaseUrl();
        // Index 0 with num -1 returns the whole catalog of six chapters.
        assertEquals(6, load("1009", 0, -1).getChapters().size());
        // Index 2 with num 3 gives the chapters at 0-based positions 2 to 4, whose sort numbers
        // are 3, 4 and 5.
        assertEquals(Arrays.asList(3, 4, 5), sorts(load("1010", 2, 3)));
        // a cached catalog older than the server's: the range request drops it, the whole catalog comes instead
        Chapter old = new Chapter();
        old.id = 101101;
        old.sort = 1;
        // Saved before the load so the range request for 1011 meets this one-chapter cache and
        // returns all six chapters instead of positions 2 to 4.
        DirCache.saveCatalog("1011", Catalog.create("1011", 1, Arrays.asList(old), 6));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), sorts(load("1011", 2, 3)));
        // a book opened before its catalog came (its record has no catalog time) keeps the catalog it gets
        GlobalApp.getInstance().getDataManager().saveCacheBook(BookReadRecord.create("1013", -1L, 0));
        assertEquals(6, load("1013", 0, -1).getChapters().size());
        // with the server gone, a cached catalog still answers and an uncached one fails
        ApiClient.setBaseUrl(AppTestSupport.deadServerUrl());
        try {
            assertEquals(6, load("1009", 0, -1).getChapters().size());
            assertEquals(Arrays.asList(3, 4, 5), sorts(load("1010", 2, 3)));
            assertNull(load("1012", 0, -1));
            assertEquals(6, load("1013", 0, -1).getChapters().size());
        } finally {
            ApiClient.setBaseUrl(server);
        }
    }

    /** The loader's first answer, or null when it reports an error. */
    private static CatalogResult load(String bookId, int index, int num) throws Exception {
        // One reference takes either callback's value, and waitFor stops once either is set; an
        // error callback given null would leave it empty and fail the wait after 10 s.
        final AtomicReference<Object> got = new AtomicReference<>();
        CatalogLoader.loadCatalog(bookId, index, num, got::set, got::set);
        assertTrue(AppTestSupport.waitFor(() -> got.get() != null));
        // Any value that is not a CatalogResult came from the error callback and is turned into
        // null.
        return got.get() instanceof CatalogResult ? (CatalogResult) got.get() : null;
    }

    private static List<Integer> sorts(CatalogResult result) {
        List<Integer> sorts = new ArrayList<>();
        // Sort numbers in the order the result lists its chapters.
        for (Chapter c : result.getChapters()) sorts.add(c.sort);
        return sorts;
    }
}
