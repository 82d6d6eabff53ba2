/*
 * Binding for RankFragment: finds the pager, the title bar and the two radio buttons, stores them
 * on the fragment, and routes title-bar clicks and the buttons' checked changes to the fragment's
 * handler methods. The views that carry listeners are also kept here so unbind can detach those
 * listeners before dropping the references; the base class binds first and unbinds last.
 */
package com.pelsatra.reader.rank;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;
import com.pelsatra.reader.common.BaseFragment_ViewBinding;
import com.pelsatra.reader.view.CantSlideViewPager;
import com.pelsatra.reader.view.MainTitleBar;

/**
 * Binds the rank tab's boy/girl switch, title bar and pager on top of the base fragment's views.
 */
public class RankFragment_ViewBinding extends BaseFragment_ViewBinding {
    private RankFragment target;
    /**
     * Kept only so unbind can remove the listeners set on them.
     */
    private View mainTitleBarView;
    private View boyView;
    private View girlView;

    @UiThread
    public RankFragment_ViewBinding(RankFragment target, View source) {
        super(target, source);

        this.target = target;

        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.ViewPager, "field 'mViewPager'", CantSlideViewPager.class);
        View view;
        // findRequiredView followed by castView splits the lookup so the same view can take both
        // the field and a listener; a missing or wrongly typed view throws, naming the field and
        // method.
        view = Utils.findRequiredView(source, R.id.MainTitleBar, "field 'mMainTitleBar' and method 'onTitleBarClick'");
        target.mMainTitleBar = Utils.castView(view, R.id.MainTitleBar, "field 'mMainTitleBar'", MainTitleBar.class);
        mainTitleBarView = view;
        // The debouncing listener drops rapid repeat clicks, so a double tap runs onTitleBarClick
        // once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onTitleBarClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.boy, "field 'mRadioButtonBoy' and method 'onBoyChecked'");
        target.mRadioButtonBoy = Utils.castView(view, R.id.boy, "field 'mRadioButtonBoy'", RadioButton.class);
        boyView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                target.onBoyChecked(p1);
            }
        });
        view = Utils.findRequiredView(source, R.id.girl, "field 'mRadioButtonGirl' and method 'onGirlChecked'");
        target.mRadioButtonGirl = Utils.castView(view, R.id.girl, "field 'mRadioButtonGirl'", RadioButton.class);
        girlView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                target.onGirlChecked(p1);
            }
        });
    }

    @Override
    public void unbind() {
        RankFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRadioButtonBoy = null;
        target.mRadioButtonGirl = null;
        target.mMainTitleBar = null;
        target.mViewPager = null;
        // Listeners are removed before the references are dropped, so these views no longer call
        // into the fragment after unbind.
        mainTitleBarView.setOnClickListener(null);
        mainTitleBarView = null;
        ((CompoundButton) boyView).setOnCheckedChangeListener(null);
        boyView = null;
        ((CompoundButton) girlView).setOnCheckedChangeListener(null);
        girlView = null;

        super.unbind();
    }
}
