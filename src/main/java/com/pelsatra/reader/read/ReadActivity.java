/*
 * Runs the book reading screen. It takes a Book from the launching intent and fetches a
 * ten-chapter slice of the catalog around the last read position. It opens the saved chapter in
 * the PageLoader owned by PageView, then requests the full catalog in the background. Callbacks
 * from the loader decide when the banner, end-of-chapter blank, insert, vertical and reward-video
 * ads are shown, hidden or preloaded; whenever AdStatistics reports ad-free, clearAdsForVip takes
 * over instead. Menu handlers write ReadSettings and then either repaginate through reloadBook or
 * just redraw the page. Reading time runs from readStartTime and is logged on pause, new intent
 * and a reset event, and onPause persists progress through the shelf stores. EventBus messages,
 * identified by integer codes, are received between initData and onDestroy.
 */
package com.pelsatra.reader.read;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.library.radiusview.RadiusRadioButton;
import com.library.radiusview.RadiusTextView;
import com.fenbetec.ad.AdLogger;
import com.fenbetec.ad.AdPlan;
import com.fenbetec.ad.AdPosition;
import com.fenbetec.ad.AdSdkInitializer;
import com.fenbetec.ad.AdStatistics;
import com.fenbetec.ad.AdView;
import com.fenbetec.ad.RewardVideoAdView;
import com.fenbetec.ad.listener.AdViewFactory;
import com.fenbetec.ad.view.NightModeBannerView;
import com.fenbetec.ad.view.NightModeSource;
import com.fenbetec.ad.view.NightmodeableView;
import com.pelsatra.reader.R;
import com.pelsatra.reader.WeekReadTracker;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.api.ReportHelper;
import com.pelsatra.reader.bookdetail.BookDetailActivity;
import com.pelsatra.reader.bookshelf.BookShelfManager;
import com.pelsatra.reader.bookshelf.store.ShelfBookManager;
import com.pelsatra.reader.bookshelf.store.ShelfBookRepository;
import com.pelsatra.reader.catalog.Catalog;
import com.pelsatra.reader.catalog.CatalogLoader;
import com.pelsatra.reader.catalog.CatalogResult;
import com.pelsatra.reader.catalog.DirCache;
import com.pelsatra.reader.common.ApiParser;
import com.pelsatra.reader.common.BaseActivity;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.common.rx.ApiObserver;
import com.pelsatra.reader.common.view.SharePanelDialog;
import com.pelsatra.reader.database.BookReadRecord;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.log.LogItem;
import com.pelsatra.reader.log.StaticsLogService;
import com.pelsatra.reader.read.adapter.CatalogAdapter;
import com.pelsatra.reader.read.exception.ReloadException;
import com.pelsatra.reader.read.loader.PageLoader;
import com.pelsatra.reader.read.page2.Chapter;
import com.pelsatra.reader.read.view.AddShelfTipDialog;
import com.pelsatra.reader.read.view.PageView;
import com.pelsatra.reader.read.view.ReadSettings;
import com.pelsatra.reader.read.view.RewardAdFinishDialog;
import com.pelsatra.reader.read.view.ad.PageNextListener;
import com.pelsatra.reader.read.view.ad.ReadChapterStartADPageView;
import com.pelsatra.reader.read.view.ad.ReadInsertADPageView;
import com.pelsatra.reader.read.view.ad.ReadVerticalModeADPageView;
import com.pelsatra.reader.user.NoAdReadActivity;
import com.pelsatra.reader.util.AppInfo;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.BrightnessUtils;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.DensityUtil;
import com.pelsatra.reader.util.DisplayUtils;
import com.pelsatra.reader.util.ImmersiveUtils;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.SettingsPrefs;
import com.pelsatra.reader.util.ToastUtil;
import com.pelsatra.reader.util.notch.RomUtils;
import com.pelsatra.reader.view.listener.OnItemClickListener;
import com.pelsatra.reader.view.listener.SimpleSeekBarChangeListener;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The activity is itself the listener for PageView touches, for PageLoader load and page events,
 * and for the three ad page views, so most behaviour is driven by those callbacks rather than by
 * lifecycle methods.
 */
public class ReadActivity extends BaseActivity implements PageLoader.PageLoadListener, PageView.TouchListener, PageNextListener {
    /**
     * Heights in dp that an end-of-chapter ad needs below the text; prepareBlankAd compares them
     * with the page's remaining blank height converted to dp, and AdSlot.create adds
     * OFFSET_BANNER_SMALL again for slots that also carry a reward video.
     */
    static final int OFFSET_BANNER_LARGE = 312;
    static final int OFFSET_BANNER_SMALL = 56;
    static final int OFFSET_BLANK_LARGE = 36;
    static final int OFFSET_BLANK_SMALL = 79;

    /**
     * what code of the self-rescheduling redraw message; REFRESH_INTERVAL is its period in
     * milliseconds, so the page is redrawn once a minute.
     */
    private final static int MSG_REFRESH_AD = 0x100;
    private final static int REFRESH_INTERVAL = 60000;
    /**
     * The book being read; replaced by loadBookFromIntent, merged in place by updateBook, and
     * updated with progress fields by saveReadingProgress.
     */
    private Book book;
    /**
     * Taken from mPageView in initData; every catalog callback and ad decision reads position and
     * layout data from it.
     */
    private PageLoader pageLoader;
    private CatalogAdapter catalogAdapter;

    // 广告 view
    private AdView bannerAdView;
    /**
     * Slot "8" ad, created lazily by loadInsertAd; destroyed and nulled by clearAdsForVip and
     * onDestroy so later loads create a fresh one.
     */
    private AdView insertAdView;

    @BindView(R.id.read_chapter_start_ad_pageview) ReadChapterStartADPageView chapterStartADPageView;
    @BindView(R.id.read_insert_ad_pageview) ReadInsertADPageView insertADPageView;
    /**
     * Slot "17" ad, created lazily by loadVerticalAd and shown by showVerticalAd on ad pages;
     * shares the same destroy-and-null rules as insertAdView.
     */
    private AdView verticalAdView;
    @BindView(R.id.read_vertical_ad_pageview) ReadVerticalModeADPageView verticalModeADPageView;

    @BindView(R.id.DrawLayout) DrawerLayout mDrawLayout;
    @BindView(R.id.PageView) PageView mPageView;

    @BindView(R.id.SettingsPanel) View mSettingsPanel;
    @BindView(R.id.NavPanel) View mNavPanel;
    @BindView(R.id.SettingsMenu) View mSettingsMenu;
    @BindView(R.id.navFontSize) TextView mNavFontSize;
    @BindView(R.id.navLineL) RadiusRadioButton mNavLineL;
    @BindView(R.id.navLineM) RadiusRadioButton mNavLineM;
    @BindView(R.id.navLineS) RadiusRadioButton mNavLineS;
    @BindView(R.id.navBgColor0) RadiusRadioButton mNavBgColor0;
    @BindView(R.id.navBgColor1) RadiusRadioButton mNavBgColor1;
    @BindView(R.id.navBgColor2) RadiusRadioButton mNavBgColor2;
    @BindView(R.id.navBgColor3) RadiusRadioButton mNavBgColor3;
    @BindView(R.id.navBgColor4) RadiusRadioButton mNavBgColor4;
    @BindView(R.id.navFlipMode) RadiusTextView mNavFlipMode;
    @BindView(R.id.navCatalog) TextView mNavCatalog;
    @BindView(R.id.navDetail) TextView mNavDetail;
    @BindView(R.id.navNightMode) TextView mNavNightMode;
    @BindView(R.id.navSettings) TextView mNavSettings;
    @BindView(R.id.navMenu) View mNavMenu;
    @BindView(R.id.navPageSeek) SeekBar mNavPageSeek;
    @BindView(R.id.navBrightSeek) SeekBar mNavBrightSeek;
    @BindView(R.id.RecyclerView) RecyclerView mRecyclerView;
    @BindView(R.id.catelog_title) TextView mCatalogTitle;
    @BindView(R.id.catalogSort) TextView mCatalogSort;

    @BindView(R.id.read_category_view_night_coverview) View readCategoryRootCoverView;
    @BindView(R.id.read_banner_ad_box) NightModeBannerView mBannerAdBox;
    @BindView(R.id.read_blank_ad_box) NightmodeableView mBlankAdBox;
    @BindView(R.id.read_end_reward_ad_box) NightmodeableView mReadEndRewardAdBox;
    @BindView(R.id.v_read_end_ad_box) LinearLayout readEndAdBox;

    @BindView(R.id.TopNavPanel) View mTopNavPanel;
    @BindView(R.id.read_setting_part1) RadiusTextView mSettingPart1;
    @BindView(R.id.read_setting_part2) View mSettingPart2;
    @BindView(R.id.read_setting_part3) View mSettingPart3;
    @BindView(R.id.read_setting_part4) RadiusTextView mSettingPart4;
    @BindView(R.id.read_setting_part5) View mSettingPart5;
    @BindView(R.id.read_setting_part6) View mSettingPart6;
    @BindView(R.id.read_setting_part7) View mSettingPart7;
    @BindView(R.id.read_setting_part8) View mSettingPart8;
    @BindView(R.id.read_setting_line1) View mSettingDivideLine1;
    @BindView(R.id.read_setting_line2) View mSettingDivideLine2;
    @BindView(R.id.read_setting_line3) View mSettingDivideLine3;
    @BindView(R.id.read_setting_line4) View mSettingDivideLine4;
    @BindView(R.id.txt_menu_title) TextView txtMenuTitle;
    /**
     * Created on demand by loadRewardVideo; can be handed to the insert page, the chapter start
     * page or the end-of-chapter box, and clearAdsForVip destroys it.
     */
    private RewardVideoAdView rewardVideoAdView;

    /**
     * Non-null only while the first-run guide overlay is attached; onBackPressed dismisses it
     * before doing anything else.
     */
    private View readGuideView;
    /**
     * Start of the current reading interval in seconds, or 0 when no interval is running;
     * recordReadTime and flushReadTime measure from it.
     */
    private int readStartTime;
    /**
     * Current catalog; written under synchronized(this) by applyChapterList and
     * applyCatalogAndOpen, cleared when a different book arrives, and required non-null before
     * chapter jumps or openChapter.
     */
    Catalog chapterList;

    /**
     * 章节插页的全屏广告
     */
    NightModeSource adPlan;

    /**
     * 章末空白处的广告位
     */
    AdSlot blankAdSlot = null;

