/*
 * Shows one book's detail screen. initData reads a book id and recommendation tracking extras from
 * the launching intent and logs the open. It then starts two local shelf lookups that set the
 * button labels and two network requests: one for the book info and one for the recommendation
 * list. A successful info response fills the `book` field, binds the views, requests a category
 * background image and loads a banner ad. The share, catalog, read and add-to-shelf actions all
 * check `book` for null first. EventBus messages from elsewhere can refresh the shelf buttons or
 * release and reload the ad, and onNewIntent reruns initData for a new book.
 */
package com.pelsatra.reader.bookdetail;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.lcodecore.extextview.ExpandTextView;
import com.library.radiusview.RadiusTextView;
import com.fenbetec.ad.AdStatistics;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.view.NightModeBannerView;
import com.pelsatra.reader.MainActivity;
import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.bookshelf.store.ShelfBookManager;
import com.pelsatra.reader.bookshelf.store.ShelfBookRepository;
import com.pelsatra.reader.bookstore.adapter.LinearAdapter;
import com.pelsatra.reader.common.ApiParser;
import com.pelsatra.reader.common.BaseActivity;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.common.image.BlurTransform;
import com.pelsatra.reader.common.rx.ApiObserver;
import com.pelsatra.reader.common.rx.BaseObserver;
import com.pelsatra.reader.common.view.SharePanelDialog;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.entity.FullRec;
import com.pelsatra.reader.log.LogItem;
import com.pelsatra.reader.log.StaticsLogService;
import com.pelsatra.reader.read.ReadActivity;
import com.pelsatra.reader.util.AppInfo;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.ImageLoader;
import com.pelsatra.reader.util.ImmersiveUtils;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.ListUtil;
import com.pelsatra.reader.util.ToastUtil;
import com.pelsatra.reader.view.RadiusImageView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class BookDetailActivity extends BaseActivity {

    @BindView(R.id.nav)
    View mNav;
    @BindView(R.id.navTitle)
    TextView mNavTitle;
    @BindView(R.id.scrollView)
    NestedScrollView mScrollView;
    @BindView(R.id.scrollBox)
    ConstraintLayout mScrollBox;
    @BindView(R.id.blurCover)
    ImageView mBlurCover;
    @BindView(R.id.cover)
    RadiusImageView mCover;
    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.author)
    TextView mAuthor;
    @BindView(R.id.wordCount)
    TextView mWordCount;
    @BindView(R.id.sort)
    TextView mSort;
    @BindView(R.id.finish)
    RadiusTextView mFinish;
    @BindView(R.id.desc)
    ExpandTextView mDesc;
    @BindView(R.id.lastChapterOrder)
    TextView mLastChapterOrder;
    @BindView(R.id.recommendContainer)
    RecyclerView mRecommendContainer;
    @BindView(R.id.addShelf)
    TextView mAddShelf;
    @BindView(R.id.read)
    TextView mRead;
    @BindView(R.id.AdContainer)
    NightModeBannerView mAdContainer;

    /**
     * Stays null until the info response is parsed and bound, so every click handler that needs
     * book data checks it and shows a failure toast instead.
     */
    private Book book;
    /**
     * Created lazily by loadAd and reused when the ad is reloaded; releaseAd, onDestroy and
     * onNewIntent destroy it and set it to null, so the next loadAd builds a fresh one.
     */
    private AdView adView;


    /**
     * Only the id and the tracking fields travel in the intent; the screen fetches everything else
     * itself. FLAG_ACTIVITY_NEW_TASK allows the intent to be started from a non-Activity context
     * such as the application context.
     */
    public static Intent createIntent(Context context, Book book) {
        Intent intent = new Intent(context, BookDetailActivity.class);
        intent.putExtra("id", book.id);
        intent.putExtra("from", book.from);
        intent.putExtra("rec_id", book.recId);
        intent.putExtra("rec_gid", book.recGroupId);
        intent.putExtra("rec_iid", book.recItemId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Copied from the intent by initData; a missing "id" or "from" extra reads as 0 and a missing
     * string extra as null. bindBook copies the four tracking values onto the fetched book so they
     * travel on to the read, catalog and shelf actions.
     */
    private int bookId;
    private int sourceFrom;
    private String recId;
    private String recGroupId;
    private String recItemId;


    @Override
    public int getLayoutId() {
        return R.layout.activity_book_detail;
    }

    @Override
    public void initView() {
        setTitleBarVisible(false);

        // The listener fades the navigation bar in as the content scrolls; the share button is
        // hidden, so navShare is only reached if that view becomes visible again.
        mScrollView.setOnScrollChangeListener(scrollListener);
        findViewById(R.id.navShare).setVisibility(View.GONE);
    }

    @Override
    public void initData() {
        // initData runs again from onNewIntent, and EventBus throws if the same subscriber
        // registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        Intent intent = getIntent();
        bookId = intent.getIntExtra("id", 0);
        sourceFrom = intent.getIntExtra("from", 0);
        recId = intent.getStringExtra("rec_id");
        recGroupId = intent.getStringExtra("rec_gid");
        recItemId = intent.getStringExtra("rec_iid");

        // Content stays hidden behind the loading state until the info request succeeds.
        findViewById(R.id.scrollView).setVisibility(View.GONE);
        setLoading(true, false);

        // log
        Book book = new Book();
        book.id = bookId;
        book.from = sourceFrom;
        book.recId = recId;
        book.recGroupId = recGroupId;
        book.recItemId = recItemId;
        // Only exceptions thrown synchronously while logging or starting the lookups and requests
        // land here and close the screen; request failures arrive later through each observer.
        try {
            StaticsLogService.recordImmediate(LogItem.onOpenBookDetail(book));
            mRecommendContainer.setNestedScrollingEnabled(true);
            mRecommendContainer.setLayoutManager(new LinearLayoutManager(appContext));

            // The two shelf-state lookups run first, then the info request and the recommendation
            // request.
            refreshReadButton();
            onHotspotTap();
            onCatalogPending();
            onCenterTap();

            //友盟统计
            MobclickAgent.onEvent(GlobalApp.getInstance(), "umevt_book_detail", bookId + "");
        } catch (Exception e) {
            finish();
            ToastUtil.showIconToast(3, "书籍获取失败！");
        }
    }

    @Override
    public boolean shouldSkipStatusBarPadding() {
        // Moves the status-bar inset onto the nav bar by padding its top by the bar height, and
        // clears the scroll box padding so the content can start under the status bar.
        mNav.setPadding(0, ImmersiveUtils.getStatusBarHeight(), 0, 0);
        mScrollBox.setPadding(0, 0, 0, 0);
        return true;
    }

    @Override
    public void onRetry() {
        // Retries only the two network requests; the open-book log and the shelf lookups are not
        // repeated.
        setErrorVisible(false, false);
        setLoading(true, false);
        onCatalogPending();
        onCenterTap();
    }

    /**
     * Delivered on the main thread, so the handlers can update views directly; any other `what`
     * value is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBus(Message msg) {
        if (msg.what == 0x7fffffff - 4) {
            onHotspotTap();
        } else if (msg.what == 0x7fffffff - 8) {
            refreshReadButton();
        } else if (msg.what == 0x7fffffff - 13) {
            releaseAd();
        } else if (msg.what == 0x7fffffff - 14) {
            loadAd();
        }
    }

    @OnClick(R.id.navBack)
    public void back() {
        finish();
    }

    @OnClick(R.id.navShare)
    public void navShare() {
        if (book != null) {
            // For example, book id 42 gives ".../wid/42/cid/0/pack/17/cl/" followed by the app
            // channel.
            String url = "http://share.novels.example" + String.format(Locale.getDefault(),
                    "/sc/share/content/wid/%d/cid/%d/pack/%d/cl/%s", Integer.valueOf(book.id), Integer.valueOf(0),
                    Integer.valueOf(17), AppInfo.getChannel());
            UMWeb shareMedia = new UMWeb(url);
            shareMedia.setTitle("《" + book.title + "》好书分享");
            shareMedia.setThumb(new UMImage(appContext, book.cover));
            shareMedia.setDescription("我发现了一本有趣的小说，快来陪我一起看哇~");
            SharePanelDialog.showSharePanel(this, 1, book.id, shareMedia);
        } else {
            ToastUtil.showIconToast(3, "书籍获取失败！");
        }
    }

    @OnClick(R.id.navHome)
    public void home() {
        // A bus message is posted before the main screen is started.
        Message msg = Message.obtain();
        msg.what = 0x7fffffff - 5;
        EventBus.getDefault().post(msg);
        startActivity(MainActivity.createIntent(appContext));
    }

    @OnClick({R.id.catalog, R.id.lastChapter})
    public void catalog() {
        if (book != null) {
            appContext.startActivity(CatalogActivity.createIntent(appContext, book));
        } else {
            ToastUtil.showIconToast(3, "书籍获取失败！");
        }
    }

    @OnClick(R.id.read)
    public void read() {
        if (book != null) {
            // The fetched book carries no reading progress, so the shelf copy's last chapter id,
            // order and position are copied over when the book is on the shelf, letting
            // ReadActivity resume there.
            Book shelfBook = ShelfBookRepository.getBook(bookId);
            if (shelfBook != null) {
                book.lastId = shelfBook.lastId;
                book.lastOrder = shelfBook.lastOrder;
                book.lastPos = shelfBook.lastPos;
            }
            startActivity(ReadActivity.createIntent(appContext, book));
        } else {
            ToastUtil.showIconToast(3, "书籍获取失败！");
        }
    }

    @OnClick(R.id.addShelf)
    public void addShelf() {
        if (book != null) {
            // Reading progress is merged from any shelf copy, as in read, and lastDate is stamped
            // in seconds. No callback is passed, so the button label changes here only if an onBus
            // message triggers onHotspotTap.
            Book shelfBook = ShelfBookRepository.getBook(bookId);
            book.lastId = shelfBook != null ? shelfBook.lastId : book.lastId;
            book.lastOrder = shelfBook != null ? shelfBook.lastOrder : book.lastOrder;
            book.lastPos = shelfBook != null ? shelfBook.lastPos : book.lastPos;
            book.lastDate = DateUtil.currentTimeSeconds();
            ShelfBookManager.addBookAsync(book, null);
        } else {
            ToastUtil.showIconToast(3, "书籍获取失败！");
        }
    }

    private NestedScrollView.OnScrollChangeListener scrollListener = new NestedScrollView.OnScrollChangeListener() {
        @Override
        public void onScrollChange(NestedScrollView nestedScrollView, int i, int i1, int i2, int i3) {
            // Opacity grows with scroll distance relative to the nav bar's bottom edge and is
            // capped at 1. For example, scrollY 60 with a bottom of 120 gives alpha 0.5, a
            // background alpha of (int)(0.5 * 255) = 127, and a half-visible title.
            float alpha = Math.min(nestedScrollView.getScrollY() * 1f / mNav.getBottom(), 1f);
            mNav.setBackgroundColor(Color.argb((int) (alpha * 255), 255, 255, 255));
            mNavTitle.setAlpha(alpha);
        }
    };

    /**
     * Fetches the book info keyed by wid and rec_id on the io scheduler and handles the result on
     * the main thread.
     */
    private void onCatalogPending() {
        JSONObject params = JsonUtils.newJsonObject();
        JsonUtils.putValue(params, "wid", bookId);
        JsonUtils.putValue(params, "rec_id", recId);

        String path = "/index/work/info";
        Map<String, String> paramsMap = ApiClient.buildRequestParams(path, ApiClient.base64Json(params));

        ApiClient.getAppApi().request(path, paramsMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResponse((String) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        setErrorVisible(true, false);
                        setLoading(false, true);
                    }

                    @Override
                    public void onComplete() {

                    }

                    // ServerNo "SN000" with status 1 binds the book. SN000 with any other status
                    // toasts the server's msg and closes the screen. Any other ServerNo goes
                    // through the shared error-code handler and then shows the retryable error
                    // view.
                    private void handleResponse(String response) {
                        JSONObject json = JsonUtils.parseObject(response);
                        String code = JsonUtils.optString(json, "ServerNo");
                        if ("SN000".equals(code)) {
                            JSONObject data = JsonUtils.optJSONObject(json, "ResultData");
                            int status = JsonUtils.optInt(data, "status");
                            if (status == 1) {

                                JSONObject bookJson = JsonUtils.optJSONObject(data, "info");
                                Book.LastChapter lastChapter = ApiParser.parseLastChapter(JsonUtils.optJSONObject(data, "latest"));
                                Book book = ApiParser.parseBook(bookJson);
                                // bindBook reads chapter.chapterTitle, so the latest chapter must
                                // be attached before binding.
                                book.chapter = lastChapter;
                                setErrorVisible(false, false);
                                setLoading(false, false);
                                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                                bindBook(book);
                                // The ad is only loaded after a successful bind.
                                loadAd();
                            } else {
                                ToastUtil.showIconToast(2, JsonUtils.optString(data, "msg"));
                                finish();
                            }
                        } else {
                            ApiClient.handleErrorCode(code);
                            onError(new Throwable());
                            setErrorVisible(true, true);
                            setLoading(false, true);
                        }
                    }
                });
    }

    /**
     * Stores the parsed book as the screen's current book, restores the tracking values from the
     * intent onto it, fills the views and starts the background-image request for the book's
     * parent category.
     */
    private void bindBook(Book book) {
        this.book = book;
        this.book.from = sourceFrom;
        this.book.recId = recId;
        this.book.recGroupId = recGroupId;
        this.book.recItemId = recItemId;
        setLoading(false, true);

        mNavTitle.setText(book.title);
        mBlurCover.setVisibility(View.VISIBLE);
        ImageLoader.loadImageWithPlaceholder(this, book.cover, R.drawable.default_cover, mCover);
        loadBackground(book.parent_sortid);
        mTitle.setText(book.title);
        mAuthor.setText(book.author);
        String wordCount = ListUtil.formatWordCount(book.wordCount) + "字";
        mWordCount.setText(wordCount);
        // isfinish 0 shows the serializing label; any other value shows the finished label.
        mFinish.setText(book.isfinish == 0 ? "连载中" : "已完结");
        mSort.setText(book.sort);
        mDesc.setText(book.desc);
        mLastChapterOrder.setText(book.chapter.chapterTitle);

        // Returns to the top, which matters when onNewIntent reloads a different book into this
        // instance.
        mScrollView.scrollTo(0, 0);
    }

    /**
     * Fetches the recommendation list for this book; only status 1 installs an adapter, so on any
     * failure the list simply stays empty and no error view is shown.
     */
    private void onCenterTap() {
        JSONObject params = JsonUtils.newJsonObject();
        JsonUtils.putValue(params, "wid", bookId);

        String path = "/index/recommend_v0200/detail";
        Map<String, String> paramsMap = ApiClient.buildRequestParams(path, ApiClient.base64Json(params));

        ApiClient.getRequest(path, paramsMap)
                .subscribe(new ApiObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        BookDetailActivity.this.addDisposable(d);
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResponse((String) o);
                    }

                    private void handleResponse(String response) {
                        JSONObject json = JsonUtils.parseObject(response);
                        String code = JsonUtils.optString(json, "ServerNo");
                        if ("SN000".equals(code)) {
                            JSONObject data = JsonUtils.optJSONObject(json, "ResultData");
                            int status = JsonUtils.optInt(data, "status");
                            if (status == 1) {
                                FullRec rec = ApiParser.parseFullRec(JsonUtils.optJSONObject(data, "sort_rec"));
                                mRecommendContainer.setAdapter(new LinearAdapter(appContext, rec, 0));
                            }
                        } else {
                            ApiClient.handleErrorCode(code);
                        }
                    }
                });
    }

    /**
     * Checks ShelfBookManager on the io scheduler and delivers a single Boolean on the main thread
     * to set the add-to-shelf label.
     */
    private void onHotspotTap() {
        ObservableOnSubscribe source = new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                e.onNext(ShelfBookManager.isOnShelf(bookId));
            }
        };

        Observable.create(source)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver() {
                    @Override
                    public void onNext(Object o) {
                        updateShelfButton((Boolean) o);
                    }

                    private void updateShelfButton(Boolean inShelf) {
                        // When the book is already on the shelf, the "已" prefix is added and the
                        // button is disabled, so it cannot be added again from here.
                        String text = new StringBuilder().append(inShelf ? "已" : "").append("加入书架").toString();
                        mAddShelf.setText(text);
                        mAddShelf.setEnabled(!inShelf);
                    }
                });
    }

    /**
     * Same pattern as onHotspotTap but asks ShelfBookRepository, and switches the read button
     * between its continue and start labels.
     */
    private void refreshReadButton() {
        ObservableOnSubscribe source = new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                e.onNext(ShelfBookRepository.isOnShelf(bookId));
            }
        };

        Observable.create(source)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver() {
                    @Override
                    public void onNext(Object o) {
                        updateReadButton((Boolean) o);
                    }

                    private void updateReadButton(Boolean hasInshelf) {
                        mRead.setText(hasInshelf ? "继续阅读" : "开始阅读");
                    }
                });
    }

    /**
     * Returns without doing anything when ads are disabled. The single AdView is removed from any
     * current parent before it is attached, because an Android view can have only one parent.
     */
    private void loadAd() {
        if (AdStatistics.isAdDisabled()) {
            return;
        }

        if (adView == null) {
            adView = AdView.create(this, "5");
        }

        ViewGroup adParent = (ViewGroup) adView.getParent();
        if (adParent != null) {
            adParent.removeView(adView);
        }
        mAdContainer.clearContent();
        mAdContainer.attachContent(adView);
        adView.loadAndShow();
    }

    /**
     * Requests a background image for the category id and loads it blurred into mBlurCover with a
     * default drawable; a failed request leaves that view untouched.
     */
    private void loadBackground(int id) {
        JSONObject params = JsonUtils.newJsonObject();
        JsonUtils.putValue(params, "parent_sort_id", id);

        String path = "/index/work/work_info_bg";
        Map<String, String> paramsMap = ApiClient.buildRequestParams(path, ApiClient.base64Json(params));

        ApiClient.getRequest(path, paramsMap)
                .subscribe(new ApiObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        BookDetailActivity.this.addDisposable(d);
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResponse((String) o);
                    }

                    private void handleResponse(String response) {
                        JSONObject json = JsonUtils.parseObject(response);
                        String code = JsonUtils.optString(json, "ServerNo");
                        if ("SN000".equals(code)) {
                            JSONObject data = JsonUtils.optJSONObject(json, "ResultData");
                            int status = JsonUtils.optInt(data, "status");
                            if (status == 1) {
                                String bgCover = JsonUtils.optString(data, "bg");
                                ImageLoader.loadImageTransformed(appContext, bgCover,
                                        R.drawable.book_detail_bg_default, mBlurCover, new BlurTransform(appContext));
                            }
                        } else {
                            ApiClient.handleErrorCode(code);
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad view is paused and resumed with the activity's lifecycle when one exists.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * The next loadAd call, for example from the bus, will create a new AdView.
     */
    private void releaseAd() {
        if (adView != null) {
            adView.destroy();
        }

        adView = null;
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the bus and destroys the ad before the base class tears down.
        EventBus.getDefault().unregister(this);
        if (adView != null) {
            adView.destroy();
        }
        adView = null;
        System.gc();
        super.onDestroy();
    }

    /**
     * Reuses this instance for a new book: drops the old ad and blurred background, then swaps in
     * the new intent so initData reads its extras. Until the new info response binds, `book` still
     * holds the previous book.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (adView != null) {
            adView.destroy();
        }
        adView = null;
        mBlurCover.setImageDrawable(null);
        mBlurCover.setVisibility(View.GONE);
        System.gc();
        setIntent(intent);
        initData();
    }
}
