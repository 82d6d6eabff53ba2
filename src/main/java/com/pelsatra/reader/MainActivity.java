/*
 * The app's main screen: a four-page ViewPager chosen by bottom radio buttons, plus a sliding left
 * menu that shows the user's profile and settings actions. onCreate binds views, registers a
 * connectivity receiver, and builds the menu before initFragments. initFragments sets up the
 * pager, refreshes the profile, runs a silent update check and shows a first-run or launch dialog.
 * It picks the starting tab from the stored last-access date, and on the first-ever launch may
 * open the reader straight away. Messages arriving over EventBus can switch tabs, toggle the menu,
 * refresh the profile, open a recommendation or re-login after reconnecting. Clearing the cache
 * and the manual update check share one loading dialog through the loadingDialog field.
 */
package com.pelsatra.reader;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.api.ReportHelper;
import com.pelsatra.reader.bookshelf.BookShelfFragment;
import com.pelsatra.reader.bookstore.BookStoreFragment;
import com.pelsatra.reader.common.BaseFragment;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.common.PrefKeys;
import com.pelsatra.reader.common.rx.ApiObserver;
import com.pelsatra.reader.common.rx.BaseObserver;
import com.pelsatra.reader.common.view.AppLaunchDialog;
import com.pelsatra.reader.common.view.FirstRunDialog;
import com.pelsatra.reader.common.view.LoadingDialog;
import com.pelsatra.reader.common.view.SettingItemView;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.entity.UserAccount;
import com.pelsatra.reader.finder.FinderFragment;
import com.pelsatra.reader.lib.SlidingMenu;
import com.pelsatra.reader.lib.app.SlidingFragmentActivity;
import com.pelsatra.reader.rank.RankFragment;
import com.pelsatra.reader.read.ReadActivity;
import com.pelsatra.reader.read.view.ReadSettings;
import com.pelsatra.reader.user.AboutUsActivity;
import com.pelsatra.reader.user.CoinRechargeActivity;
import com.pelsatra.reader.user.LoginActivity;
import com.pelsatra.reader.user.NoAdReadActivity;
import com.pelsatra.reader.user.PreferSexActivity;
import com.pelsatra.reader.user.UpdateInfoActivity;
import com.pelsatra.reader.user.cache.CacheManager;
import com.pelsatra.reader.util.AppInfo;
import com.pelsatra.reader.util.CacheFilePrefs;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.DensityUtil;
import com.pelsatra.reader.util.DisplayUtils;
import com.pelsatra.reader.util.ImageLoader;
import com.pelsatra.reader.util.ImmersiveUtils;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.NetWorkUtil;
import com.pelsatra.reader.util.SettingsPrefs;
import com.pelsatra.reader.util.ToastUtil;
import com.pelsatra.reader.version.ForceUpdateAlertDialog;
import com.pelsatra.reader.version.NormalUpdateAlertDialog;
import com.pelsatra.reader.view.RadiusImageView;
import com.pelsatra.reader.view.ThemeOverlayManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The base class supplies getSlidingMenu and setBehindContentView, which setupSlidingMenu uses to
 * put mMenuLayout behind the main content.
 */
public class MainActivity extends SlidingFragmentActivity {

    @BindView(R.id.ViewPager)
    ViewPager mViewPager;
    @BindView(R.id.RadioButtonShelf)
    RadioButton mRadioButtonShelf;
    @BindView(R.id.RadioButtonStore)
    RadioButton mRadioButtonStore;
    @BindView(R.id.RadioButtonSort)
    RadioButton mRadioButtonSort;
    @BindView(R.id.RadioButtonFind)
    RadioButton mRadioButtonFind;
    @BindView(R.id.navNightMode)
    TextView mNavNightMode;

    @BindView(R.id.UserHead)
    RadiusImageView mUserHead;
    @BindView(R.id.NickName)
    TextView mNickName;
    @BindView(R.id.UserId)
    TextView mUserId;
    @BindView(R.id.Sex)
    ImageView mSex;
    @BindView(R.id.MoneyItem)
    SettingItemView mMoneyItem;
    @BindView(R.id.ClearItem)
    SettingItemView mClearItem;