    /**
     * Builds the launch intent; the explicit extras class loader lets the Parcelable Book be
     * unparcelled, and FLAG_ACTIVITY_NEW_TASK allows a non-activity context as caller.
     */
    public static Intent createIntent(Context context, Book book) {
        Intent intent = new Intent(context, ReadActivity.class);
        intent.putExtra("book", (Parcelable) book);
        intent.setExtrasClassLoader(Book.class.getClassLoader());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    /**
     * Main-looper handler whose only message redraws the loaded page and schedules itself again,
     * so after the first send in initData it repeats every REFRESH_INTERVAL until onDestroy
     * removes it.
     */
    private Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_AD) {
                // A finishing activity stops the cycle by not rescheduling.
                if (isFinishing()) {
                    return;
                }

                if (pageLoader != null && pageLoader.isLoaded()) {
                    mPageView.refreshPage();
                }

                // Removing pending copies before sending keeps at most one refresh queued even if
                // the message was sent twice.
                refreshHandler.removeMessages(MSG_REFRESH_AD);
                sendEmptyMessageDelayed(MSG_REFRESH_AD, REFRESH_INTERVAL);
            }
        }
    };

    /**
     * Sets up window chrome and static listeners; book and ad data are loaded later in initData.
     */
    @Override
    public void initView() {
        setLoading(false, false);
        setTitleBarVisible(false);
        // On notched screens the text indent is either a fixed 15 dp or the status bar height, and
        // in the second case the top panel is padded by the same amount and the window draws into
        // the notch.
        if (RomUtils.hasNotch(getWindow())) {
            if (RomUtils.needsFixedNotchPadding()) {
                ReadSettings.indentSize = DensityUtil.dpToPx(15.0F);
            } else {
                ReadSettings.indentSize = ImmersiveUtils.getStatusBarHeight();
                mTopNavPanel.setPadding(0, ImmersiveUtils.getStatusBarHeight(), 0, 0);
                RomUtils.setDisplayInNotch(getWindow(), true);
            }
        }
        DisplayUtils.setImmersive(getWindow(), false);
        mPageView.setActivity(this);
        mPageView.setTouchListener(this);

        // The catalog drawer stays locked closed so edge swipes reach the page view; it is
        // unlocked only while open so it can be swiped shut, then locked again on close.
        mDrawLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                mDrawLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                if (pageLoader != null) {
                    // Clamps the loader's index into the catalog range before scrolling; for
                    // example index 120 with 100 catalog rows scrolls to 99, and a negative index
                    // scrolls to 0.
                    int index = pageLoader.getPageIndex();

                    if (catalogAdapter != null && index >= catalogAdapter.getItemCount()) {
                        index = catalogAdapter.getItemCount() - 1;
                    }
                    index = index < 0 ? 0 : index;
                    mRecyclerView.scrollToPosition(index);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                mDrawLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });
        // Jumps only when the thumb is released, so dragging across many positions triggers a
        // single page jump.
        mNavPageSeek.setOnSeekBarChangeListener(new SimpleSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (pageLoader != null) {
                    pageLoader.jumpToPage(seekBar.getProgress());
                }
            }
        });
        mNavBrightSeek.setOnSeekBarChangeListener(new SimpleSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                BrightnessUtils.setBrightness(ReadActivity.this, seekBar.getProgress());
            }
        });
        // Starts the brightness bar at the current brightness so the first drag continues from it.
        mNavBrightSeek.setProgress(BrightnessUtils.getBrightness(this));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(appContext));

        // Each ad page view reports dismissal back through onNextPage, which resumes normal
        // reading and reloads ads.
        chapterStartADPageView.setOnNextListener(this);
        insertADPageView.setOnNextListener(this);
        verticalModeADPageView.setOnNextListener(this);
        mBannerAdBox.setPlaceHolder(R.layout.read_banner_placeholder);
        mBannerAdBox.applyNightMode();
        mBannerAdBox.setBackgroundColor(ReadSettings.background.getBackgroundColor());
        //阅读引导
        showReadGuide();
        // Hides the no-ad and share entries in the top panel.
        mTopNavPanel.findViewById(R.id.navNoAd).setVisibility(View.GONE);
        mTopNavPanel.findViewById(R.id.navMenu).setVisibility(View.GONE);
    }

    @Override
    public void onSizeChanged2(int widget, int height) {
    }


    /**
     * Order matters here: EventBus is registered before any loading, applyReadSettings runs while
     * pageLoader is still null so the line-spacing handlers it triggers skip their reload, and the
     * loader and catalog adapter must exist before loadBookFromIntent uses them.
     */
    @Override
    public void initData() {
        EventBus.getDefault().register(this);
        applyReadSettings();
        pageLoader = mPageView.getPageLoader();
        pageLoader.setOnDataLoadListener(this);
        catalogAdapter = new CatalogAdapter(appContext, new ArrayList<Chapter>());
        catalogAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                mDrawLayout.closeDrawers();
                if (pageLoader != null) {
                    pageLoader.jumpToChapter(position);
                }
            }
        });
        // First send of the periodic redraw described on refreshHandler.
        refreshHandler.sendEmptyMessageDelayed(MSG_REFRESH_AD, REFRESH_INTERVAL);
        mRecyclerView.setAdapter(catalogAdapter);
        refreshAdsMode();
        loadBookFromIntent();
        // Gives the ad SDK the chance to request runtime permissions from this activity.
        AdSdkInitializer.getAdManager().requestPermissionIfNecessary(this);
    }

    /**
     * Re-applies the immersive window mode whenever focus returns, since dialogs and other windows
     * can bring the system bars back.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            DisplayUtils.setImmersive(getWindow(), false);
        }
    }

    /**
     * Handles a second launch with another book: reading time and the leave log for the old book
     * are recorded first, while book and loader still describe it, then the intent is replaced and
     * the loader reset before the new book is loaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (book != null && pageLoader != null && pageLoader.isLoaded()) {
            recordReadTime();
            Chapter currentChapter = pageLoader.getCurrentChapter();
            if (currentChapter != null) {
                StaticsLogService.record(LogItem.onLeaveRead(book, currentChapter));
            }
        }
        super.onNewIntent(intent);
        setIntent(intent);
        pageLoader.reset();
        catalogAdapter.notifyDataSetChanged();
        refreshAdsMode();
        loadBookFromIntent();
        // The catalog list is returned to normal order and scrolled to the top, and readStartTime
        // is cleared so onPageIndexChanged starts a fresh interval for the new book.
        LinearLayoutManager layoutManager = (LinearLayoutManager) (mRecyclerView != null ? mRecyclerView.getLayoutManager() : null);

        if (layoutManager == null) {
            return;
        }
        layoutManager.setReverseLayout(false);
        mCatalogSort.setText("");
        mCatalogSort.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_open_icon_gray, 0, 0, 0);
        mRecyclerView.scrollToPosition(0);
        readStartTime = 0;
    }

    /**
     * Single switch between clearing every ad and loading the banner; called at startup, on new
     * intents and on ad-related events.
     */
    private void refreshAdsMode() {
        if (AdStatistics.isAdFree()) {
            clearAdsForVip();
        } else {
            loadBannerAd();
        }
    }

    /**
     * Hides the error view, redraws, and reruns the catalog or pagination path chosen by
     * reloadBook.
     */
    @Override
    public void onRetry() {
        setErrorVisible(false, false);
        mPageView.refreshPage();
        reloadBook();
    }

    /**
     * Receives integer-coded Messages on the main thread; they are ignored until a book is loaded
     * and once the activity is finishing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(Message event) {
        if (book == null || isFinishing()) return;
        switch (event.what) {
            default:
                break;
            // Re-evaluates ad mode or clears every ad, depending on the code.
            case 2147483632:
                refreshAdsMode();
                break;
            case 2147483634:
                clearAdsForVip();
                break;
            // Shows a RewardAdFinishDialog whose level comes from arg1.
            case 2147483619:
                if (!isFinishing()) {
                    int level = event.arg1;
                    new RewardAdFinishDialog(this, level).show();
                }
                break;
            // Shows a toast, then reloads the banner and recomputes the end-of-chapter ad slot.
            case 2147483633:
                // 免广告已到期
                ToastUtil.showToast("\u514d\u5e7f\u544a\u5df2\u5230\u671f");
                refreshAdsMode();
                prepareBlankAd();
                break;

            // Posted by checkBookUpdate after it clears the catalog cache; arg1 carries the book
            // id, and only a match with the open book reloads the full catalog (start 0, size -1)
            // into bookConsumer.
            case 2147483630:
                if (book == null) break;
                if (book.id == event.arg1) {
                    addDisposable(CatalogLoader.loadCatalog(book.id + "", 0, -1, bookConsumer, errorConsumer));
                }
                break;

            // Logs the time read so far, restarts the interval at now, and lets WeekReadTracker
            // reset the weekly total.
            case 2147483629:
                // 重置阅读时间锚点
                flushReadTime();
                readStartTime = DateUtil.currentTimeSeconds();
                WeekReadTracker.resetWeekReadTimesOnMonday();
                break;
        }
    }

    /**
     * Adopts the given book when none is loaded; otherwise copies only descriptive fields into the
     * existing instance so its reading progress fields stay intact.
     */
    public void updateBook(@NonNull Book b) {

        if (book == null) {
            book = b;
        } else {
            int oldcounts = book.counts;
            int newcounts = b.counts;
            // A changed chapter count means the catalog is stale; for example counts going from
            // 120 to 125 reloads the full catalog (start 0, size -1) through bookConsumer.
            if (oldcounts != newcounts) {
                book.counts = newcounts;
                addDisposable(CatalogLoader.loadCatalog(b.id + "", 0, -1, bookConsumer, errorConsumer));
            }
            book.title = b.title;
            book.cover = b.cover;
            book.author = b.author;
            book.desc = b.desc;
            book.sort = b.sort;
            book.isfinish = b.isfinish;
        }
    }

    /**
     * Called by the loader after a page change; it refreshes the banner and rebuilds the blank-ad
     * slot for the new page unless the user is ad-free.
     */
    @Override
    public void onPageIndexChanged(int curPage, int curChapterIndex) {
        if (AdStatistics.isAdFree()) {
            clearAdsForVip();
        } else {
            refreshBannerAd();
            prepareBlankAd();
        }

        // When the two indexes differ the catalog highlight follows the loader's index and a flip
        // event is logged for the chapter at curChapterIndex + 1; a missing chapter skips the log.
        if (curPage != curChapterIndex && pageLoader != null) {
            catalogAdapter.setCurrentChapter(pageLoader.getPageIndex());
        }

        if (curPage != curChapterIndex && pageLoader != null) {
            Chapter chapter = pageLoader.getChapterAt(curChapterIndex + 1);

            if (chapter != null) {
                StaticsLogService.record(LogItem.onFlipChapter(book, chapter));
            }
        }

        // Starts a reading interval on the first page change after it was cleared by onNewIntent,
        // onResume or recordReadTime.
        if (readStartTime <= 0) {
            readStartTime = DateUtil.currentTimeSeconds();
        }
    }

    /**
     * The seek bar range follows the loader's page count, so its progress maps directly onto
     * jumpToPage.
     */
    @Override
    public void onPageCountChanged(int count) {
        mNavPageSeek.setMax(count);

    }

    /**
     * Decides what happens as a page turn is made; it returns false only when the slot "17" ad was
     * actually shown on an ad page, and true in every other path.
     */
    @Override
    public boolean onPageTurnRequested(int cur, boolean isNext) {
        if (pageLoader != null) {
            pageLoader.noop();
        }

        // Any deferred action from an earlier backward turn is dropped before this turn is
        // evaluated.
        mPageView.clearPendingAction();
        mNavPageSeek.setProgress(cur);
        if (AdStatistics.isAdFree()) {
            clearAdsForVip();
            return true;
        }
        // On an end-of-chapter page, forward turns show the end ad at once, while backward turns
        // defer it to a pending action that checks isChapterEnd again when the page view runs it,
        // because the page may have changed by then.
        if (isChapterEnd()) {
            hideInsertAd();
            resetReadEndAds();
            if (isNext) {
                showReadEndAd();
            } else {
                mPageView.setPendingAction(new Runnable() {
                    @Override
                    public void run() {
                        mPageView.clearPendingAction();
                        if (isChapterEnd()) {
                            showReadEndAd();
                        }
                    }
                });
            }
            return true;
        }

        // Ad pages show the slot "17" ad only when that slot is enabled for the current chapter;
        // if it is disabled or nothing could be shown, true lets the turn continue normally.
        if (isPageAdTrigger()) {
            resetReadEndAds();
            hideInsertAd();
            return !isAdEnabledForChapter("17") || !showVerticalAd();
        } else {
            hideInsertAd();
            resetReadEndAds();
            // 全屏恢复显示中间横幅
            if (!restoreBannerAfterFullScreen()) {
                refreshBannerAd();
            }
            return true;
        }
    }

    /**
     * 隐藏横幅广告 全屏模式
     */
    private void hideBannerForFullScreen() {
        AppLog.logInfo("", "hideReadBannerADWithShowFullScreenAD 1");
        // The flag is set even when the box is already hidden, so the next restore still re-shows
        // and reloads the banner.
        bannerHiddenForFullScreen = true;
        if(mBannerAdBox.getVisibility() == View.VISIBLE) {
            if(bannerAdView != null) {
                AppLog.logInfo("", "hideReadBannerADWithShowFullScreenAD onPause");
                bannerAdView.setVisibility(View.INVISIBLE);
                bannerAdView.pause();
            }
            mBannerAdBox.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * True between hideBannerForFullScreen and the next restoreBannerAfterFullScreen.
     */
    private boolean bannerHiddenForFullScreen = false;

    /**
     * Returns true only when it consumed the full-screen flag; it re-shows and reloads the banner
     * without checking whether slot "4" is enabled for the chapter.
     */
    private boolean restoreBannerAfterFullScreen() {
        AppLog.logInfo("", "restoreShowBannerAD  onResume");
        if(bannerHiddenForFullScreen) {
            if(mBannerAdBox.getVisibility() != View.VISIBLE) {
                mBannerAdBox.setVisibility(View.VISIBLE);
            }
            if(bannerAdView != null) {
                AppLog.logInfo("", "restoreShowBannerAD  onResume1");
                bannerAdView.resume();
                bannerAdView.loadAndShow();
            }
            bannerHiddenForFullScreen = false;
            return true;
        } else
            return false;
    }

    /**
     * Picks a presentation from the slot "17" ad's view mode: full mode uses the timed full-screen
     * plan, vertical mode uses the vertical page view, and any other mode uses the insert page
     * view; when nothing is playing or no ad exists, all three page views are cleared and it
     * returns false.
     */
    private boolean showVerticalAd() {
        applyAdBackground();

        AdViewFactory.AdViewMode mode = verticalAdView != null ? verticalAdView.getViewMode() : null;

        if (mode != null) {
            // Full mode hides every page-level ad and the banner first, so the result depends
            // solely on whether the preloaded plan is ready.
            if (mode == AdViewFactory.AdViewMode.AD_VIEW_MODE_FULL) {
                insertADPageView.clearAds();
                verticalModeADPageView.hideAd();
                chapterStartADPageView.hide();
                hideBannerAd();
                return showFullAdPlan();
            } else if (mode == AdViewFactory.AdViewMode.AD_VIEW_MODE_VERTICAL) {
                if (verticalAdView.isAdPlaying()) {
                    insertADPageView.clearAds();
                    chapterStartADPageView.hide();
                    hideBannerForFullScreen();
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) verticalModeADPageView.getLayoutParams();
                    if (layoutParams == null) {
                        layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
                    }

                    if (pageLoader != null) {
                        // The ad starts below the loader's title area instead of covering it; new
                        // MATCH_PARENT params are built only when the view has none.
                        layoutParams.topMargin = pageLoader.getTitleHeight();
                    }
                    verticalModeADPageView.setLayoutParams(layoutParams);
                    verticalModeADPageView.setVisibility(View.VISIBLE);
                    verticalModeADPageView.setData(verticalAdView);
                    return true;
                } else {
                    insertADPageView.clearAds();
                    verticalModeADPageView.hideAd();
                    chapterStartADPageView.hide();
                }
            } else {
                if (verticalAdView.isAdPlaying()) {
                    chapterStartADPageView.hide();
                    verticalModeADPageView.hideAd();
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) insertADPageView.getLayoutParams();
                    if (layoutParams == null) {
                        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    }

                    if (pageLoader != null) {
                        layoutParams.topMargin = pageLoader.getTitleHeight();
                    }

                    insertADPageView.setLayoutParams(layoutParams);
                    // The reward video is offered with the insert ad only when slot "17" config
                    // asks for it; otherwise null is passed.
                    boolean withReward = isShowRewardVideo("17");
                    AppLog.logInfo("", "" + withReward);
                    insertADPageView.setVisibility(View.VISIBLE);
                    insertADPageView.showAd(verticalAdView, withReward ? rewardVideoAdView : null);
                    // The banner stays visible under the insert ad only when slot "17" config
                    // enables a bottom banner.
                    if (!isShowBottomBanner("17")) {
                        hideBannerAd();
                    }
                    return true;
                } else {
                    insertADPageView.clearAds();
                    verticalModeADPageView.hideAd();
                    chapterStartADPageView.hide();
                }
            }
        } else {
            insertADPageView.clearAds();
            verticalModeADPageView.hideAd();
            chapterStartADPageView.hide();
        }
        return false;
    }

    /**
     * Runs when the loader reaches a chapter boundary; with slot "8" enabled and remind set it
     * tries the insert ad, clearing end-of-chapter ads if it showed, otherwise reloading the
     * reward video so it is cached for later.
     */
    @Override
    public void onChapterReady(String sType, boolean isNext, boolean remind) {
        if (isAdEnabledForChapter("8") && remind) {
            if (showInsertAd(sType, isNext)) {
                resetReadEndAds();
            } else {
                if (rewardVideoAdView != null) {
                    rewardVideoAdView.loadAd();
                }
            }
        }
    }

    /**
     * The loader signals the end of the available catalog; the book is handed to ReadEndActivity.
     */
    @Override
    public void onCatalogPending() {
        if (book != null) {
            startActivity(ReadEndActivity.createIntent(GlobalApp.getAppContext(), book));
        }
    }

    @Override
    public void onCenterTap() {
        showSettingsMenu();
    }

    @Override
    public void onHotspotTap() {
        reloadBook();
    }

    /**
     * Runs when an ad page view is dismissed: it hides every ad page, re-shows the end ad if the
     * current page is a chapter end, restores the banner, and preloads the next insert, vertical
     * and reward ads.
     */
    public void resumeAfterAd() {
        if (AdStatistics.isAdFree()) {
            clearAdsForVip();
        } else {
            hideAllAdViews();
            hideInsertAd();
            if (isChapterEnd()) {
                showReadEndAd();
            }
            if(!restoreBannerAfterFullScreen()) {
                refreshBannerAd();
            }
            if (insertAdView != null) {
                insertAdView.preload();
            }

            if (verticalAdView != null) {
                verticalAdView.preload();
            }

            if (rewardVideoAdView != null) {
                rewardVideoAdView.loadAd();
            }
        }

    }

    /**
     * Flips the catalog list between normal and reversed order; when reversed it scrolls to the
     * last index, which reversed layout places at the top, so 200 chapters scroll to position 199.
     */
    @OnClick(R.id.catalogSort)
    public void catalogSort() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

        if (layoutManager == null) {
            return;
        }
        layoutManager.setReverseLayout(!layoutManager.getReverseLayout());
        boolean reserve = layoutManager.getReverseLayout();
        mCatalogSort.setText(reserve ? "" : "");
        mCatalogSort.setCompoundDrawablesWithIntrinsicBounds(reserve ? R.drawable.list_close_icon_gray : R.drawable.list_open_icon_gray, 0, 0, 0);
        mRecyclerView.scrollToPosition(reserve ? catalogAdapter.getItemCount() - 1 : 0);
    }

    /**
     * Returns the menu to its initial state (nav panel shown, settings panel hidden) so the next
     * open starts there.
     */
    @OnClick(R.id.clickToDismiss)
    public void dismissMenu() {
        mSettingsMenu.setVisibility(View.GONE);
        mNavPanel.setVisibility(View.VISIBLE);
        mSettingsPanel.setVisibility(View.GONE);
        if (AdStatistics.isAdFree()) {
            clearAdsForVip();
        }
    }

    /**
     * Closes the menu, then runs the same shelf prompt as the back key.
     */
    @OnClick(R.id.navBack)
    public void navBack() {
        dismissMenu();
        handleExit();
    }

    @OnClick(R.id.navError)
    public void navError() {
        dismissMenu();
        if (pageLoader != null) {
            // The report screen receives the current chapter id and the loader's index; without a
            // loader only an icon toast is shown.
            startActivity(ReportChapterErrorActivity.createIntent(appContext, book, pageLoader.getChapterId(), pageLoader.getPageIndex()));
        } else {
            ToastUtil.showIconToast(3, "");
        }
    }

    @OnClick(R.id.navNoAd)
    public void navNoAd() {
        dismissMenu();
        startActivity(NoAdReadActivity.newIntent(appContext));
    }

    /**
     * Builds a share link from book id, current chapter id (or -1 without a loader), a fixed pack
     * value and the channel, and opens the share panel; book must be non-null because its fields
     * are read directly.
     */
    @OnClick(R.id.navMenu)
    public void navMenu() {
        dismissMenu();

        String sharePath = String.format(Locale.getDefault(), "/sc/share/content/wid/%d/cid/%d/pack/%d/cl/%s", book.id,
                pageLoader != null ? pageLoader.getChapterId() : -1, 17, AppInfo.getChannel());

        String shareUrl = "http://share.example" + sharePath;
        com.umeng.socialize.media.UMWeb shareMedia = new com.umeng.socialize.media.UMWeb(shareUrl);
        shareMedia.setTitle("" + book.title + "");
        shareMedia.setThumb(new com.umeng.socialize.media.UMImage(appContext, book.cover));
        shareMedia.setDescription("\u6211\u53d1\u73b0\u4e86\u4e00\u672c\u6709\u8da3\u7684\u5c0f\u8bf4\uff0c\u5feb\u6765\u966a\u6211\u4e00\u8d77\u770b\u54c7~");
        SharePanelDialog.showSharePanel(this, 2, book.id, shareMedia);
    }

    /**
     * Chapter jumps need a loaded catalog, so both handlers do nothing until chapterList is set.
     */
    @OnClick(R.id.navPre)
    public void navPre() {
        dismissMenu();
        if (chapterList != null && pageLoader != null) {
            pageLoader.jumpPrevChapter();
        }
    }

    @OnClick(R.id.navNext)
    public void navNext() {
        dismissMenu();
        if (chapterList != null && pageLoader != null) {
            pageLoader.jumpNextChapter();
        }
    }

    @OnClick(R.id.navCatalog)
    public void navCatalog() {
        dismissMenu();
        mDrawLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Toggles night mode and checks the matching background radio; because the radio handlers also
     * run when the menu is visible, checking radio 0 or 4 can apply that background too.
     */
    @OnClick(R.id.navNightMode)
    public void navNightMode() {
        if (ReadSettings.isNightMode()) {
            ReadSettings.setNightMode(false);
            mNavBgColor0.setChecked(true);
            applyDayTheme();
            if (pageLoader != null && pageLoader.isLoaded()) {
                mPageView.refreshPage();
            }
        } else {
            ReadSettings.setNightMode(true);
            mNavBgColor4.setChecked(true);
            applyNightTheme();
            applyAdBackground();
            if (pageLoader != null && pageLoader.isLoaded()) {
                mPageView.refreshPage();
            }
        }
        // The label is recomputed from ReadSettings after the toggle rather than from the branch
        // taken.
        mNavNightMode.setText(ReadSettings.isNightMode() ? "" : "");
    }

    @OnClick(R.id.navSettings)
    public void showSettingsPanel() {
        mNavPanel.setVisibility(View.GONE);
        mSettingsPanel.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.navDetail)
    public void navDetail() {
        dismissMenu();
        startActivity(BookDetailActivity.createIntent(appContext, book));
    }

    /**
     * Text size changes only when ReadSettings reports a change; the label updates even before a
     * book is loaded, but repagination waits until the loader is ready.
     */
    @OnClick(R.id.navSmaller)
    public void navSmaller() {
        if (ReadSettings.decreaseTextSize()) {
            mNavFontSize.setText(String.valueOf(ReadSettings.textSize));
            if (pageLoader == null || !pageLoader.isLoaded()) return;
            reloadBook();
        }
    }

    @OnClick(R.id.navLarger)
    public void navLarger() {
        if (ReadSettings.increaseTextSize()) {
            mNavFontSize.setText(String.valueOf(ReadSettings.textSize));
            if (pageLoader == null || !pageLoader.isLoaded()) return;
            reloadBook();
        }
    }

    /**
     * Advances to the next flip mode index; a new page animation must be created because the
     * loaded view still holds the old one.
     */
    @OnClick(R.id.navFlipMode)
    public void navFlipMode() {
        ReadSettings.setFlipMode(ReadSettings.flipMode.getIndex() + 1);
        updateFlipModeLabel();
        if (pageLoader != null && pageLoader.isLoaded()) {
            mPageView.createPageAnimation();
            mPageView.refreshPage();
        }
    }

    /**
     * OnCheckedChanged also fires for the radio being unchecked, so only the newly checked one
     * writes a spacing index; 0, 1 and 2 match the L, M and S cases read back in
     * applyReadSettings.
     */
    @OnCheckedChanged(R.id.navLineL)
    public void navLineL(boolean checked) {
        if (checked) {
            ReadSettings.setLineSpace(0);
            if (pageLoader == null || !pageLoader.isLoaded()) return;
            reloadBook();
        }
    }

    @OnCheckedChanged(R.id.navLineM)
    public void navLineM(boolean checked) {
        if (checked) {
            ReadSettings.setLineSpace(1);
            if (pageLoader == null || !pageLoader.isLoaded()) return;
            reloadBook();
        }
    }

    @OnCheckedChanged(R.id.navLineS)
    public void navLineS(boolean checked) {
        if (checked) {
            ReadSettings.setLineSpace(2);
            if (pageLoader == null || !pageLoader.isLoaded()) return;
            reloadBook();
        }
    }

    /**
     * Requiring the settings menu to be visible means a programmatic setChecked made while it is
     * hidden only moves the radio and does not rewrite settings or redraw.
     */
    @OnCheckedChanged(R.id.navBgColor0)
    public void navBgColor0(boolean checked) {
        if (checked && isSettingsMenuVisible()) {
            ReadSettings.setNightMode(false);
            ReadSettings.setBackground(0);
            applyDayTheme();
            if (pageLoader == null || !pageLoader.isLoaded()) return;
            mPageView.refreshPage();
        }
    }

    private boolean isSettingsMenuVisible() {
        return mSettingsMenu.getVisibility() == View.VISIBLE;
    }

    @OnCheckedChanged(R.id.navBgColor1)
    public void navBgColor1(boolean checked) {
        if (checked && isSettingsMenuVisible()) {
            ReadSettings.setNightMode(false);
            ReadSettings.setBackground(1);
            applyDayTheme();
            applyAdBackground();
            if (pageLoader == null || !pageLoader.isLoaded()) return;
            mPageView.refreshPage();
        }
    }

    @OnCheckedChanged(R.id.navBgColor2)
    public void navBgColor2(boolean checked) {
        if (checked && isSettingsMenuVisible()) {
            ReadSettings.setNightMode(false);
            ReadSettings.setBackground(2);
            applyDayTheme();
            applyAdBackground();
            if (pageLoader == null || !pageLoader.isLoaded()) return;
            mPageView.refreshPage();
        }
    }

    @OnCheckedChanged(R.id.navBgColor3)
    public void navBgColor3(boolean checked) {
        if (checked && isSettingsMenuVisible()) {
            ReadSettings.setNightMode(false);
            ReadSettings.setBackground(3);
            applyDayTheme();
            applyAdBackground();
            if (pageLoader == null || !pageLoader.isLoaded()) return;
            mPageView.refreshPage();
        }
    }

    @OnCheckedChanged(R.id.navBgColor4)
    public void navBgColor4(boolean checked) {
        if (checked && isSettingsMenuVisible()) {
            ReadSettings.setNightMode(true);
            ReadSettings.setBackground(4);
            applyNightTheme();
            applyAdBackground();
            if (pageLoader == null || !pageLoader.isLoaded()) return;
            mPageView.refreshPage();
        }
    }

    /**
     * Paints all three ad page views with the current reading background so they blend with the
     * page.
     */
    private void applyAdBackground() {
        chapterStartADPageView.setBackgroundColor(ReadSettings.background.getBackgroundColor());
        verticalModeADPageView.setBackgroundColor(ReadSettings.background.getBackgroundColor());
        insertADPageView.setBackgroundColor(ReadSettings.background.getBackgroundColor());
    }

    /**
     * Back closes things in priority order: before the book is loaded it exits directly, then the
     * drawer, the guide and the settings menu are dismissed one per press, and only then
     * handleExit runs.
     */
    @Override
    public void onBackPressed() {
        if (pageLoader == null || !pageLoader.isLoaded()) {
            super.onBackPressed();
        } else if (mDrawLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawLayout.closeDrawers();
        } else if (readGuideView != null) {
            dismissGuide();
        } else {
            if (mSettingsMenu.getVisibility() == View.VISIBLE) {
                mSettingsMenu.setVisibility(View.GONE);
            } else {
                handleExit();
            }
        }
    }

    public boolean isMenuShowing() {
        return mSettingsMenu.getVisibility() == View.VISIBLE;
    }

    /**
     * 目录抽屉是否打开
     */
    public boolean isSubMenuShowing() {
        return mDrawLayout.isDrawerOpen(GravityCompat.START);
    }

    public void dismissSubMenu() {
        mDrawLayout.closeDrawers();
    }

    /**
     * Detaches the guide overlay and stores READ_GUIDE as false, so showReadGuide skips it on
     * later launches.
     */
    private void dismissGuide() {
        if (readGuideView != null) {
            ViewGroup parent = (ViewGroup) readGuideView.getParent();

            if (parent != null) {
                parent.removeView(readGuideView);
            }
            readGuideView = null;
        }
        SettingsPrefs.getInstance().putBoolean2("READ_GUIDE", false);
    }

    /**
     * Replaces book with the intent's extra; when the extra is missing it only shows a toast and
     * loads nothing.
     */
    private void loadBookFromIntent() {
        Book previous = book;
        book = getIntent().getParcelableExtra("book");

        if (book == null) {
            ToastUtil.showCenteredToast("");
            return;
        }

        // 重新设置了 chapterList
        if (book != null && !book.equals(previous)) {
            chapterList = null;
        }
        // Analytics failures are caught so they cannot stop the book from loading.
        try {
            com.umeng.analytics.MobclickAgent.onEvent(GlobalApp.getAppContext(), "umevt_read_book", "" + book.id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Negative saved orders are clamped to 0 because loadChapters builds its catalog window
        // and fallback chapter from this value.
        book.lastOrder = Math.max(0, book.lastOrder);
        catalogAdapter.setBook(book);
        BookReadRecord record = GlobalApp.getInstance().getDataManager().getCacheBook("" + book.id);

        // A negative parent_sortid is filled from the cached read record when one exists.
        if (record != null && book.parent_sortid < 0) {
            book.parent_sortid = record.getParent_sortid();
        }

        // Books without details or with a non-positive chapter count fetch their info in parallel;
        // updateBook merges the result when it arrives.
        if (book.isEmpty() || book.counts <= 0) {
            fetchBookInfo();
        }
        loadChapters();
        loadTimedAdPlan();
    }

    /**
     * Fetches ten catalog entries starting three chapters before lastOrder (lastOrder 20 fetches
     * from 17, lastOrder 1 from 0), finds the saved chapter among them and opens it.
     */
    private void loadChapters() {
        int chapterSortId = Math.max(0, book.lastOrder - 3);
        loadChapterPage(chapterSortId, 10, new Consumer<CatalogResult>() {
            @Override
            public void accept(CatalogResult result) throws Exception {
                if (result == null || !result.isSuccess()) {
                    if (pageLoader == null || book == null) {
                        return;
                    }
                    pageLoader.showCatalogFailed(book);
                    return;
                }
                List<Chapter> chapters = result.getChapters();
                Chapter chapter = null;
                // The saved chapter is identified by id when one is stored, otherwise by order
                // lastOrder + 1; the catalog entry equal to this probe is what gets opened, so it
                // carries the server's chapter data.
                if (book.lastId > 0) {
                    chapter = Chapter.createWithId(book.lastId);
                } else {
                    chapter = Chapter.createWithOrder(book.lastOrder + 1);
                }
                // 将当前章节对应的目录取出，并加以更新
                if (chapters.contains(chapter)) {
                    Chapter chapterIn = chapters.get(chapters.indexOf(chapter));
                    applyCatalogAndOpen(chapterIn, result.getCatalog());
                    // The update check runs only after a successful open; a failed or empty
                    // result, a missing chapter and a request error all end in showCatalogFailed.
                    checkBookUpdate(book.id, book.recId);
                } else {
                    if (pageLoader == null || book == null) {
                        return;
                    }
                    pageLoader.showCatalogFailed(book);
                    return;
                }


            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                if (pageLoader == null || book == null) {
                    return;
                }
                pageLoader.showCatalogFailed(book);
                return;
            }
        });
    }

    /**
     * 填充目录
     */
    private void refreshCatalog() {
        // Reads the field into a local once, because applyChapterList and applyCatalogAndOpen can
        // replace it.
        Catalog chapterList = this.chapterList;
        if (chapterList == null || chapterList.isEmpty()) {
            mCatalogTitle.setText("");
        } else {
            catalogAdapter.setData(chapterList.getData());
            // A full catalog titles itself with its list size; a partial one uses chapterCounts
            // when positive and an empty title otherwise.
            if (chapterList.isFullDirLoaded()) {
                mCatalogTitle.setText("" + chapterList.getData().size() + "");
            } else {
                String text = (chapterList.chapterCounts > 0) ? ("" + chapterList.chapterCounts + "") : "";
                mCatalogTitle.setText(text);
            }
        }
        catalogAdapter.notifyDataSetChanged();
    }

    /**
     * 跳转至指定章节
     */
    private void openChapter(@NonNull Chapter chapter) {
        // Opening needs both a loader and a catalog; without either the call is ignored.
        Catalog chapterList = this.chapterList;
        if (pageLoader == null || chapterList == null) return;

        pageLoader.open(chapter, book, chapterList);
    }

    /**
     * Index 0 and any unlisted index fall through to the default label.
     */
    private void updateFlipModeLabel() {
        switch (ReadSettings.flipMode.getIndex()) {
            case 1:
                mNavFlipMode.setText("");
                break;
            case 2:
                mNavFlipMode.setText("");
                break;
            case 3:
                mNavFlipMode.setText("");
                break;
            default:
                mNavFlipMode.setText("");
                break;
        }
    }

    /**
     * Syncs the menu controls with stored ReadSettings; setChecked here may trigger the
     * OnCheckedChanged handlers, which is why they guard against a missing loader or hidden menu.
     */
    private void applyReadSettings() {
        mNightMask.setVisibility(ReadSettings.isNightMode() ? View.VISIBLE : View.GONE);
        mNavNightMode.setText(ReadSettings.isNightMode() ? "" : "");
        mBannerAdBox.setBackgroundColor(ReadSettings.background.getBackgroundColor());
        mNavFontSize.setText(String.valueOf(ReadSettings.textSize));
        switch (ReadSettings.lineSpace.getIndex()) {
            case 1:
                mNavLineM.setChecked(true);
                break;

            case 2:
                mNavLineS.setChecked(true);
                break;

            default:
                mNavLineL.setChecked(true);
                break;
        }
        switch (ReadSettings.background.getIndex()) {
            case 1:
                mNavBgColor1.setChecked(true);
                break;
            case 2:
                mNavBgColor2.setChecked(true);
                break;
            case 3:
                mNavBgColor3.setChecked(true);
                break;
            case 4:
                mNavBgColor4.setChecked(true);
                break;
            default:
                mNavBgColor0.setChecked(true);
                break;
        }

        updateFlipModeLabel();
    }

    /**
     * Saves progress only once the loader has a page and a catalog, since the saved fields come
     * straight from it.
     */
    private void saveReadingProgress() {
        // 初始化未完毕
        if (pageLoader == null || !pageLoader.isLoaded() || pageLoader.isCatalogUnavailable()) return;

        // lastOrder takes the loader's index, lastId the chapter id and lastPos the page count
        // value; a clone is captured so the observable persists a snapshot.
        book.lastOrder = pageLoader.getPageIndex();
        book.lastId = pageLoader.getChapterId();
        book.lastPos = pageLoader.getCurPageCount();
        book.lastDate = DateUtil.currentTimeSeconds();
        final Book bookCopy = book.clone();
        // Closes the reading interval before persistence so the time is logged even if the save
        // fails.
        recordReadTime();
        ApiClient.toObservable(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {

                // A book already on the shelf is re-added to refresh its stored progress and
                // notify shelf listeners with code 2147483643; every book is then saved to the
                // repository, announced with 2147483639, and reported to the server.
                if (ShelfBookManager.isOnShelf(bookCopy.id)) {
                    ShelfBookManager.addBook(bookCopy);
                    SettingsPrefs.getInstance().putInt3("SHELF_TIME", DateUtil.currentTimeSeconds());
                    EventBus.getDefault().post(Message.obtain(null, 2147483643));
                    BookShelfManager.notifyShelfChanged();
                }
                ShelfBookRepository.saveBook(bookCopy);
                EventBus.getDefault().post(Message.obtain(null, 2147483639));

                ReportHelper.reportBookUpdate(bookCopy);
                emitter.onNext(true);
            }
        }).subscribe();
    }

    /**
     * Only a created banner that sits in a visible, non-empty box counts as showing, so lifecycle
     * calls skip detached banners.
     */
    private boolean isBannerShowing() {
        return (bannerAdView != null && mBannerAdBox.getVisibility() == View.VISIBLE && mBannerAdBox.hasContent());
    }

    /**
     * Resumes every existing ad and unblocks the page view; a reading interval starts only when a
     * page is loaded, otherwise readStartTime is cleared.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAdView != null && isBannerShowing()) {
            bannerAdView.resume();
            bannerAdView.loadAndShow();
        }

        if (rewardVideoAdView != null) {
            rewardVideoAdView.resumeAd();
        }

        if (blankAdSlot != null) {
            blankAdSlot.resume();
        }

        if (verticalAdView != null) {
            verticalAdView.resume();
        }

        if (insertAdView != null) {
            insertAdView.resume();
        }
        mNightMask.setVisibility(View.GONE);
        mPageView.unblock();
        if (pageLoader != null && pageLoader.isLoaded()) {
            readStartTime = DateUtil.currentTimeSeconds();
        } else {
            readStartTime = 0;
        }
    }

    /**
     * Pauses visible ads and blocks the page view; progress is saved last because it also records
     * the reading interval that just ended.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (insertAdView != null && insertAdView.getVisibility() == View.VISIBLE) {
            insertAdView.pause();
        }

        if (verticalAdView != null && verticalAdView.getVisibility() == View.VISIBLE) {
            verticalAdView.pause();
        }

        if (bannerAdView != null && isBannerShowing()) {
            bannerAdView.pause();
        }

        if (blankAdSlot != null) {
            blankAdSlot.pause();
        }
        mPageView.block();

        if (rewardVideoAdView != null) {
            rewardVideoAdView.pauseAd();
        }

        saveReadingProgress();
    }

    /**
     * Logs elapsed seconds and adds them to WEEK_READ_TIMES; for example a start of 1000 and now
     * 1300 logs 300 and clears the interval, while a non-positive duration returns without
     * clearing it.
     */
    private void recordReadTime() {
        if (pageLoader == null || !pageLoader.isLoaded()) return;

        if (readStartTime == 0) return;
        int duration = DateUtil.currentTimeSeconds() - readStartTime;

        if (duration <= 0) return;
        StaticsLogService.record(LogItem.bookReadTime(book, duration));

        readStartTime = 0;
        // 记录七日阅读时长
        int weekReadTimes = SettingsPrefs.getInstance().getInt("WEEK_READ_TIMES");
        weekReadTimes += duration;
        SettingsPrefs.getInstance().putInt3("WEEK_READ_TIMES", weekReadTimes);
    }

    /**
     * Same measurement as recordReadTime, but the interval restarts at now and the weekly total is
     * not changed.
     */
    private void flushReadTime() {
        if (pageLoader == null || !pageLoader.isLoaded()) return;

        if (readStartTime == 0) return;
        int duration = DateUtil.currentTimeSeconds() - readStartTime;

        if (duration <= 0) return;
        StaticsLogService.record(LogItem.bookReadTime(book, duration));

        readStartTime = DateUtil.currentTimeSeconds();
    }

    /**
     * Leaving calls super.onBackPressed directly so this class's onBackPressed does not run the
     * prompt again.
     */
    private void handleExit() {
        if (!book.isEmpty()) {
            // A book not on the shelf gets a dialog whose first button just leaves and whose
            // second adds the book asynchronously and then leaves.
            if (!ShelfBookManager.isOnShelf(book.id)) {
                new AddShelfTipDialog(this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReadActivity.super.onBackPressed();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShelfBookManager.addBookAsync(book, null);
                        ReadActivity.super.onBackPressed();
                    }
                }).show();
            } else {
                // A shelved book is re-added synchronously to store its latest state, then the
                // shelf timestamp is updated and listeners are notified before leaving.
                ShelfBookManager.addBook(book);
                SettingsPrefs.getInstance().putInt3("SHELF_TIME", DateUtil.currentTimeSeconds());
                BookShelfManager.notifyShelfChanged();
                Message msg = Message.obtain();
                msg.what = 2147483643;
                EventBus.getDefault().post(msg);
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The handler is cleared early because its redraw uses mPageView, which is nulled at the end;
     * ads are destroyed, the leave log is written while book and loader still exist, and the ad
     * page views drop their listeners before the page view is recycled.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }

        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
        refreshHandler = null;

        bannerAdView = null;

        if (rewardVideoAdView != null) {
            rewardVideoAdView.destroyView();
        }

        rewardVideoAdView = null;

        if (insertAdView != null) {
            insertAdView.destroy();
        }
        insertAdView = null;

        if (verticalAdView != null) {
            verticalAdView.destroy();
        }

        verticalAdView = null;

        if (blankAdSlot != null) {
            blankAdSlot.release();
        }
        blankAdSlot = null;

        if (book != null && pageLoader != null && pageLoader.isLoaded()) {
            Chapter chapter = pageLoader.getCurrentChapter();

            if (chapter != null) {
                StaticsLogService.record(LogItem.onLeaveRead(book, chapter));
            }

            pageLoader.reset();
        }

        if (chapterStartADPageView != null) {
            chapterStartADPageView.clearNextListener();
        }
        chapterStartADPageView = null;

        if (verticalModeADPageView != null) {
            verticalModeADPageView.clearNextListener();
        }
        verticalModeADPageView = null;

        if (insertADPageView != null) {
            insertADPageView.clearNextListener();
        }
        insertADPageView = null;

        mPageView.recycle();
        chapterList = null;
        book = null;
        mPageView = null;
        super.onDestroy();
    }

    /**
     * 隐藏广告
     */
    private void hideBannerAd() {
        // Pauses and detaches the banner but keeps bannerAdView so showBannerAd can attach it
        // again.
        AppLog.logInfo("", "hideBannerAdViewWithPlaceHolder");
        if (bannerAdView != null) {
            AppLog.logInfo("", "hideBannerAdViewWithPlaceHolder1 onPause");
            bannerAdView.pause();
            if (mBannerAdBox != null) {
                mBannerAdBox.removeContent(bannerAdView);
            }
        }
    }

    /**
     * 显示广告
     */
    private void showBannerAd() {
        // The banner is attached only when the box is empty, so repeated calls never add it twice.
        if (bannerAdView != null) {
            if (!mBannerAdBox.hasContent()) {
                mBannerAdBox.attachContent(bannerAdView);
            }
            bannerAdView.resume();
            bannerAdView.loadAndShow();
            AppLog.logInfo("", "showBannerAdViewWithPlaceHolder  onResume");
        }
    }

    /**
     * Does nothing for ad-free users; the view is created once and then asked to load again on
     * each call.
     */
    private void loadRewardVideo() {
        if (AdStatistics.isAdFree()) {
            return;
        }

        if (rewardVideoAdView == null) {
            rewardVideoAdView = RewardVideoAdView.create(this);
        }

        if (rewardVideoAdView != null) {
            rewardVideoAdView.loadAd();
        }
    }

    /**
     * The first placeholder image from slot "4" config replaces the layout placeholder; the box is
     * made visible and the banner created before the chapter check decides whether its content is
     * shown.
     */
    private void loadBannerAd() {
        AdPosition slot = AdLogger.getPosition(GlobalApp.getAppContext(), "4");

        if (slot != null) {
            List<String> list = slot.getPlaceHolderImageList();

            if (list != null && !list.isEmpty()) {
                mBannerAdBox.setPlaceHolder(list.get(0));
            }
        }
        mBannerAdBox.setVisibility(View.VISIBLE);
        boolean showBanner = isAdEnabledForChapter("4");
        if (bannerAdView == null) {
            bannerAdView = AdView.create(this, "4");
        }

        if (showBanner) {
            showBannerAd();
        } else {
            hideBannerAd();
        }
    }

    /**
     * Re-checks only the chapter rule; it never creates the banner, so it has no effect until
     * loadBannerAd has run.
     */
    private void refreshBannerAd() {
        boolean showBanner = isAdEnabledForChapter("4");
        if (showBanner) {
            showBannerAd();
        } else {
            hideBannerAd();
        }
    }

    /**
     * 预加载沉浸式广告
     */
    private void loadVerticalAd() {
        // Preloads the slot "17" ad, creating it on first use.
        if (AdStatistics.isAdFree()) {
            return;
        }

        if (verticalAdView == null) {
            verticalAdView = AdView.create(this, "17");
        }
        verticalAdView.preload();
    }

    /**
     * Preloads the slot "8" ad, creating it on first use.
     */
    private void loadInsertAd() {
        if (AdStatistics.isAdFree()) {
            return;
        }

        if (insertAdView == null) {
            AppLog.logInfo("MiserAD", "onDestroy InsertAdView");
            insertAdView = AdView.create(this, "8");
        }
        insertAdView.preload();
    }

    /**
     * An end-of-chapter page is one that is ready and has room for an ad, as reported by the
     * loader.
     */
    private boolean isChapterEnd() {
        if (pageLoader == null) return false;
        return pageLoader.isCurPageReady() && pageLoader.hasAdSpace();
    }

    /**
     * 是否是广告页
     */
    private boolean isPageAdTrigger() {
        if (pageLoader == null) return false;
        return pageLoader.isCurPageAd();
    }

    /**
     * 展示广告
     */
    private void showReadEndAd() {
        // Places the end ad and the optional reward video in the blank area below the last text of
        // the chapter; without a prepared slot nothing is shown.
        AppLog.logInfo("", "showBlankAd 222");
        if (blankAdSlot == null) {
            AppLog.logInfo("", "showBlankAd 00");
            return;
        }

        AppLog.logInfo("", "showBlankAd 11");
        boolean hasBlankAD = false;
        AdView adView = blankAdSlot.adView;

        if (adView != null) {
            // The box's top margin is the page's content bottom, so the ad begins just under the
            // text; the params are cast to FrameLayout.LayoutParams, which the box's parent must
            // supply.
            ViewGroup.LayoutParams layoutParams0 = readEndAdBox.getLayoutParams();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layoutParams0;
            layoutParams.topMargin = pageLoader.getCurPageBottom();
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            readEndAdBox.setLayoutParams(layoutParams);
            mBlankAdBox.setVisibility(View.VISIBLE);
            ViewParent parent = adView.getParent();

            // A view can have only one parent, so the ad is removed from any earlier container
            // before being attached here.
            if (parent != null) {
                ((ViewGroup) parent).removeView(adView);
            }
            hasBlankAD = true;
            mBlankAdBox.attachContent(adView);
            adView.loadAndShow();
        }
        // The reward video is shown only when the chosen slot requests it and a video is already
        // cached; the box is positioned here when no regular ad did it above.
        boolean showRewardVideo = blankAdSlot.withReward && rewardVideoAdView != null && rewardVideoAdView.hasCachedVideo();
        if (showRewardVideo) {
            if (!hasBlankAD) {
                ViewGroup.LayoutParams layoutParams0 = readEndAdBox.getLayoutParams();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layoutParams0;
                layoutParams.topMargin = pageLoader.getCurPageBottom();
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                readEndAdBox.setLayoutParams(layoutParams);
            }

            ViewParent parent = rewardVideoAdView.getParent();

            if (parent != null) {
                ((ViewGroup) parent).removeView(rewardVideoAdView);
            }
            mReadEndRewardAdBox.attachContent(rewardVideoAdView);
            rewardVideoAdView.reportAdData();
            mReadEndRewardAdBox.setVisibility(View.VISIBLE);
            com.umeng.analytics.MobclickAgent.onEvent(GlobalApp.getInstance(), "umevt_tt_reward_video_view_show");
        } else {
            com.umeng.analytics.MobclickAgent.onEvent(GlobalApp.getInstance(), "umevt_tt_reward_video_view_hide");
            mReadEndRewardAdBox.setVisibility(View.GONE);
        }
        AppLog.logInfo("", "showBlankAd 333");
    }


    /**
     * 是否显示底部banner
     */
    private boolean isShowBottomBanner(String slot) {
        // False when slot config is missing.
        AdPosition position = AdLogger.getPosition(GlobalApp.getAppContext(), slot);

        return position != null && position.isShowBottomBanner();
    }

    /**
     * 当前章节是否已达到插页广告的起始章节
     */
    private boolean isSkipChapterAd() {
        AdPosition position = AdLogger.getPosition(GlobalApp.getAppContext(), "8");
        if (pageLoader != null) {
            Chapter chapter = pageLoader.getCurrentChapter();
            if (chapter != null && position != null) {
                // The check passes from the configured skip chapter onward; with skipChapter 5,
                // chapter sort 5 passes and sort 4 does not.
                if (chapter.sort >= position.getSkipChapter()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 当前章节是否已达到该广告位的起始章节
     */
    private boolean isAdEnabledForChapter(String adId) {
        // Every ad slot is gated by this rule; it is false when there is no loader, no current
        // chapter or no config for the slot, so before a chapter opens every slot counts as
        // disabled.
        AdPosition position = AdLogger.getPosition(GlobalApp.getAppContext(), adId);
        if (pageLoader != null) {
            Chapter chapter = pageLoader.getCurrentChapter();
            if (chapter != null && position != null && chapter.sort >= position.getSkipChapter()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断策略中是否有组合广告 有为true
     */
    private boolean hasRecommendPlan(String slot) {
        // 取配置
        AdPosition position = AdLogger.getPosition(GlobalApp.getAppContext(), slot);
        // True only when the slot's available plan has a recommend entry; prepareBlankAd then
        // reserves OFFSET_BLANK_LARGE extra height.
        if (position != null) {
            AdPlan adPlan = position.getAvailablePlan();
            return adPlan != null && adPlan.getRecommend() != null;
        }
        return false;
    }

    /**
     * 是否显示激励广告
     *
     * @param stype
     * @return 真：显示激励广告，伪：显示普通广告
     */
    private boolean isShowRewardVideo(String stype) {
        // False when slot config is missing, so callers fall back to regular ads.
        AdPosition slot = AdLogger.getPosition(GlobalApp.getAppContext(), stype);

        return slot != null && slot.isShowRewardVideo();
    }

    /**
     * Asks for a new reward video first, then empties and hides both end-of-chapter boxes.
     */
    private void resetReadEndAds() {
        if (rewardVideoAdView != null) {
            rewardVideoAdView.loadAd();
        }
        mBlankAdBox.clearContent();
        mBlankAdBox.setVisibility(View.GONE);

        if (rewardVideoAdView != null) {
            mReadEndRewardAdBox.removeContent(rewardVideoAdView);
        }
        mReadEndRewardAdBox.setVisibility(View.GONE);
    }

    /**
     * False once onDestroy has nulled the view.
     */
    public boolean isChapterStartAdShowing() {
        return (chapterStartADPageView != null && chapterStartADPageView.getVisibility() == View.VISIBLE);
    }

    /**
     * Builds the full-screen source only for a slot "8" plan in full mode with adCid 2 and adType
     * 10; any earlier source is destroyed before being replaced.
     */
    private void loadTimedAdPlan() {
        AdPosition slot = AdLogger.getPosition(this, "8");
        if (slot != null) {
            AdPlan adPlan = slot.getAvailablePlan();

            if (adPlan != null && AdViewFactory.AdViewMode.AD_VIEW_MODE_FULL == AdViewFactory.getViewMode(adPlan) && adPlan.adCid == 2 && adPlan.adType == 10) {
                if (this.adPlan != null) {
                    this.adPlan.destroy();
                }
                this.adPlan = null;
                this.adPlan = new NightModeSource();
                this.adPlan.load(this, adPlan);
            }
        }
    }

    /**
     * Shows the preloaded full-screen source only when it is ready; false lets the caller continue
     * without an ad.
     */
    private boolean showFullAdPlan() {
        if (adPlan != null && adPlan.isReady()) {
            adPlan.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the slot "8" ad at a chapter boundary using the same mode split as showVerticalAd,
     * except that non-vertical modes use the chapter start page with the turn direction and the
     * loader's type string; it returns false when ad-free or when nothing was shown.
     */
    private boolean showInsertAd(String adId, boolean isNext) {
        if (AdStatistics.isAdFree()) {
            clearAdsForVip();
        } else {
            applyAdBackground();
            AdViewFactory.AdViewMode adViewMode = insertAdView != null ? insertAdView.getViewMode() : null;

            if (adViewMode != null) {
                if (adViewMode == AdViewFactory.AdViewMode.AD_VIEW_MODE_FULL) {
                    insertADPageView.clearAds();
                    verticalModeADPageView.hideAd();
                    chapterStartADPageView.hide();
                    hideBannerAd();
                    return showFullAdPlan();
                } else if (adViewMode == AdViewFactory.AdViewMode.AD_VIEW_MODE_VERTICAL) {
                    if (insertAdView.isAdPlaying()) {
                        insertADPageView.clearAds();
                        chapterStartADPageView.hide();
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) verticalModeADPageView.getLayoutParams();
                        if (layoutParams == null) {
                            layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
                        }

                        if (pageLoader != null) {
                            // Like showVerticalAd, the vertical view starts below the title
                            // height, and here the side margins are reset to 0 as well.
                            layoutParams.topMargin = pageLoader.getTitleHeight();
                        }
                        layoutParams.leftMargin = 0;
                        layoutParams.rightMargin = 0;
                        hideBannerForFullScreen();
                        verticalModeADPageView.setLayoutParams(layoutParams);
                        verticalModeADPageView.setVisibility(View.VISIBLE);
                        verticalModeADPageView.setData(insertAdView);
                        return true;
                    } else {
                        insertADPageView.clearAds();
                        verticalModeADPageView.hideAd();
                        chapterStartADPageView.hide();
                    }
                } else {
                    if (insertAdView.isAdPlaying()) {
                        insertADPageView.clearAds();
                        verticalModeADPageView.hideAd();
                        // Slot "8" config decides whether the reward video goes on the chapter
                        // start page and whether the bottom banner stays visible.
                        boolean withReward = isShowRewardVideo("8");
                        chapterStartADPageView.showPage(isNext, adId, insertAdView, withReward ? rewardVideoAdView : null);

                        chapterStartADPageView.setVisibility(View.VISIBLE);

                        if (!isShowBottomBanner("8")) {
                            hideBannerAd();
                        }
                        return true;
                    } else {
                        insertADPageView.clearAds();
                        verticalModeADPageView.hideAd();
                        chapterStartADPageView.hide();

                    }
                }
            } else {
                insertADPageView.clearAds();
                verticalModeADPageView.hideAd();
                chapterStartADPageView.hide();
            }
        }
        return false;
    }

    /**
     * Hides the insert and vertical page views only; the chapter start page view is left as it is.
     */
    private void hideInsertAd() {
        if (insertADPageView != null) {
            insertADPageView.setVisibility(View.GONE);
        }

        if (verticalModeADPageView != null) {
            verticalModeADPageView.setVisibility(View.GONE);
        }
    }

    private void hideAllAdViews() {
        if (insertAdView != null) {
            insertAdView.setVisibility(View.GONE);
        }

        if (chapterStartADPageView != null) {
            chapterStartADPageView.hide();
            chapterStartADPageView.setVisibility(View.GONE);
        }

        if (verticalModeADPageView != null) {
            verticalModeADPageView.setVisibility(View.GONE);
        }
    }

    /**
     * Destroys and nulls every ad object and hides every ad container; because the references
     * become null, a second call only hides views again, and the load methods recreate objects if
     * ads return.
     */
    private void clearAdsForVip() {
        hideBannerForVip();

        if (rewardVideoAdView != null) {
            rewardVideoAdView.pauseAd();
            rewardVideoAdView.destroyView();
        }

        rewardVideoAdView = null;

        if (blankAdSlot != null) {
            blankAdSlot.release();
        }
        blankAdSlot = null;

        if (verticalAdView != null) {
            verticalAdView.destroy();
        }

        verticalAdView = null;

        if (insertAdView != null) {
            insertAdView.destroy();
        }
        insertAdView = null;


        mBlankAdBox.clearContent();
        mBlankAdBox.setVisibility(View.GONE);
        mReadEndRewardAdBox.setVisibility(View.GONE);
        if (insertADPageView != null) {
            insertADPageView.setVisibility(View.GONE);
        }
        if (verticalModeADPageView != null) {
            verticalModeADPageView.setVisibility(View.GONE);
        }
        if (chapterStartADPageView != null) {
            chapterStartADPageView.setVisibility(View.GONE);
        }
    }

    /**
     * VIP隐藏banner类型广告（非激励）
     */
    private synchronized void hideBannerForVip() {
        AppLog.logInfo("", "hideBannerViewForVIP 1");

        if (bannerAdView != null) {
            bannerAdView.destroy();
            mBannerAdBox.removeContent(bannerAdView);
        }

        bannerAdView = null;
        mBannerAdBox.setVisibility(View.GONE);
    }

    @Override
    public void onPageProgress(int cur, int total) {
    }


    /**
     * All key events go to the page view, whose return value tells the system whether each was
     * consumed; the Activity's default key handling is not called.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mPageView.handleKeyEvent(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mPageView.handleKeyEvent(keyCode, event);
    }

    /**
     * Repaints the menu in night colours and shows the catalog's night cover view.
     */
    private void applyNightTheme() {
        readCategoryRootCoverView.setVisibility(View.VISIBLE);
        int colorBg = getResources().getColor(R.color.read_menu_normal_night_mode_color);
        mSettingPart1.setBackgroundColorStyle(colorBg);
        mSettingPart2.setBackgroundColor(colorBg);
        mSettingPart3.setBackgroundColor(colorBg);
        mSettingPart4.setBackgroundColorStyle(colorBg);
        mSettingPart5.setBackgroundColor(colorBg);
        mSettingPart6.setBackgroundColor(colorBg);
        mSettingPart7.setBackgroundColor(colorBg);
        mSettingPart8.setBackgroundColor(colorBg);
        mTopNavPanel.setBackgroundColor(colorBg);

        int colorLine = getResources().getColor(R.color.read_menu_normal_night_mode_divideline_color);
        mSettingDivideLine1.setBackgroundColor(colorLine);
        mSettingDivideLine2.setBackgroundColor(colorLine);
        mSettingDivideLine3.setBackgroundColor(colorLine);
        mSettingDivideLine4.setBackgroundColor(colorLine);

        int transparentTxtColor = getResources().getColor(R.color.read_menu_normal_item_highlight_night_mode_text_color);
        mNavFlipMode.setTextSelectedColorStyle(transparentTxtColor);
        mNavFontSize.setTextColor(transparentTxtColor);

        int txtColor = getResources().getColor(R.color.read_menu_normal_item_night_mode_text_color);
        mNavNightMode.setTextColor(txtColor);
        mNavSettings.setTextColor(txtColor);
        mNavDetail.setTextColor(txtColor);
        mNavCatalog.setTextColor(txtColor);
        txtMenuTitle.setTextColor(txtColor);
        mBlankAdBox.applyNightMode();
        mBannerAdBox.applyNightMode();
        mBannerAdBox.setBackgroundColor(ReadSettings.background.getBackgroundColor());

        // Layer 1 of the progress drawable is tinted to recolour the progress track; the thumb is
        // tinted only from API 16, where SeekBar.getThumb first exists.
        Drawable draw0 = ((LayerDrawable) mNavPageSeek.getProgressDrawable()).getDrawable(1);
        draw0.setColorFilter(0xFF402F3E, PorterDuff.Mode.SRC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Drawable draw1 = mNavPageSeek.getThumb();
            draw1.setColorFilter(0xFF4E4E4E, PorterDuff.Mode.SRC);
        }
        mNavPageSeek.invalidate();
    }

    /**
     * Reverses applyNightTheme with the day colour resources and hides the catalog cover view.
     */
    private void applyDayTheme() {
        readCategoryRootCoverView.setVisibility(View.GONE);

        int colorBg = getResources().getColor(R.color.read_menu_normal_bg_color);
        mSettingPart1.setBackgroundColorStyle(colorBg);
        mSettingPart2.setBackgroundColor(colorBg);
        mSettingPart3.setBackgroundColor(colorBg);
        mSettingPart4.setBackgroundColorStyle(colorBg);
        mSettingPart5.setBackgroundColor(colorBg);
        mSettingPart6.setBackgroundColor(colorBg);
        mSettingPart7.setBackgroundColor(colorBg);
        mSettingPart8.setBackgroundColor(colorBg);
        mTopNavPanel.setBackgroundColor(colorBg);

        int colorLine = getResources().getColor(R.color.read_menu_normal_divideline_color);
        mSettingDivideLine1.setBackgroundColor(colorLine);
        mSettingDivideLine2.setBackgroundColor(colorLine);
        mSettingDivideLine3.setBackgroundColor(colorLine);
        mSettingDivideLine4.setBackgroundColor(colorLine);

        int txtColor = getResources().getColor(R.color.read_menu_normal_item_highlight_color);

        mNavFlipMode.setTextSelectedColorStyle(txtColor);
        mNavFontSize.setTextColor(txtColor);

        txtColor = getResources().getColor(R.color.read_menu_normal_item_text_color);

        mNavNightMode.setTextColor(txtColor);
        mNavSettings.setTextColor(txtColor);
        mNavDetail.setTextColor(txtColor);
        mNavCatalog.setTextColor(txtColor);

        txtMenuTitle.setTextColor(txtColor);
        mBlankAdBox.applyNightMode();
        mBannerAdBox.applyNightMode();
        mBannerAdBox.setBackgroundColor(ReadSettings.background.getBackgroundColor());

        Drawable draw0 = ((LayerDrawable) mNavPageSeek.getProgressDrawable()).getDrawable(1);
        draw0.setColorFilter(0xFFFF7E00, PorterDuff.Mode.SRC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Drawable draw1 = mNavPageSeek.getThumb();
            draw1.setColorFilter(0xFFFF7E00, PorterDuff.Mode.SRC);
        }
        mNavPageSeek.invalidate();
    }

    /**
     * Applies the theme that matches the current mode each time the menu opens, then titles it
     * with the book name or an empty title.
     */
    public void showSettingsMenu() {
        mSettingsMenu.setVisibility(View.VISIBLE);
        if (ReadSettings.isNightMode()) {
            applyNightTheme();
        } else {
            applyDayTheme();
        }
        if (book != null && book.title != null) {
            txtMenuTitle.setText(book.title);
        } else {
            txtMenuTitle.setText("");
        }
    }


    /**
     * 通过接口获取全本书的信息
     */
    public void fetchBookInfo() {
        // Requests book details by id and rec_id; the disposable goes to addDisposable so the
        // request is tied to the activity.
        JSONObject jsonObject = JsonUtils.newJsonObject();
        JsonUtils.putValue(jsonObject, "wid", book.id);
        JsonUtils.putValue(jsonObject, "rec_id", book.recId);
        ApiClient.getRequest("/index/work/info", ApiClient.buildRequestParams("/index/work/info", ApiClient.base64Json(jsonObject))).subscribe(new ApiObserver<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposable(d);
            }

            @Override
            public void onNext(String s) {
                handleResponse(s);
            }


            public void handleResponse(String responseString) {
                JSONObject result = JsonUtils.parseObject(responseString);
                // A response counts only when ServerNo is SN000 and status is 1; the parsed book's
                // parent_sortid is cached in its read record, creating one when missing, before
                // updateBook merges it.
                if ("SN000".equals(JsonUtils.optString(result, "ServerNo"))) {
                    JSONObject resultData = JsonUtils.optJSONObject(result, "ResultData");
                    if (JsonUtils.optInt(resultData, "status") == 1) {
                        final Book book0 = ApiParser.parseBook(JsonUtils.optJSONObject(resultData, "info"));
                        if (book0 != null) {
                            BookReadRecord record = GlobalApp.getInstance().getDataManager().getCacheBook("" + book0.id);

                            if (record != null) {
                                record.setParent_sortid(book0.parent_sortid);
                            } else {
                                record = BookReadRecord.create("" + book0.id, -1L, book0.parent_sortid);
                            }
                            GlobalApp.getInstance().getDataManager().saveCacheBook(record);
                            updateBook(book0);
                        }
                    }
                }
            }
        });
    }

    /**
     * 更新目录
     */
    private Consumer<CatalogResult> bookConsumer = new Consumer<CatalogResult>() {
        // Successful catalog results replace the current catalog; failed results are dropped
        // without feedback.
        @Override
        public void accept(CatalogResult catalogResult) throws Exception {
            if (catalogResult != null && catalogResult.isSuccess()) {
                applyChapterList(catalogResult.getCatalog());
            }
        }
    };

    /**
     * 目录加载失败时按现有信息展示书籍
     */
    Consumer<Throwable> errorConsumer = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            // A catalog request error leaves the loader showing its catalog failure view for the
            // current book.
            reloadChapter();
        }
    };

    /**
     * Size -1 with start 0 is used elsewhere for the full catalog; here callers pass a ten-entry
     * window.
     */
    private void loadChapterPage(int sortId, int size, @NonNull Consumer<CatalogResult> consumer, @NonNull Consumer<Throwable> errorConsumer) {
        addDisposable(CatalogLoader.loadCatalog(String.valueOf(book.id), sortId, size, consumer, errorConsumer));
    }

    /**
     * Two recovery paths: without a usable catalog the same ten-entry window as loadChapters is
     * fetched and the saved chapter reopened, without the update check; otherwise the loader
     * repaginates its current content.
     */
    private void reloadBook() {
        if (pageLoader == null) return;

        if (pageLoader.isCatalogUnavailable()) {
            int chapterSoryId = Math.max(0, book.lastOrder - 3);
            loadChapterPage(chapterSoryId, 10, new Consumer<CatalogResult>() {
                @Override
                public void accept(CatalogResult result) throws Exception {
                    if (result == null || !result.isSuccess()) {
                        if (pageLoader == null || book == null) {
                            return;
                        }
                        pageLoader.showCatalogFailed(book);
                        return;
                    }
                    List<Chapter> chapters = result.getChapters();
                    Chapter chapter = null;
                    if (book.lastId > 0) {
                        chapter = Chapter.createWithId(book.lastId);
                    } else {
                        chapter = Chapter.createWithOrder(book.lastOrder + 1);
                    }
                    if (chapters.contains(chapter)) {
                        Chapter chapterIn = chapters.get(chapters.indexOf(chapter));
                        applyCatalogAndOpen(chapterIn, result.getCatalog());
                    } else {
                        if (pageLoader == null || book == null) {
                            return;
                        }
                        pageLoader.showCatalogFailed(book);
                        return;
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    if (pageLoader == null || book == null) {
                        return;
                    }
                    pageLoader.showCatalogFailed(book);
                }
            });
        } else {
            try {
                if (pageLoader == null) {
                    return;
                }
                // A ReloadException from repagination is only printed, leaving the current page in
                // place.
                pageLoader.prepareRestore();
            } catch (ReloadException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The write is synchronized like applyCatalogAndOpen; a null catalog leaves the loader and
     * adapter unchanged, while refreshCatalog still updates the title.
     */
    private void applyChapterList(Catalog chapterList) {
        synchronized (this) {
            this.chapterList = chapterList;
        }
        if (chapterList != null) {
            pageLoader.setCatalog(chapterList);
            catalogAdapter.setData(chapterList.getData());
        }
        refreshCatalog();
    }

    /**
     * Falls back to 0 without a loader.
     */
    private int getCurrentChapterIndex() {
        return pageLoader != null ? pageLoader.getPageIndex() : 0;
    }

    /**
     * Dismissal of an ad page hands control back to resumeAfterAd.
     */
    @Override
    public void onNextPage() {
        resumeAfterAd();
    }

    private void showBookIfReady() {
        if (pageLoader == null) {
            return;
        }
        if (pageLoader != null) {
            pageLoader.showCatalogFailed(book);
        }
    }

    /**
     * 加载目录 更新到 currentchapter
     *
     * @param currentChapter 通过章节信息拿到 目录
     * @param result
     */
    private void applyCatalogAndOpen(@NonNull Chapter currentChapter, Catalog result) {
        // The catalog is stored before openChapter because that method refuses to run without it;
        // refreshCatalog comes after the open.
        synchronized (this) {
            chapterList = result;
        }
        if (result != null) {
            catalogAdapter.setData(result.getData());
        }

        openChapter(currentChapter);
        refreshCatalog();
        // A partial catalog triggers a full load, whose result arrives in bookConsumer and
        // replaces the catalog through applyChapterList.
        if (result != null && !result.isFullDirLoaded()) {
            // 加载全目录
            addDisposable(CatalogLoader.loadCatalog(result.getBookId(), 0, -1, bookConsumer, errorConsumer));
        }
    }

    private void reloadChapter() {
        if (pageLoader != null) {
            pageLoader.showCatalogFailed(book);
        }
    }


    /**
     * Passing the root to inflate attaches the layout to it, so the guide view is found inside the
     * returned root; the guide consumes any touch and dismisses itself.
     */
    private void showReadGuide() {
        if (SettingsPrefs.getInstance().getBooleanOrDefault("READ_GUIDE", true)) {
            FrameLayout rootLayout = (FrameLayout) findViewById(R.id.read_main);
            LayoutInflater inflater = LayoutInflater.from(GlobalApp.getAppContext());
            View guideView = inflater.inflate(R.layout.layout_read_guide, rootLayout);
            readGuideView = guideView.findViewById(R.id.ReadGuide);
            readGuideView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismissGuide();
                    return true;
                }
            });
        }
    }

    /**
     * One candidate for the end-of-chapter ad: offset is the blank height in dp it needs,
     * withReward adds the reward video, and adView is created only for the slot chosen by
     * prepareBlankAd.
     */
    public static final class AdSlot {
        AdView adView;
        /**
         * 可以为空
         */
        String adId = null;
        int offset;
        boolean withReward;

        /**
         * A slot without an ad id that carries a reward shows only the reward video, so
         * prepareBlankAd creates no AdView for it.
         */
        public boolean isRewardOnly() {
            return TextUtils.isEmpty(adId) && withReward;
        }

        public static AdSlot create(int offset, String adId, boolean withReward) {
            AdSlot slot = new AdSlot();
            slot.adId = adId;
            // Reward slots need extra room; for example a large slot with a recommend plan needs
            // 312 + 36 = 348 dp, and its reward variant needs 348 + 56 = 404 dp.
            slot.offset = offset + (withReward ? OFFSET_BANNER_SMALL : 0);
            slot.withReward = withReward;
            return slot;
        }

        @Override
        public String toString() {
            return "" + adId + (withReward ? "" : "") +
                    "" + offset;
        }

        /**
         * The lifecycle methods are synchronized and tolerate a missing adView, since reward-only
         * slots never get one.
         */
        public synchronized void resume() {
            if (adView == null) return;

            adView.resume();
        }

        public synchronized void pause() {
            if (adView == null) return;

            if (adView.getVisibility() == View.VISIBLE) {
                adView.pause();
            }
        }

        /**
         * The view is detached from its parent before destruction, then the reference is cleared
         * so later calls do nothing.
         */
        public synchronized void release() {
            if (adView != null) {
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                adView.destroy();
            }
            adView = null;
        }
    }

    /**
     * Rebuilds the end-of-chapter slot for the current page, then preloads the insert, vertical
     * and reward ads the chapter qualifies for.
     */
    public void prepareBlankAd() {
        if (blankAdSlot != null) {
            blankAdSlot.release();
        }
        blankAdSlot = null;
        if (pageLoader == null) {
            return;
        }

        boolean isBannerEnabled = isAdEnabledForChapter("15");
        boolean isLargeBlankEnabled = isAdEnabledForChapter("19");
        boolean isSmallBlankEnabled = isAdEnabledForChapter("18");
        boolean isLargeInRewardGroup = isLargeBlankEnabled && isShowRewardVideo("19");
        boolean isSmallInRewardGroup = isSmallBlankEnabled && isShowRewardVideo("18");
        List<AdSlot> showList = new ArrayList<>();

        showList.clear();
        // Candidates are listed by priority: large slot "19" (reward variant first), then small
        // slot "18" (reward variant first).
        if (isLargeBlankEnabled) {
            int val = OFFSET_BANNER_LARGE + (hasRecommendPlan("19") ? OFFSET_BLANK_LARGE : 0);
            if (isLargeInRewardGroup) {
                showList.add(AdSlot.create(val, "", true));
            }
            showList.add(AdSlot.create(val, "", false));
        }

        if (isSmallBlankEnabled) {
            int val = OFFSET_BLANK_SMALL + (hasRecommendPlan("18") ? OFFSET_BLANK_LARGE : 0);

            if (isSmallInRewardGroup) {
                showList.add(AdSlot.create(val, "", true));
            }
            showList.add(AdSlot.create(val, "", false));
        }

        // When neither blank size is enabled but slot "15" is, a single reward-only slot is
        // offered; create turns its 0 offset into 56 dp.
        if (!isLargeBlankEnabled && !isSmallBlankEnabled && isBannerEnabled) {
            int off = 0;

            showList.add(AdSlot.create(off, null, true));
        }

        // 章末剩余空白高度（dp），选第一个放得下的广告位
        int screenEmpty = DensityUtil.pxToDp(pageLoader.getRemainingHeight());

        // With 350 dp left and both blank sizes enabled with recommend plans, the large reward
        // variant (404) does not fit but the plain large slot (348) does and is chosen; with 50 dp
        // left nothing fits and blankAdSlot stays null.
        for (AdSlot slot : showList) {
            if (slot.offset < screenEmpty) {
                blankAdSlot = slot;
                break;
            }
        }

        // The chosen slot's ad is created, resumed and preloaded now, so showReadEndAd only has to
        // attach it.
        if (blankAdSlot != null) {
            if (!blankAdSlot.isRewardOnly()) {
                AdView adView = AdView.create(this, blankAdSlot.adId);
                blankAdSlot.adView = adView;
                adView.resume();
                adView.preload();
            }
        } else {
            AppLog.logInfo("", "\u65e0\u9002\u7528\u7ec4\u5408\uff1a");
        }

        boolean rewardIn17 = isShowRewardVideo("17");
        boolean rewardIn8 = isShowRewardVideo("8");
        // The reward video is loaded when the chosen blank slot uses it or when slot "17" or "8"
        // is configured to show one.
        boolean noRewardInBlank = (blankAdSlot == null || !blankAdSlot.withReward);

        if (noRewardInBlank && !rewardIn17 && !rewardIn8) {
            // 不用激励广告
        } else {
            loadRewardVideo();
            AppLog.logInfo("", "");
        }

        if (isAdEnabledForChapter("8")) {
            loadInsertAd();
            AppLog.logInfo("", "");
        }

        // For slot "17" the loader is asked to prepare its reward ad setup before the vertical ad
        // is preloaded.
        if (isAdEnabledForChapter("17")) {
            if (pageLoader != null) {
                AppLog.logInfo("", "生成插页广告配置信息开始..");
                pageLoader.showRewardAd();
                AppLog.logInfo("", "生成插页广告配置信息完成...");
            }
            loadVerticalAd();
            AppLog.logInfo("", "");
        }

        AppLog.logInfo("", "");
    }


    /**
     * 检查书籍是否有更新，有更新时清除目录缓存并通知刷新
     *
     * @param bookId
     * @param recId
     */
    public void checkBookUpdate(final int bookId, String recId) {
        final BookReadRecord record = GlobalApp.getInstance().getDataManager().getCacheBook("" + bookId);

        if (record == null || record.getLast_sync_time() + 600000L <= System.currentTimeMillis()) {
            JSONObject jsonObject = JsonUtils.newJsonObject();
            JsonUtils.putValue(jsonObject, "wid", bookId);
            JsonUtils.putValue(jsonObject, "rec_id", recId);
            String serverRoute = "/index/work/app_update_work";
            Map<String, String> params = ApiClient.buildRequestParams(serverRoute, ApiClient.base64Json(jsonObject));
            // subscribeOn moves the request onto the IO scheduler; the handler touches only the
            // record cache, the catalog cache and EventBus, and onEventBus's MAIN thread mode
            // brings the catalog reload back to the UI thread.
            ApiClient.getAppApi().request(serverRoute, params).subscribeOn(Schedulers.io()).subscribe(new ApiObserver<String>() {
                @Override
                public void onSubscribe(Disposable d) {
                    addDisposable(d);
                }

                @Override
                public void onNext(String value) {
                    handleResponse(value);
                }

                public void handleResponse(String responseString) {
                    JSONObject result = JsonUtils.parseObject(responseString);
                    if ("SN000".equals(JsonUtils.optString(result, "ServerNo"))) {
                        JSONObject resultData = JsonUtils.optJSONObject(result, "ResultData");
                        if (JsonUtils.optInt(resultData, "status") == 1) {
                            int updateTs = JsonUtils.optInt(resultData, "update_time");
                            BookReadRecord existedRecord = record;
                            boolean zsetedChanged = false;
                            // A new record stores the server's update time without flagging a
                            // change; an existing one is flagged when the time differs, and both
                            // the new time and the sync time are saved.
                            if (existedRecord == null) {
                                existedRecord = BookReadRecord.create("" + bookId, updateTs, -1);
                            } else {
                                if (existedRecord.getUpdate_time() != updateTs)
                                    zsetedChanged = true;

                                existedRecord.setUpdate_time(updateTs);
                                existedRecord.setLast_sync_time(System.currentTimeMillis());
                            }
                            GlobalApp.getInstance().getDataManager().saveCacheBook(existedRecord);
                            // On a change the cached catalog is deleted and code 2147483630 is
                            // posted with the book id, which makes onEventBus reload the full
                            // catalog for the open book.
                            if (zsetedChanged) {
                                DirCache.deleteBook(String.valueOf(bookId));
                                Message message = Message.obtain(null, 2147483630);
                                message.arg1 = bookId;
                                EventBus.getDefault().post(message);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Layout inflated by the base activity before the bound views are used.
     */
    @Override
    public int getLayoutId() {
        return R.layout.activity_read;
    }
}
