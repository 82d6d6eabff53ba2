/*
 * Exercises the app's network layer against the local BookServer. Requests go through ApiClient's
 * parameter building, and the answers are parsed by ApiParser, CatalogLoader and UserAccount's
 * login. call sends a base64 JSON body by GET or POST and insists on a success envelope. books
 * turns a lists array into Book objects. loadCatalog turns the loader's callback into a blocking
 * result. The base URL test sets a system property, which tearDown clears so other tests use the
 * default base again.
 */
package com.pelsatra.reader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.pelsatra.reader.AppTestSupport;
import com.pelsatra.reader.catalog.CatalogLoader;
import com.pelsatra.reader.catalog.CatalogResult;
import com.pelsatra.reader.common.ApiParser;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.read.page2.Chapter;
import com.pelsatra.reader.search.SearchItem;
import com.pelsatra.reader.user.PrivatePolicyActivity;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
    }

    /** POST and GET through the app's request building, answers read with ApiParser. */
    @Test
    public void requestIsAnsweredByTheServerAndParsed() {
        JSONObject body = JsonUtils.newJsonObject();
        JsonUtils.putValue(body, "wid", 1002);
        JSONObject data = call(false, "/index/work/info", body);
        Book book = ApiParser.parseBook(JsonUtils.optJSONObject(data, "info"));
        assertEquals(1002, book.id);
        assertEquals("星河战神", book.title);
        // The latest chapter's order equals the book's chapter count, which ties the info and
        // latest parts of one answer together.
        assertEquals(book.counts, ApiParser.parseLastChapter(JsonUtils.optJSONObject(data, "latest")).chapterOrder);

        body = JsonUtils.newJsonObject();
        JsonUtils.putValue(body, "keywords", "星河");
        List<String> titles = new ArrayList<>();
        for (SearchItem item : ApiParser.parseSearchItems(call(true, "/index/search/prepare_search", body))) titles.add(item.title);
        assertTrue(titles.toString(), titles.contains("星河剑歌") && titles.contains("星河行"));
    }

    /** Paging and keyword search as the search and rank screens ask for them. */
    @Test
    public void searchAndRankListsArePagedFromTheRequest() {
        JSONObject body = JsonUtils.newJsonObject();
        JsonUtils.putValue(body, "page", 1);
        JsonUtils.putValue(body, "size", 20);
        JsonUtils.putValue(body, "keyword", "星河");
        JsonUtils.putValue(body, "sort", 1);
        JSONObject data = call(true, "/index/search/result", body);
        List<Book> found = books(data);
        // The total and the returned list both count the same 5 matches, so a 20-item page holds
        // every match.
        assertEquals(5, JsonUtils.optInt(data, "total"));
        assertEquals(5, found.size());
        for (Book b : found) assertTrue(b.title, b.title.contains("星河"));

        body = JsonUtils.newJsonObject();
        JsonUtils.putValue(body, "page", 2);
        JsonUtils.putValue(body, "pagesize", 20);
        JsonUtils.putValue(body, "cycle_type", 1);
        JsonUtils.putValue(body, "page_type", 2);
        JsonUtils.putValue(body, "rank_type", 8);
        data = call(true, "/index/rank/rank_list", body);
        List<Book> second = books(data);
        // Page 2 of 30 items at 20 per page holds the last 10 (30 − 20).
        assertEquals(30, JsonUtils.optInt(data, "total"));
        assertEquals(10, second.size());
        // The body is reused with page overwritten to 1, so both requests differ only in the page.
        JsonUtils.putValue(body, "page", 1);
        List<Integer> ids = new ArrayList<>();
        for (Book b : books(call(true, "/index/rank/rank_list", body))) ids.add(b.id);
        // Every page-2 id is above 1030 and missing from page 1, so the pages don't overlap.
        for (Book b : second) assertTrue(b.id > 1030 && !ids.contains(b.id));
    }

    /** CatalogLoader takes a partial catalog only when it holds exactly the asked range. */
    @Test
    public void catalogRangeMeetsTheLoadersRangeCheck() throws Exception {
        // A request from index 2 for 3 chapters is expected to give sorts 3, 4 and 5, one above
        // each asked index.
        assertEquals("[3, 4, 5]", sorts(loadCatalog("1003", 2, 3)));
        assertEquals("[3, 4, 5, 6]", sorts(loadCatalog("1003", 4, 10)));
        // An unknown work id gives no_directory instead of a success.
        assertEquals(CatalogResult.Status.no_directory, loadCatalog("999", 0, 10).getStatus());
    }

    /** A stale token gets SN002; handleErrorCode logs in again and the request credentials are valid again. */
    @Test
    public void expiredLoginLogsInAgain() throws Exception {
        final UserAccount account = UserAccount.getInstance();
        // The cache folders are set up before login, which runs asynchronously and is polled until
        // a uid arrives.
        CachePaths.initDirs();
        account.login(true);
        assertTrue(AppTestSupport.waitFor(() -> account.uid > 0));
        account.token = "stale";
        UserAccount.refreshUserInfo();
        // With the stale token, refreshing makes the server answer SN002. The test then polls
        // until a new, non-empty token has replaced it.
        assertTrue(AppTestSupport.waitFor(() -> !"stale".equals(account.token) && !account.token.isEmpty()));
    }

    /** One setting gives the API base; the example hosts (log upload, web pages) land on it. */
    @Test
    public void baseUrlSettingAndExampleHosts() throws Exception {
        String base = ApiClient.getBaseUrl();
        // Clearing the set value makes getBaseUrl read the system property; a missing trailing
        // slash is added.
        ApiClient.setBaseUrl(null);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:8123/api");
        assertEquals("http://127.0.0.1:8123/api/", ApiClient.getBaseUrl());
        // Example hosts map to the root of the base's host and keep their path and query. Other
        // hosts pass through unchanged.
        assertEquals("http://127.0.0.1:8123/", ApiClient.resolveHost("http://stats.example"));
        assertEquals("http://127.0.0.1:8123/sc/system/privacy?a=1", ApiClient.resolveHost("http://www.books.example/sc/system/privacy?a=1"));
        assertEquals("http://img.other.org/a.png", ApiClient.resolveHost("http://img.other.org/a.png"));
        ApiClient.setBaseUrl(base);
        assertEquals(base, ApiClient.getBaseUrl());

        PrivatePolicyActivity page = Robolectric.buildActivity(PrivatePolicyActivity.class).setup().get();
        String url = shadowOf(find(page.mRefreshWebView, WebView.class)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(base + "sc/system/privacy?"));
        // The page is fetched with the app's own OkHttp client, which shows that the rewritten
        // address is served.
        String html = HttpClientFactory.getHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        assertTrue(html, html.contains("隐私政策"));
    }

    private static JSONObject call(boolean get, String path, JSONObject body) {
        java.util.Map<String, String> params = ApiClient.buildRequestParams(path, ApiClient.base64Json(body));
        // blockingFirst waits on the first value of the request's stream, so the test runs
        // synchronously.
        String reply = (get ? ApiClient.getAppApi().getRequest(path, params) : ApiClient.getAppApi().request(path, params)).blockingFirst();
        JSONObject root = JsonUtils.parseObject(reply);
        // The raw reply is the assertion message, so a failure shows what the server sent.
        assertEquals(reply, "SN000", JsonUtils.optString(root, "ServerNo"));
        JSONObject data = JsonUtils.optJSONObject(root, "ResultData");
        assertEquals(reply, 1, JsonUtils.optInt(data, "status"));
        return data;
    }

    private static List<Book> books(JSONObject data) {
        List<Book> list = new ArrayList<>();
        JSONArray a = JsonUtils.optJSONArray(data, "lists");
        // A missing lists array gives an empty list, not an error.
        for (int i = 0; a != null && i < a.length(); i++) list.add(ApiParser.parseBook(JsonUtils.optArrayObject(a, i)));
        return list;
    }

    private static CatalogResult loadCatalog(String wid, int index, int num) throws Exception {
        // The one-slot array lets the lambda store the result. Errors are only printed, so a
        // failed load ends in the waitFor assertion.
        final CatalogResult[] result = new CatalogResult[1];
        CatalogLoader.loadCatalog(wid, index, num, r -> result[0] = r, Throwable::printStackTrace);
        assertTrue(AppTestSupport.waitFor(() -> result[0] != null));
        return result[0];
    }

    private static String sorts(CatalogResult result) {
        assertEquals(CatalogResult.Status.success, result.getStatus());
        List<Integer> sorts = new ArrayList<>();
        for (Chapter c : result.getCatalog().getData()) sorts.add(c.sort);
        // The sorts are ordered before printing, so the check doesn't depend on the order of the
        // catalog.
        java.util.Collections.sort(sorts);
        return sorts.toString();
    }

    /**
     * Searches depth-first and returns the first view of the type, or null if none is found.
     */
    private static <T> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
