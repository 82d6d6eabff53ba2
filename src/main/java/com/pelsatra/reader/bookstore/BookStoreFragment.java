/*
 * Hosts the bookstore's three tabs in a ViewPager under a MagicIndicator title strip, with an
 * avatar and a search button in the header. loadData fills the parallel titles and fragments
 * arrays through initTabs, then builds the strip in showErrorView and the pager adapter from those
 * arrays, so the arrays must be filled before either is built. The fragment talks to the rest of
 * the app through EventBus Message objects keyed by what: it posts on the back key and on avatar
 * taps. On the main thread it receives messages that recolor the title bar, reload the avatar or
 * rebuild the tabs; registration happens in onCreate and is removed in onDestroy.
 */
package com.pelsatra.reader.bookstore;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.library.indicator.MagicIndicator;
import com.library.indicator.ViewPagerHelper;
import com.library.indicator.abs.IPagerNavigator;
import com.library.indicator.buildins.commonnavigator.CommonNavigator;
import com.library.indicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import com.library.indicator.buildins.commonnavigator.abs.IPagerIndicator;
import com.library.indicator.buildins.commonnavigator.abs.IPagerTitleView;
import com.library.indicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import com.library.indicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import com.pelsatra.reader.R;
import com.pelsatra.reader.common.BaseFragment;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.common.PrefKeys;
import com.pelsatra.reader.search.SearchActivity;
import com.pelsatra.reader.util.DensityUtil;
import com.pelsatra.reader.util.ImageLoader;
import com.pelsatra.reader.util.ImmersiveUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookStoreFragment extends BaseFragment {

    /**
     * Tab labels, index-aligned with fragments; both hold three entries.
     */
    private final String[] titles = new String[3];
    @BindView(R.id.head)
    ImageView mHead;
    @BindView(R.id.MagicIndicator)
    MagicIndicator mMagicIndicator;
    /**
     * Child pages by tab index, read by the pager adapter, showFragment and hideFragment.
     */
    private BaseFragment[] fragments = new BaseFragment[3];
    @BindView(R.id.ViewPager)
    ViewPager mViewPager;
    @BindView(R.id.storeTitleBar)
    View mStoreTitleBar;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_book_store;
    }

    @Override
    public void initViews() {
        setLoading(false, false);
        setErrorVisible(false, false);
        adjustTitleBarForStatusBar();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    /**
     * Moves the status-bar inset into the title bar: the top padding and the extra height are the
     * same size, so the bar's content area keeps its size. Example: a bar laid out at 48 px with a
     * 24 px status bar becomes 72 px tall with 24 px of top padding.
     */
    @Override
    public boolean shouldSkipStatusBarPadding() {
        int statusBarHeight = ImmersiveUtils.getStatusBarHeight();
        mStoreTitleBar.setPadding(0, statusBarHeight, 0, 0);
        
        // 增加titleBar的高度以匹配padding
        ViewGroup.LayoutParams layoutParams = mStoreTitleBar.getLayoutParams();
        layoutParams.height += statusBarHeight;
        mStoreTitleBar.setLayoutParams(layoutParams);
        
        return true;
    }

    /**
     * Makes the root view focusable and requests focus so that its key listener receives BACK.
     * Does nothing when getView() is null.
     */
    private void adjustTitleBarForStatusBar() {
        View rootView = getView();
        if (rootView == null) return;  // View已销毁，直接返回
        
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // The message is posted only on key-up, so one press sends one message. The
                // key-down is still consumed, so the default back action never runs here.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Message msg = Message.obtain();
                    msg.what = 2147483637;
                    EventBus.getDefault().post(msg);
                }
                return true;  // Consume the event
            }
            // Keys other than BACK keep their normal handling.
            return false;
        });

    }

    @Override
    public void loadData() {
        ImageLoader.loadImageWithPlaceholder(appContext, GlobalApp.getUserInfo().headUrl, R.drawable.default_head, mHead);
        initTabs();
        // Order matters: initTabs must fill titles and fragments before the strip and the adapter
        // read them.
        showErrorView();
        initViewPager();
        mViewPager.setCurrentItem(0);
    }

    /**
     * When preferSex is 2 the girl tab comes second, otherwise the boy tab does. The first tab is
     * always a HotBookStoreFragment. New instances are created on every call, so each call
     * replaces all three pages.
     */
    private void initTabs() {
        // 清理System占用
        System.gc();
        // 初始化标签
        if (GlobalApp.getUserInfo().preferSex == 2) {
            titles[0] = "精选";
            titles[1] = "女生";
            titles[2] = "男生";

            fragments[0] = null;
            fragments[0] = new HotBookStoreFragment();
            fragments[1] = null;
            fragments[1] = new GirlBookStoreFragment();
            fragments[2] = null;
            fragments[2] = new BoyBookStoreFragment();
        } else {
            titles[0] = "精选";
            titles[1] = "男生";
            titles[2] = "女生";

            fragments[0] = null;
            fragments[0] = new HotBookStoreFragment();
            fragments[1] = null;
            fragments[1] = new BoyBookStoreFragment();
            fragments[2] = null;
            fragments[2] = new GirlBookStoreFragment();
        }

    }

    /**
     * Builds the tab strip: one color-transition title per entry in titles, each switching to its
     * page without animation on tap, plus a line indicator. It then binds the strip to mViewPager
     * so swipes and tab selection stay in sync.
     */
    private void showErrorView() {
        CommonNavigator commonNavigator = new CommonNavigator(appContext);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ColorTransitionPagerTitleView colorTransitionPagerTitleView = new ColorTransitionPagerTitleView(context);
                colorTransitionPagerTitleView.setPadding(DensityUtil.dpToPx(13.5F), 0, DensityUtil.dpToPx(13.5F), 0);
                colorTransitionPagerTitleView.setSelectedColor(0xFFFB8E00);
                colorTransitionPagerTitleView.setNormalColor(0xFF111111);
                colorTransitionPagerTitleView.setTypeface(PrefKeys.SONG_TYPEFACE);
                colorTransitionPagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                colorTransitionPagerTitleView.setText(titles[index]);
                colorTransitionPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mViewPager.setCurrentItem(index, false);
                    }
                });
                return colorTransitionPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                linePagerIndicator.setMode(2);
                linePagerIndicator.setColors(0xFFFB8E00);
                linePagerIndicator.setLineWidth(DensityUtil.dpToPx(16.0F));
                linePagerIndicator.setLineHeight(DensityUtil.dpToPx(4.0F));
                // A 2 dp radius is half the 4 dp line height, which gives the indicator fully
                // rounded ends.
                linePagerIndicator.setRoundRadius(DensityUtil.dpToPx(2.0F));
                linePagerIndicator.setYOffset(DensityUtil.dpToPx(4.0F));
                return linePagerIndicator;
            }
        });
        mMagicIndicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(mMagicIndicator, mViewPager);
    }

    private void initViewPager() {
        // Keeps one page on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public long getItemId(int position) {
                // Using the fragment instance's hash as the id gives new fragments new tags in the
                // FragmentManager. After a rebuild, the adapter then does not reuse the old
                // fragment stored under the same position.
                return getItem(position).hashCode();
            }

            // 强制ViewPager更新与FragmentManager中的状态一致性
            @Override
            public int getItemPosition(@NonNull Object object) {
                // Every page counts as changed on notifyDataSetChanged, so all are fetched again
                // through getItem.
                return POSITION_NONE;
            }
        });
    }

    /**
     * Delivered on the main thread because every branch touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(Message msg) {
        if (msg.what == 2147483640) {
            // Only a Boolean true turns the bar white; false, null or any other object makes it
            // transparent.
            if (msg.obj instanceof Boolean && (Boolean) msg.obj) {
                mStoreTitleBar.setBackgroundColor(Color.WHITE);
            } else {
                mStoreTitleBar.setBackgroundColor(Color.TRANSPARENT);
            }
        } else if (msg.what == 2147483644) {
            ImageLoader.loadImageWithPlaceholder(appContext, GlobalApp.getUserInfo().headUrl, R.drawable.default_head, mHead);
        } else if (msg.what == 2147483628) {
            // loadData rebuilds the arrays, the strip and the adapter, and initTabs then creates
            // another set of page instances. The two notifications make the strip and the pager
            // pick up the current arrays before the pager returns to the first tab.
            loadData();
            initTabs();
            IPagerNavigator indicatorAdapt = mMagicIndicator.getNavigator();
            if (indicatorAdapt != null) {
                indicatorAdapt.notifyDataSetChanged();
            }
            PagerAdapter pageAdapt = mViewPager.getAdapter();
            if (pageAdapt != null) {
                pageAdapt.notifyDataSetChanged();
                mViewPager.setCurrentItem(0);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Drops the references to the child pages before unregistering from EventBus.
        fragments = null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @OnClick(R.id.head)
    public void head() {
        Message msg = Message.obtain();
        // Avatar taps are only broadcast; handling is left to whichever subscriber acts on
        // Integer.MAX_VALUE messages.
        msg.what = Integer.MAX_VALUE;
        EventBus.getDefault().post(msg);
    }

    @OnClick(R.id.search)
    public void search() {
        startActivity(SearchActivity.newIntent(appContext));
    }

    @Override
    public void showFragment() {
        // Skipped until loadData has attached the adapter. The index and null checks keep the call
        // within the array before the show notice is forwarded to the current page.
        if (mViewPager.getAdapter() != null) {
            int curIndex = mViewPager.getCurrentItem();
            if (curIndex >= 0 && curIndex < fragments.length && fragments[curIndex] != null) {
                fragments[curIndex].onFragmentShow();
            }
        }
    }

    @Override
    public void hideFragment() {
        // Forwards the hide notice to the currently selected page when the index is in range and
        // the page exists.
        int curIndex = mViewPager.getCurrentItem();
        if (curIndex >= 0 && curIndex < fragments.length && fragments[curIndex] != null) {
            fragments[curIndex].onFragmentHide();
        }
    }
}
