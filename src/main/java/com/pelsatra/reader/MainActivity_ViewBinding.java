/*
 * Links MainActivity's fields and handlers to views found under a root view, and tears those links
 * down in unbind. Unlike the AppInfoActivity binding, it has no base binding and implements
 * Unbinder directly. Menu items and the overlay get debounced click listeners. The four tab radio
 * buttons get checked-change listeners that pass the new checked state to checkShelf, checkStore,
 * checkSort and checkFind. Each view with a listener is kept in a private field so unbind can
 * clear exactly those listeners, and a null target marks a binding that has already been released.
 */
package com.pelsatra.reader;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsatra.reader.common.view.SettingItemView;
import com.pelsatra.reader.view.RadiusImageView;

public class MainActivity_ViewBinding implements Unbinder {
    /**
     * unbind sets this to null, and a second unbind detects that and throws.
     */
    private MainActivity target;

    /**
     * These thirteen views are kept only for unbind. Four of them are radio buttons whose listener
     * is a checked-change listener rather than a click listener.
     */
    private View clearItemView;
    private View moneyItemView;
    private View navNightModeView;
    private View radioButtonShelfView;
    private View radioButtonStoreView;
    private View radioButtonSortView;
    private View radioButtonFindView;
    private View overlayView;
    private View infoItemView;
    private View noAdItemView;
    private View preferItemView;
    private View updateItemView;
    private View usItemView;

