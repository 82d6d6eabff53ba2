/*
 * Hosts two ranking pages, BoyFragment at index 0 and GirlFragment at index 1, in a pager switched
 * by two radio buttons. loadData builds the pages, sets the pager adapter and then checks the
 * button matching the saved KEY_PREFER_SEX value; the check callbacks move the pager and restyle
 * the buttons. The fragment is registered with EventBus from onCreate to onDestroy, and its
 * Message handler reloads the header image or reapplies the preferred tab. The back key is
 * consumed and posted as a Message, and show and hide calls are passed to the current page.
 */
package com.pelsatra.reader.rank;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.pelsatra.reader.R;
import com.pelsatra.reader.common.BaseFragment;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.ImmersiveUtils;
import com.pelsatra.reader.util.SettingsPrefs;
import com.pelsatra.reader.view.CantSlideViewPager;
import com.pelsatra.reader.view.MainTitleBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 排行
 */
public class RankFragment extends BaseFragment {

    @BindView(R.id.boy)                 RadioButton mRadioButtonBoy;
    @BindView(R.id.girl)                RadioButton mRadioButtonGirl;
    @BindView(R.id.MainTitleBar)        MainTitleBar mMainTitleBar;
    @BindView(R.id.ViewPager)           CantSlideViewPager mViewPager;

    /**
     * Indexes match the pager positions 0 and 1 used by the check handlers; filled once in
     * loadData and emptied in onDestroy.
     */
    private List<BaseFragment> fragments = new ArrayList<>();
    private int selectedTab;
    private long lastBackTime;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_rank;
    }

    @Override
    public void initViews() {
        setLoading(false,false);
        onVisibilityChanged(false);
        mMainTitleBar.setTitle("\u6392\u884c");
        adjustTitleBarForStatusBar();
    }

    /**
     * Pads the title bar by the status bar height itself and returns true.
     */
    @Override
    public boolean shouldSkipStatusBarPadding() {
        mMainTitleBar.setPadding(0, ImmersiveUtils.getStatusBarHeight(),0,0);
        return true;
    }

    /**
     * The root view must hold focus for its OnKeyListener to get key events; if the view does not
     * exist yet, nothing is installed.
     */
    private void adjustTitleBarForStatusBar() {
        View view = getView();
        if (view == null) {
            return;
        }
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Both down and up of back are consumed so the default back action never runs, but
                // the Message is posted only on up, so one press posts once; other keys are passed
                // on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        Message message = Message.obtain();
                        message.what = 2147483637;
                        EventBus.getDefault().post(message);
                    }
                    return true;
                }
                return false;
            }
        });

    }


    @Override
    public void loadData() {
        AppLog.logInfo("RankFragment initData");
        mMainTitleBar.setHeadUrl(GlobalApp.getUserInfo().headUrl);

        // The guard keeps the same two page instances when loadData runs again; only the pager
        // adapter is rebuilt.
        if (fragments.isEmpty()) {
            fragments.add(new BoyFragment());
            fragments.add(new GirlFragment());
        }

        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
            @Override
            public int getCount() {
                return fragments.size();
            }
        });

        // Runs after the adapter is set, so setCurrentItem in the check handlers has pages to move
        // to.
        disposeAll();
    }

    /**
     * KEY_PREFER_SEX value 2 checks the girl button and any other value the boy button.
     * setChecked(true) on an already checked button triggers no change callback.
     */
    private void disposeAll() {
        int preferSex = SettingsPrefs.getInstance().getInt("KEY_PREFER_SEX");
        if (preferSex == 2) {
            if (mRadioButtonGirl != null) {
                mRadioButtonGirl.setChecked(true);
            }
        } else {
            if (mRadioButtonBoy != null) {
                mRadioButtonBoy.setChecked(true);
            }
        }
    }

    /**
     * Delivered on the main thread; the head URL update is skipped if the view binding is gone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(Message message) {
        if (message.what == 2147483644) {
            if (mMainTitleBar != null) {
                mMainTitleBar.setHeadUrl(GlobalApp.getUserInfo().headUrl);
            }
        }else if(message.what==2147483628){
            disposeAll();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        fragments.clear();
        super.onDestroy();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events arrive for the fragment's whole
        // life, not only while its view exists.
        EventBus.getDefault().register(this);
    }


    @OnClick(R.id.MainTitleBar)
    public void onTitleBarClick(){

    }
    /**
     * Switches to page 0 without animation and styles the button by its checked state.
     */
    @OnCheckedChanged(R.id.boy)
    public void onBoyChecked(boolean isChecked){
        if(isChecked){
            mViewPager.setCurrentItem(0,false);
            mRadioButtonBoy.setTextColor(0xFFFF7E00);
            mRadioButtonBoy.setBackgroundColor(Color.WHITE);
        }else{
            mRadioButtonBoy.setTextColor(0xFF272727);
            mRadioButtonBoy.setBackgroundColor(0x00000000);
        }
    }

    @OnCheckedChanged(R.id.girl)
    public void onGirlChecked(boolean isChecked){
        if(isChecked){
            mViewPager.setCurrentItem(1,false);
            mRadioButtonGirl.setTextColor(0xFFFF7E00);
            mRadioButtonGirl.setBackgroundColor(Color.WHITE);
        }else{
            mRadioButtonGirl.setTextColor(0xFF272727);
            mRadioButtonGirl.setBackgroundColor(0x00000000);
        }
    }

    /**
     * The bounds check also covers the list being empty after onDestroy cleared it.
     */
    @Override
    public void showFragment() {
        int position = mViewPager.getCurrentItem();
        if (position>=0 && position<fragments.size() && fragments.get(position)!=null) {
            fragments.get(position).onFragmentShow();
        }
    }

    @Override
    public void hideFragment() {
        int position = mViewPager.getCurrentItem();
        if (position>=0 && position<fragments.size() && fragments.get(position)!=null) {
            fragments.get(position).onFragmentHide();
        }
    }
}