    @BindView(R.id.MenuLayout)
    View mMenuLayout;
    @BindView(R.id.overlay_left_content)
    ImageView mOverlay;

    /**
     * List order is page order: the adapter returns these same instances by position, and the
     * check handlers select pages 0 to 3 to match shelf, store, sort and find.
     */
    private List<BaseFragment> fragments = new ArrayList<>();
    private SlidingMenu slidingMenu;
    private LoadingDialog loadingDialog;
    private Toast toast;
    /**
     * Holds the millis of the last back press that only showed the exit toast. It starts at 0, so
     * the first press always shows the toast instead of exiting.
     */
    private long lastBackPressTime;
    private ThemeOverlayManager themeOverlay;
    /**
     * Set to false only when the first-run dialog is shown, so onResume shows the deferred launch
     * dialog exactly once afterwards.
     */
    private boolean promoShown = true;

    /**
     * Main-looper handler used to post the delayed background-layer updates during menu sliding.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Registered on the application context in onCreate and unregistered in onDestroy.
     */
    NetWorkUtil.XBroadcastReceiver networkReceiver;

    /**
     * NEW_TASK lets a non-activity context start this screen. CLEAR_TOP finishes activities
     * stacked above an existing MainActivity instead of creating a second one on top.
     */
    public static Intent createIntent(Context context) {
        Intent _Intent = new Intent(context, MainActivity.class);
        _Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return _Intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersiveUtils.applyImmersive(this);
        setContentView(R.layout.activity_main);
        // Binding must come before initViews and initFragments, because every @BindView field is
        // null until this call.
        ButterKnife.bind(this);
        themeOverlay = ThemeOverlayManager.create(this);
        networkReceiver = NetWorkUtil.registerConnectivityReceiver(GlobalApp.getAppContext());

        initViews();
        initFragments();
    }

    private void initViews() {
        mRadioButtonShelf.setTypeface(PrefKeys.SONG_TYPEFACE);
        mRadioButtonStore.setTypeface(PrefKeys.SONG_TYPEFACE);
        mRadioButtonSort.setTypeface(PrefKeys.SONG_TYPEFACE);
        mRadioButtonFind.setTypeface(PrefKeys.SONG_TYPEFACE);
        // Enlarges the money item's tip text to 15sp. The item is hidden later in
        // setupSlidingMenu.
        mMoneyItem.getTip().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        setupSlidingMenu();
    }