    @UiThread
    public MainActivity_ViewBinding(MainActivity target) {
        // Uses the window's decor view as the root, so every id must be found somewhere in the
        // activity's whole hierarchy.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public MainActivity_ViewBinding(MainActivity target, View source) {
        // There is no base binding to call, so storing target is the first step.
        this.target = target;

        // mMenuLayout is looked up without a type check, so any View fits. A missing id still
        // throws IllegalStateException at bind time.
        target.mMenuLayout = Utils.findRequiredView(source, R.id.MenuLayout, "field 'mMenuLayout'");
        // The cast to RadiusImageView is checked here, so a layout using a different view class
        // fails immediately.
        target.mUserHead = Utils.findRequiredViewAsType(source, R.id.UserHead, "field 'mUserHead'", RadiusImageView.class);
        target.mNickName = Utils.findRequiredViewAsType(source, R.id.NickName, "field 'mNickName'", TextView.class);
        target.mSex = Utils.findRequiredViewAsType(source, R.id.Sex, "field 'mSex'", ImageView.class);
        target.mUserId = Utils.findRequiredViewAsType(source, R.id.UserId, "field 'mUserId'", TextView.class);
        View view;
        // ClearItem and MoneyItem must be SettingItemView instances, otherwise castView throws
        // during binding.
        view = Utils.findRequiredView(source, R.id.ClearItem, "field 'mClearItem' and method 'ClearItem'");
        target.mClearItem = Utils.castView(view, R.id.ClearItem, "field 'mClearItem'", SettingItemView.class);
        clearItemView = view;
        // The debounce state is shared by all bound views. A tap on one item can therefore be
        // dropped if it lands right after a tap on another, before the main thread re-enables
        // clicking.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.ClearItem();
            }
        });
        view = Utils.findRequiredView(source, R.id.MoneyItem, "field 'mMoneyItem' and method 'MoneyItem'");
        target.mMoneyItem = Utils.castView(view, R.id.MoneyItem, "field 'mMoneyItem'", SettingItemView.class);
        moneyItemView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.MoneyItem();
            }
        });
        view = Utils.findRequiredView(source, R.id.navNightMode, "field 'mNavNightMode' and method 'navNightMode'");
        target.mNavNightMode = Utils.castView(view, R.id.navNightMode, "field 'mNavNightMode'", TextView.class);
        navNightModeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.navNightMode();
            }
        });
        view = Utils.findRequiredView(source, R.id.RadioButtonShelf, "field 'mRadioButtonShelf' and method 'checkShelf'");
        target.mRadioButtonShelf = Utils.castView(view, R.id.RadioButtonShelf, "field 'mRadioButtonShelf'", RadioButton.class);
        // The view is kept for unbind and then cast to CompoundButton, the RadioButton superclass
        // that provides setOnCheckedChangeListener.
        radioButtonShelfView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Fires on both checking and unchecking and passes the new state, so checkShelf
            // receives false when this tab loses its check as well as true when it gains it. It
            // also fires for programmatic setChecked changes and is not debounced.
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                target.checkShelf(p1);
            }
        });
        // The store, sort and find tabs follow the same pattern, and each forwards its checked
        // state to its own handler.
        view = Utils.findRequiredView(source, R.id.RadioButtonStore, "field 'mRadioButtonStore' and method 'checkStore'");
        target.mRadioButtonStore = Utils.castView(view, R.id.RadioButtonStore, "field 'mRadioButtonStore'", RadioButton.class);
        radioButtonStoreView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                target.checkStore(p1);
            }
        });
        view = Utils.findRequiredView(source, R.id.RadioButtonSort, "field 'mRadioButtonSort' and method 'checkSort'");
        target.mRadioButtonSort = Utils.castView(view, R.id.RadioButtonSort, "field 'mRadioButtonSort'", RadioButton.class);
        radioButtonSortView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                target.checkSort(p1);
            }
        });
        view = Utils.findRequiredView(source, R.id.RadioButtonFind, "field 'mRadioButtonFind' and method 'checkFind'");
        target.mRadioButtonFind = Utils.castView(view, R.id.RadioButtonFind, "field 'mRadioButtonFind'", RadioButton.class);
        radioButtonFindView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                target.checkFind(p1);
            }
        });
        // The ViewPager gets no listener, so no private view field is kept for it.
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.ViewPager, "field 'mViewPager'", ViewPager.class);
        // The overlay_left_content view becomes mOverlay, and its clicks go to onOverlayClick.
        view = Utils.findRequiredView(source, R.id.overlay_left_content, "field 'mOverlay' and method 'onOverlayClick'");
        target.mOverlay = Utils.castView(view, R.id.overlay_left_content, "field 'mOverlay'", ImageView.class);
        overlayView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onOverlayClick();
            }
        });
        // The last five items are bound only for their methods. The activity has no fields for
        // them, so these private fields are the only references kept.
        view = Utils.findRequiredView(source, R.id.InfoItem, "method 'InfoItem'");
        infoItemView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.InfoItem();
            }
        });
        view = Utils.findRequiredView(source, R.id.PreferItem, "method 'PreferItem'");
        preferItemView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.PreferItem();
            }
        });
        view = Utils.findRequiredView(source, R.id.NoAdItem, "method 'NoAdItem'");
        noAdItemView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.NoAdItem();
            }
        });
        view = Utils.findRequiredView(source, R.id.UpdateItem, "method 'UpdateItem'");
        updateItemView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.UpdateItem();
            }
        });
        view = Utils.findRequiredView(source, R.id.UsItem, "method 'UsItem'");
        usItemView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.UsItem();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // Nulling target before anything else makes a second call throw instead of dereferencing
        // view fields that were already nulled.
        MainActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this point the activity sees null for every bound view.
        target.mMenuLayout = null;
        target.mUserHead = null;
        target.mNickName = null;
        target.mSex = null;
        target.mUserId = null;
        target.mClearItem = null;
        target.mMoneyItem = null;
        target.mNavNightMode = null;
        target.mRadioButtonShelf = null;
        target.mRadioButtonStore = null;
        target.mRadioButtonSort = null;
        target.mRadioButtonFind = null;
        target.mViewPager = null;
        target.mOverlay = null;

        // Clearing each listener removes the link from the view to its anonymous listener, which
        // holds the activity. The four radio buttons have their checked-change listener cleared
        // through the same CompoundButton cast used when binding.
        clearItemView.setOnClickListener(null);
        clearItemView = null;
        moneyItemView.setOnClickListener(null);
        moneyItemView = null;
        navNightModeView.setOnClickListener(null);
        navNightModeView = null;
        ((CompoundButton) radioButtonShelfView).setOnCheckedChangeListener(null);
        radioButtonShelfView = null;
        ((CompoundButton) radioButtonStoreView).setOnCheckedChangeListener(null);
        radioButtonStoreView = null;
        ((CompoundButton) radioButtonSortView).setOnCheckedChangeListener(null);
        radioButtonSortView = null;
        ((CompoundButton) radioButtonFindView).setOnCheckedChangeListener(null);
        radioButtonFindView = null;
        overlayView.setOnClickListener(null);
        overlayView = null;
        infoItemView.setOnClickListener(null);
        infoItemView = null;
        preferItemView.setOnClickListener(null);
        preferItemView = null;
        noAdItemView.setOnClickListener(null);
        noAdItemView = null;
        updateItemView.setOnClickListener(null);
        updateItemView = null;
        usItemView.setOnClickListener(null);
        usItemView = null;
    }
}