    private void initFragments() {
        // Registration happens before the tabs are chosen. Because onEventBus is a sticky
        // subscriber, a pending sticky Message is delivered right here, so the views and
        // slidingMenu it uses must already be set up by initViews.
        EventBus.getDefault().register(this);
        fragments.add(new BookShelfFragment());
        fragments.add(new BookStoreFragment());
        fragments.add(new RankFragment());
        fragments.add(new FinderFragment());

        // Keeps one page on each side of the current page alive when it is off screen.
        mViewPager.setOffscreenPageLimit(1);
        // FragmentPagerAdapter asks getItem only for positions whose fragment is not already in
        // the fragment manager, so the list entries act as the page instances.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });

        refreshUserInfo();
        checkUpdate(false);

        // A first run shows the first-run dialog and postpones the launch/recommend dialog to
        // onResume through promoShown. Otherwise the launch dialog requests its recommendation
        // right away.
        if (com.pelsatra.reader.common.view.FirstRunDialog.shouldShow()) {
            if (!isFinishing()) {
                new FirstRunDialog(this).show();
                promoShown = false;
            }
        } else {
            if (!isFinishing()) {
                promoShown = true;
                new AppLaunchDialog(this).requestRecommend();
            }
        }

        // The stored value is empty on the first launch, so the block below runs only then.
        String lastAccessDate = SettingsPrefs.getInstance().getString("LAST_ACCESS_DATE");
        if (TextUtils.isEmpty(lastAccessDate)) {
            // The book id from AppInfo is trimmed and must be all digits before the reader opens;
            // for example " 123 " becomes 123, while "12a" opens nothing.
            String BookId = AppInfo.getBookId();
            if (BookId != null) {
                BookId = BookId.trim();
            }
            if (!TextUtils.isEmpty(BookId) && TextUtils.isDigitsOnly(BookId)) {
                try {
                    Book book = new Book();
                    book.from = 5;
                    book.id = Integer.valueOf(BookId);
                    book.title = AppInfo.getBookName();
                    String ChapterId = AppInfo.getChapterId();
                    if (ChapterId != null) {
                        ChapterId = ChapterId.trim();
                    }
                    // The chapter is optional. When it is missing or not numeric, lastId keeps the
                    // Book default.
                    if (!TextUtils.isEmpty(ChapterId) && TextUtils.isDigitsOnly(ChapterId)) {
                        book.lastId = Integer.valueOf(ChapterId);
                    }
                    startActivity(ReadActivity.createIntent(this, book));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // A second open on the same day lands on the shelf. The first open of a day, including the
        // very first launch where lastAccessDate is empty, lands on the store and runs
        // loadRecommendData.
        String currentDate = DateUtil.formatCurrentTime("yyyy-MM-dd");
        if (currentDate.equals(lastAccessDate)) {
            mRadioButtonShelf.setChecked(true);
        } else {
            mRadioButtonStore.setChecked(true);
            loadRecommendData();
        }
        // Today's date is written only after the comparison, so the comparison above always sees
        // the previous visit's date.
        SettingsPrefs.getInstance().putString3("LAST_ACCESS_DATE", currentDate);
    }

    private void refreshCacheSize() {
        // Computes the cache size on an io thread and writes the formatted size into the
        // clear-cache item on the main thread. It runs each time the menu finishes opening and
        // after a cache clear.
        Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> e) throws Exception {
                e.onNext(CacheManager.getCacheSize());
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Long>() {
                    @Override
                    public void onNext(Long time) {
                        mClearItem.setTip(CacheManager.formatSize(time));
                    }
                });
    }

    private void setupSlidingMenu() {
        if (ImmersiveUtils.isImmersiveNeeded()) {
            // In immersive mode the content draws under the status bar, so its height is added to
            // the menu's top padding to keep the profile below it.
            mMenuLayout.setPadding(mMenuLayout.getPaddingLeft(), mMenuLayout.getPaddingTop() + ImmersiveUtils.getStatusBarHeight(), mMenuLayout.getPaddingRight(), mMenuLayout.getPaddingBottom());
        }

        slidingMenu = getSlidingMenu();
        slidingMenu.getLayerFirst().setVisibility(View.VISIBLE);
        slidingMenu.getLayerSecond().setVisibility(View.VISIBLE);
        ((ViewGroup) (mMenuLayout.getParent())).removeView(mMenuLayout);
        setBehindContentView(mMenuLayout);
        // The above-content touch mode set here is switched to 1 in onOpen and set back to 0 by
        // resetMenuTouchMode when the menu closes.
        slidingMenu.setMode(0);
        slidingMenu.setTouchModeAbove(0);
        slidingMenu.setTouchModeBehind(1);
        // The menu covers 88% of the screen width, truncated to int; for example 1080px gives 950.
        slidingMenu.setBehindWidth((int) (DisplayUtils.getScreenWidth() * 0.88));

        GradientDrawable gd = new GradientDrawable();
        gd.setOrientation(GradientDrawable.Orientation.TL_BR);
        gd.setColors(new int[]{0xFFFDA028, 0xFFFD8023});
        slidingMenu.getRootView().setBackground(gd);

        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                // The overlay covers the main content while the menu is open, and tapping it calls
                // onOverlayClick, which closes the menu.
                mOverlay.setBackgroundColor(Color.TRANSPARENT);
                mOverlay.setVisibility(View.VISIBLE);
                slidingMenu.setTouchModeAbove(1);
            }
        });

        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                // Applies the fully-open end state (-0.88) so the content and layers settle
                // exactly where sliding would leave them.
                applyMenuSlide(-0.88f);
                refreshCacheSize();
            }
        });

        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                mOverlay.setBackgroundColor(Color.TRANSPARENT);
                mOverlay.setVisibility(View.GONE);
                resetMenuTouchMode();
            }
        });

        slidingMenu.setStartScrollListener(new SlidingMenu.OnStartScrollListener() {
            @Override
            public void onScrollStateChanged(int distance) {
            }

            @Override
            public void onScroll(int leftOffset, float percent,
                          int percentPixelOffset, boolean isSlidingLeft) {
                // Each scroll step passes its percent to applyMenuSlide, which ignores positive
                // values.
                applyMenuSlide(percent);
            }
        });

        // 隐藏左边功能
        slidingMenu.findViewById(R.id.NoAdItem).setVisibility(View.GONE);
        slidingMenu.findViewById(R.id.MoneyItem).setVisibility(View.GONE);
    }

    @OnClick(R.id.overlay_left_content)
    public void onOverlayClick() {
        toggleMenu();
    }

    private void toggleMenu() {
        if (slidingMenu != null) {
            slidingMenu.toggle();
        }
    }

    private void resetMenuTouchMode() {
        if (slidingMenu != null) {
            slidingMenu.setTouchModeAbove(0);
        }
    }

    /**
     * Sticky delivery means the last posted Message reaches this method even if it was posted
     * before registration. Only the recommendation case removes its sticky event; the others stay
     * and are delivered again on any later registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventBus(Message msg) {
        // Each message code is compared as a fixed constant shared with the posting code. A code
        // that matches no branch is ignored.
        if (msg.what == Integer.MAX_VALUE) {
            toggleMenu();
        } else if (msg.what == 2147483642) {
            mRadioButtonStore.setChecked(true);
        } else if (msg.what == 2147483637) {
            mRadioButtonShelf.setChecked(true);
        } else if (msg.what == 2147483621) {
            mRadioButtonSort.setChecked(true);
        } else if (msg.what == 2147483620) {
            mRadioButtonFind.setChecked(true);
        } else if (msg.what == 2147483644) {
            refreshUserInfo();
        } else if (msg.what == 2147483635) {
            // The sticky event is removed before handling, so the same recommendation is not
            // opened again when an activity registers later.
            EventBus.getDefault().removeStickyEvent(msg);
            Recommend.onClick(this, (Recommend) msg.obj);
        } else if (msg.what == 2147483632) {
            // This branch handles a network reconnect. When the force-login preference is set,
            // logout runs first, so the guest check below sees the state after logout and can
            // trigger a fresh login.
            boolean relogin = SettingsPrefs.getInstance().isForceLogin();
            AppLog.logInfo("UUID", "新版本网络断线重连是否需要强制登陆: " + relogin);

            if (GlobalApp.sInitialized) {
                ToastUtil.showToast("网络连接");
            }

            if (relogin) {
                GlobalApp.getUserInfo().logout();
            }

            if (GlobalApp.getUserInfo().isGuest()) {
                AppLog.logInfo("UUID", "新版本网络断线重连强制登陆！");
                GlobalApp.getUserInfo().login(true);
            }
        }
    }

    /**
     * Fills the menu header from the global account. A sex of 1 or 2 picks an icon, and any other
     * value passes resource 0. The coin count is clamped, so -5 shows "0".
     */
    private void refreshUserInfo() {
        UserAccount user = GlobalApp.getUserInfo();
        ImageLoader.loadImageWithPlaceholder(this, user.headUrl, R.drawable.default_head, mUserHead);
        mNickName.setText(user.nickname);
        mUserId.setText("我的ID：" + user.uid);
        if (user.sex == 1) {
            ImageLoader.loadResourceImage(this, R.drawable.sex_boy, mSex);
        } else if (user.sex == 2) {
            ImageLoader.loadResourceImage(this, R.drawable.sex_girl, mSex);
        } else {
            ImageLoader.loadResourceImage(this, 0, mSex);
        }
        mMoneyItem.setTip(String.valueOf(Math.max(user.money, 0)));
    }

    /**
     * An open menu is closed first. Otherwise a second press within 2000 ms exits: a press at
     * t=10000 shows the toast, one at 11500 exits, and one at 12500 shows the toast again and
     * resets the timer.
     */
    @Override
    public void onBackPressed() {
        if (slidingMenu != null && slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
        } else {
            if (System.currentTimeMillis() - lastBackPressTime < 2000) {
                ToastUtil.cancelToast();
                super.onBackPressed();
            } else {
                ToastUtil.showToast("再按一次退出应用");
                lastBackPressTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Each of the four check handlers jumps to its page without animation and swaps its text
     * colour and top icon between the checked and unchecked pair. The unchecked branch runs when
     * another button takes the check.
     */
    @OnCheckedChanged(R.id.RadioButtonShelf)
    public void checkShelf(boolean bChecked) {
        if (bChecked) {
            mViewPager.setCurrentItem(0, false);
            mRadioButtonShelf.setTextColor(0xFFFF7E00);
            mRadioButtonShelf.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_book_shelf_checked, 0, 0);
        } else {
            mRadioButtonShelf.setTextColor(0xFFC3C3C3);
            mRadioButtonShelf.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_book_shelf, 0, 0);
        }
    }

    @OnCheckedChanged(R.id.RadioButtonStore)
    public void checkStore(boolean bChecked) {
        if (bChecked) {
            mViewPager.setCurrentItem(1, false);
            mRadioButtonStore.setTextColor(0xFFFF7E00);
            mRadioButtonStore.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_book_store_checked, 0, 0);
        } else {
            mRadioButtonStore.setTextColor(0xFFC3C3C3);
            mRadioButtonStore.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_book_store, 0, 0);
        }
    }

    @OnCheckedChanged(R.id.RadioButtonSort)
    public void checkSort(boolean bChecked) {
        if (bChecked) {
            mViewPager.setCurrentItem(2, false);
            mRadioButtonSort.setTextColor(0xFFFF7E00);
            mRadioButtonSort.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_sort_checked, 0, 0);
        } else {
            mRadioButtonSort.setTextColor(0xFFC3C3C3);
            mRadioButtonSort.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_sort, 0, 0);
        }
    }

    @OnCheckedChanged(R.id.RadioButtonFind)
    public void checkFind(boolean bChecked) {
        if (bChecked) {
            mViewPager.setCurrentItem(3, false);
            mRadioButtonFind.setTextColor(0xFFFF7E00);
            mRadioButtonFind.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_finder_checked, 0, 0);
        } else {
            mRadioButtonFind.setTextColor(0xFFC3C3C3);
            mRadioButtonFind.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_finder, 0, 0);
        }
    }

    /**
     * A guest is sent to login, a visitor account opens the login screen, and a full account opens
     * profile editing.
     */
    @OnClick(R.id.InfoItem)
    public void InfoItem() {
        if (GlobalApp.getUserInfo().isGuest()) {
            GlobalApp.getUserInfo().login(true);
        } else {
            UserAccount user = GlobalApp.getUserInfo();
            if (user.isVisitor) {
                startActivity(LoginActivity.createIntent(getApplicationContext()));
            } else {
                startActivity(UpdateInfoActivity.newIntent(getApplicationContext()));
            }
        }
    }

    @OnClick(R.id.PreferItem)
    public void PreferItem() {
        startActivity(PreferSexActivity.newIntent(getApplicationContext()));
        // Closes the menu after starting preferences, so the main content is showing on return.
        toggleMenu();
    }

    @OnClick(R.id.NoAdItem)
    public void NoAdItem() {
        startActivity(NoAdReadActivity.newIntent(getApplicationContext()));
    }

    @OnClick(R.id.MoneyItem)
    public void MoneyItem() {
        startActivity(CoinRechargeActivity.createIntent(getApplicationContext()));
    }

    @OnClick(R.id.ClearItem)
    public void ClearItem() {
        // No disposable is passed, so this dialog has no request to cancel. The clear runs on an
        // io thread; on the main thread the dialog is dismissed, a toast is shown, and
        // refreshCacheSize recomputes the size.
        showLoadingDialog("正在清理···", null);
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                CacheManager.clearCache();
                e.onNext(true);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean done) {
                        dismissLoadingDialog();
                        ToastUtil.showIconToast(1, "清理完成！");
                        refreshCacheSize();
                    }
                });
    }

    @OnClick(R.id.UpdateItem)
    public void UpdateItem() {
        checkUpdate(true);
    }

    @OnClick(R.id.UsItem)
    public void UsItem() {
        startActivity(AboutUsActivity.createIntent(getApplicationContext()));
    }

    @OnClick(R.id.navNightMode)
    public void navNightMode() {
        // The label names the mode the next tap switches to, and the theme overlay is refreshed to
        // match the new setting.
        ReadSettings.setNightMode(!ReadSettings.isNightMode());
        mNavNightMode.setText(ReadSettings.isNightMode() ? "日间模式" : "夜间模式");
        themeOverlay.refresh();
    }

    /**
     * Called silently at startup with manually false, and from the menu with manually true. Only
     * the manual path shows the loading dialog, the "latest" and error toasts, and skips the
     * reminder interval.
     */
    private void checkUpdate(final boolean manually) {
        String tag = "/index/system_v1100/version_param";
        ApiClient.getRequest(tag, ApiClient.buildRequestParams(tag, "")).subscribe(new ApiObserver<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                if (manually) {
                    // The subscription's Disposable goes to the dialog, so it can be linked to
                    // this request.
                    MainActivity.this.showLoadingDialog("检查更新中···", d);
                }
            }

            @Override
            public void onNext(String jsonStr) {
                if (manually) {
                    dismissLoadingDialog();
                }

                JSONObject jsonObject = JsonUtils.parseObject(jsonStr);
                String serverNo = JsonUtils.optString(jsonObject, "ServerNo");
                // Only a ServerNo of "SN000" has its ResultData read. Any other code reaches
                // handleErrorCode only on a manual check.
                if ("SN000".equals(serverNo)) {
                    JSONObject resultData = JsonUtils.optJSONObject(jsonObject, "ResultData");
                    int status = JsonUtils.optInt(resultData, "status");
                    if (status == 1) {
                        int version_check = JsonUtils.optInt(resultData, "version_check");
                        // A version_check of 0 means no version info. The cache prefs are cleared,
                        // and the code falls through to the "latest version" toast on a manual
                        // check.
                        if (version_check == 0) {
                            CacheFilePrefs.getInstance().clearCache();
                        } else {
                            JSONObject version_info = JsonUtils.optJSONObject(resultData, "version_info");
                            int is_force = JsonUtils.optInt(version_info, "is_force");
                            int is_upgrade = JsonUtils.optInt(version_info, "is_upgrade");
                            String version = JsonUtils.optString(version_info, "version");
                            String size = JsonUtils.optString(version_info, "size");
                            String link = JsonUtils.optString(version_info, "link");
                            String introduction = JsonUtils.optString(version_info, "introduction");
                            int days = JsonUtils.optInt(version_info, "days");
                            String channel = JsonUtils.optString(version_info, "channel");
                            int packages = JsonUtils.optInt(version_info, "package");
                            // All five conditions must hold: the channel matches, the package is
                            // 17, the upgrade flag is 1, the link is non-empty, and the remote
                            // version is newer. If any fails, the code falls through to the
                            // "latest version" toast.
                            if (channel.equals(AppInfo.getChannel()) && packages == 17
                                    && is_upgrade == 1 && !TextUtils.isEmpty(link)
                                    && isNewerVersion(version)) {
                                if (is_force == 1) { //强制更新
                                    ForceUpdateAlertDialog.showDialog(MainActivity.this, link, version, size);
                                } else { //提示更新
                                    // An optional update appears on every manual check, but on the
                                    // silent check only when isUpdateDue reports that the reminder
                                    // interval has passed.
                                    if (manually || isUpdateDue(version, days)) {
                                        NormalUpdateAlertDialog.showDialog(MainActivity.this, link, version, size, introduction);
                                    }
                                }
                                // Returning here skips the "latest version" toast, even when the
                                // optional dialog was not shown.
                                return;
                            }
                        }
                    }
                    if (manually) {
                        ToastUtil.showIconToast(2, "已是最新版本！");
                    }
                } else {
                    if (manually) {
                        ApiClient.handleErrorCode(serverNo);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // Network errors are silent on the startup check and shown only when the user
                // asked.
                if (manually) {
                    dismissLoadingDialog();
                    ToastUtil.showIconToast(3, "网络罢工啦！");
                }
            }
        });
    }

    // 检测是否有新版本
    private boolean isNewerVersion(String remoteVersion) {
        // Drops any suffix after '-' or '_', splits on dots, and compares segments numerically
        // from the left, skipping segments that are not all digits. For example, "1.5.0-beta"
        // gives 5 > 4 in the second segment, so it returns true. "1.4" against "1.4.5" compares
        // only two equal segments and returns false.
        String localVersion = "1.4.5";
        String localArray[] = localVersion.split("[-_]");
        String remoteArray[] = remoteVersion.split("[-_]");
        String localMainVersion = localArray[0];
        String remoteMainVersion = remoteArray[0];
        String localVs[] = localMainVersion.split("\\.");
        String remoteVs[] = remoteMainVersion.split("\\.");
        for (int i = 0; i < Math.min(localVs.length, remoteVs.length); ++i) {
            if (TextUtils.isDigitsOnly(localVs[i]) && TextUtils.isDigitsOnly(remoteVs[i])) {
                if (Integer.parseInt(remoteVs[i]) > Integer.parseInt(localVs[i])) {
                    return true;
                } else if (Integer.parseInt(remoteVs[i]) < Integer.parseInt(localVs[i])) {
                    return false;
                }
            }
        }
        return false;
    }

    private boolean isUpdateDue(String version, int days) {
        // The key is the version string itself, and the value is read as a time in seconds.
        long preAlertTime = SettingsPrefs.getInstance().getLong(version);
        // The threshold is days converted to seconds; for example, days = 3 gives 259200, so the
        // dialog shows once more than three days have passed since the stored time.
        return (DateUtil.currentTimeSeconds() - preAlertTime) > (days * 24 * 60 * 60);
    }

    private void loadRecommendData() {
        // Runs on the first open of each day, together with the app-list report.
        CacheFilePrefs.getInstance().clearCache();
        ReportHelper.reportAppList();
    }

    /**
     * Any earlier dialog is dismissed first, so only one loading dialog exists at a time and the
     * field always refers to the visible one.
     */
    private void showLoadingDialog(String msg, Disposable disposable) {
        dismissLoadingDialog();
        loadingDialog = new LoadingDialog(this, msg);
        loadingDialog.setDisposable(disposable);
        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // The field is cleared even if the dialog was already hidden, so the next show starts
        // fresh.
        loadingDialog = null;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in initFragments, and the receiver is unregistered here
        // because it was registered on the long-lived application context.
        EventBus.getDefault().unregister(this);
        if (networkReceiver != null) {
            NetWorkUtil.unregisterConnectivityReceiver(networkReceiver);
        }
        themeOverlay.release();
        // Nulled after release so the overlay and receiver are not used again after destruction.
        themeOverlay = null;
        networkReceiver = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads ReadSettings, so a night-mode change made while this screen was paused shows up
        // in the overlay and the label.
        themeOverlay.refresh();
        mNavNightMode.setText(ReadSettings.isNightMode() ? "日间模式" : "夜间模式");

        MobclickAgent.onResume(this);
        if (mViewPager.getAdapter() != null) {
            int currentItem = mViewPager.getCurrentItem();
            // The current page's fragment is told it is visible again on every resume. The adapter
            // check guards a resume before the pager has been set up.
            fragments.get(currentItem).setUserVisibleHint(true);
        }
        // Shows the launch dialog that initFragments held back during the first-run dialog, and
        // sets the flag so it appears only once.
        if (!promoShown && !isFinishing()) {
            promoShown = true;
            new AppLaunchDialog(this).requestRecommend();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Calling the override below is enough to reset fontScale when the system font size
        // changes.
        if (newConfig.fontScale != 1) {
            getResources();
        }
    }

    /**
     * Pins fontScale to 1 on every lookup, so sp sizes ignore the system font-size setting; a
     * system scale of 1.3 is overwritten to 1 before the resources are returned.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration.fontScale != 1) {
            configuration.fontScale = 1;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    // 左滑时缩放并平移主内容
    private void applyMenuSlide(final float percent) {
        // Only zero or negative percents are applied. At percent 0 the content has scale 1 and no
        // translation, which is the closed state.
        if (percent > 0) return;
        // With the open value -0.88, the scale is 1 + (-0.88 × 0.2) = 0.824 and the translation is
        // -0.88 × 63.64dp ≈ -56dp.
        final float scaleContent = interpolate(percent, 1, 1.2f);
        final float translationContent = interpolate(percent, 0, DensityUtil.dpToPx(63.64f));
        slidingMenu.getContent().setScaleY(scaleContent);
        slidingMenu.getContent().setScaleX(scaleContent);
        slidingMenu.getContent().setTranslationX(translationContent);

        applyLayerSlide(percent);
    }

    /**
     * Plain linear interpolation, start + fraction × (end − start). Fractions outside [0, 1]
     * extrapolate, which is how the negative percents here shrink values below their start.
     */
    private float interpolate(float fraction, Number startValue, Number endValue) {
        float startFloat = startValue.floatValue();
        return startFloat + fraction * (endValue.floatValue() - startFloat);
    }

    // 处理背景图，看起来像是滑动一段，比里面的内容移动的快些，看上去要有近大远小的效果
    private void applyLayerSlide(float percent) {
        // At -0.88 the first layer scales to 1 − 0.22 = 0.78 and the second to 1 − 0.264 = 0.736.
        final float scaleFirst = interpolate(percent, 1, 1.25f);
        final float scaleSecond = interpolate(percent, 1, 1.3f);
        final float translateFirst = interpolate(percent, 0, DensityUtil.dpToPx(46));
        final float translateSecond = interpolate(percent, 0, DensityUtil.dpToPx(38));

        // These ratios magnify the small interpolated shifts to about screen width minus the
        // layer's base offset, so the layers travel farther than the content.
        float firstExtraMoveRatio = (DisplayUtils.getScreenWidth() - DensityUtil.dpToPx(46)) * 1f / DensityUtil.dpToPx(46);
        float secondExtraMoveRatio = (DisplayUtils.getScreenWidth() - DensityUtil.dpToPx(38)) * 1f / DensityUtil.dpToPx(38);
        // Posting after 20 ms and 50 ms makes the two layers lag the content by different amounts,
        // giving the depth effect. Every onScroll call posts both runnables again.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                slidingMenu.getLayerFirst().setScaleX(scaleFirst);
                slidingMenu.getLayerFirst().setScaleY(scaleFirst);
                // At percent 0 this gives −46dp: no interpolated shift, and a scale of 1 times the
                // 46dp base offset.
                slidingMenu.getLayerFirst().setTranslationX(0 - (translateFirst * firstExtraMoveRatio) - (scaleFirst * DensityUtil.dpToPx(46)));
            }
        }, 20);

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                slidingMenu.getLayerSecond().setScaleX(scaleSecond);
                slidingMenu.getLayerSecond().setScaleY(scaleSecond);
                // The second layer is also offset by the first layer's scaled 46dp, so at percent
                // 0 it sits at −46 − 38 = −84dp.
                slidingMenu.getLayerSecond().setTranslationX(0 - (translateSecond * secondExtraMoveRatio) - (scaleFirst * DensityUtil.dpToPx(46)) - (scaleSecond * DensityUtil.dpToPx(38)));
            }
        }, 50);
    }
}
