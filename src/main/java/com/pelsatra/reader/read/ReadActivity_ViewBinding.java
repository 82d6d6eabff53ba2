/*
 * Connects a ReadActivity's view fields and handler methods to views in a layout tree, and later
 * undoes those links. The constructor looks up each required view by resource id, assigns it to
 * the activity field, casts it where the field needs a specific type, and attaches a listener that
 * forwards clicks or checked-state changes to the matching activity method. Views that carry a
 * listener are also kept in this class's own fields, because unbind needs them to detach those
 * listeners. unbind can run only once per binding; a second call throws, and the base binding is
 * released last.
 */
package com.pelsatra.reader.read;

import android.support.annotation.UiThread;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.library.radiusview.RadiusRadioButton;
import com.library.radiusview.RadiusTextView;
import com.fenbetec.ad.view.NightModeBannerView;
import com.fenbetec.ad.view.NightmodeableView;
import com.pelsatra.reader.R;
import com.pelsatra.reader.common.BaseActivity_ViewBinding;
import com.pelsatra.reader.read.view.PageView;
import com.pelsatra.reader.read.view.ad.ReadChapterStartADPageView;
import com.pelsatra.reader.read.view.ad.ReadInsertADPageView;
import com.pelsatra.reader.read.view.ad.ReadVerticalModeADPageView;

/**
 * Extends the base activity binding, so views shared by all activities are bound by the superclass
 * and only reader-specific views are handled here.
 */
public class ReadActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Activity whose fields are filled; set to null by unbind, which is how a repeated unbind is
   * detected.
   */
  private ReadActivity target;

  /**
   * Each of these view fields holds a view that received a listener in the constructor, so unbind
   * can remove it later; views bound only to an activity field need no entry here.
   */
  private View navMenuView;

  private View navNightModeView;

  private View navLineLView;

  private View navLineMView;

  private View navLineSView;

  private View navFlipModeView;

  private View navBgColor0View;

  private View navBgColor1View;

  private View navBgColor2View;

  private View navBgColor3View;

  private View navBgColor4View;

  private View catalogSortView;

  private View navCatalogView;

  private View navSettingsView;

  private View navDetailView;

  private View clickToDismissView;

  private View navBackView;

  private View navErrorView;

  private View navNoAdView;

  private View navPreView;

  private View navNextView;

  private View navSmallerView;

  private View navLargerView;

  /**
   * Uses the window's decor view as the search root, so every id looked up below must be somewhere
   * in the activity's window hierarchy.
   */
  @UiThread
  public ReadActivity_ViewBinding(ReadActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Must run on the UI thread, since it reads and mutates views. The superclass is bound first,
   * then this class's fields, in declaration order of the layout lookups.
   */
  @UiThread
  public ReadActivity_ViewBinding(final ReadActivity target, View source) {
    super(target, source);

    this.target = target;

    // Scratch variable reused for every view that gets both a field and a listener, so the raw
    // view can be stored and cast separately.
    View view;
    // findRequiredViewAsType throws if the id is absent or the view has another type; the quoted
    // text only feeds that exception's message, so it can be edited without changing behaviour.
    target.mDrawLayout = Utils.findRequiredViewAsType(source, R.id.DrawLayout, "field 'mDrawLayout'", DrawerLayout.class);
    target.mBannerAdBox = Utils.findRequiredViewAsType(source, R.id.read_banner_ad_box, "field 'mBannerAdBox'", NightModeBannerView.class);
    // Plain findRequiredView does no cast, so these fields are typed only as View on the activity.
    target.readCategoryRootCoverView = Utils.findRequiredView(source, R.id.read_category_view_night_coverview, "field 'readCategoryRootCoverView'");
    target.mBlankAdBox = Utils.findRequiredViewAsType(source, R.id.read_blank_ad_box, "field 'mBlankAdBox'", NightmodeableView.class);
    target.readEndAdBox = Utils.findRequiredViewAsType(source, R.id.v_read_end_ad_box, "field 'readEndAdBox'", LinearLayout.class);
    target.mReadEndRewardAdBox = Utils.findRequiredViewAsType(source, R.id.read_end_reward_ad_box, "field 'mReadEndRewardAdBox'", NightmodeableView.class);
    target.mPageView = Utils.findRequiredViewAsType(source, R.id.PageView, "field 'mPageView'", PageView.class);
    target.txtMenuTitle = Utils.findRequiredViewAsType(source, R.id.txt_menu_title, "field 'txtMenuTitle'", TextView.class);
    target.mSettingsMenu = Utils.findRequiredView(source, R.id.SettingsMenu, "field 'mSettingsMenu'");
    target.mTopNavPanel = Utils.findRequiredView(source, R.id.TopNavPanel, "field 'mTopNavPanel'");
    // The description names both the field and the method, so a lookup failure message points at
    // both bindings.
    view = Utils.findRequiredView(source, R.id.navMenu, "field 'mNavMenu' and method 'navMenu'");
    // The menu view is stored uncast, unlike most listener-bearing views below.
    target.mNavMenu = view;
    navMenuView = view;
    // ButterKnife's debouncing listener ignores further clicks on any debounced view until the
    // next frame after one is handled, so two buttons tapped in the same frame trigger only the
    // first handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navMenu();
      }
    });
    target.mNavPanel = Utils.findRequiredView(source, R.id.NavPanel, "field 'mNavPanel'");
    target.mSettingsPanel = Utils.findRequiredView(source, R.id.SettingsPanel, "field 'mSettingsPanel'");
    target.mNavPageSeek = Utils.findRequiredViewAsType(source, R.id.navPageSeek, "field 'mNavPageSeek'", SeekBar.class);
    view = Utils.findRequiredView(source, R.id.navNightMode, "field 'mNavNightMode' and method 'navNightMode'");
    // castView checks the type of the view already found; a mismatch throws with the quoted
    // description rather than a bare ClassCastException.
    target.mNavNightMode = Utils.castView(view, R.id.navNightMode, "field 'mNavNightMode'", TextView.class);
    navNightModeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navNightMode();
      }
    });
    target.mNavBrightSeek = Utils.findRequiredViewAsType(source, R.id.navBrightSeek, "field 'mNavBrightSeek'", SeekBar.class);
    target.mNavFontSize = Utils.findRequiredViewAsType(source, R.id.navFontSize, "field 'mNavFontSize'", TextView.class);
    // Line-spacing buttons use a checked-change listener instead of a click listener, so the
    // handler runs on every state change, including unchecks with isChecked false and changes made
    // in code through setChecked.
    view = Utils.findRequiredView(source, R.id.navLineL, "field 'mNavLineL' and method 'navLineL'");
    target.mNavLineL = Utils.castView(view, R.id.navLineL, "field 'mNavLineL'", RadiusRadioButton.class);
    navLineLView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.navLineL(isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.navLineM, "field 'mNavLineM' and method 'navLineM'");
    target.mNavLineM = Utils.castView(view, R.id.navLineM, "field 'mNavLineM'", RadiusRadioButton.class);
    navLineMView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.navLineM(isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.navLineS, "field 'mNavLineS' and method 'navLineS'");
    target.mNavLineS = Utils.castView(view, R.id.navLineS, "field 'mNavLineS'", RadiusRadioButton.class);
    navLineSView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.navLineS(isChecked);
      }
    });
    // Flip mode is a RadiusTextView with a plain click handler, unlike the radio-style line and
    // colour options around it.
    view = Utils.findRequiredView(source, R.id.navFlipMode, "field 'mNavFlipMode' and method 'navFlipMode'");
    target.mNavFlipMode = Utils.castView(view, R.id.navFlipMode, "field 'mNavFlipMode'", RadiusTextView.class);
    navFlipModeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navFlipMode();
      }
    });
    // The five background-colour options 0 to 4 follow the same checked-change pattern as the
    // line-spacing buttons, each forwarding to its own handler.
    view = Utils.findRequiredView(source, R.id.navBgColor0, "field 'mNavBgColor0' and method 'navBgColor0'");
    target.mNavBgColor0 = Utils.castView(view, R.id.navBgColor0, "field 'mNavBgColor0'", RadiusRadioButton.class);
    navBgColor0View = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.navBgColor0(isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.navBgColor1, "field 'mNavBgColor1' and method 'navBgColor1'");
    target.mNavBgColor1 = Utils.castView(view, R.id.navBgColor1, "field 'mNavBgColor1'", RadiusRadioButton.class);
    navBgColor1View = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.navBgColor1(isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.navBgColor2, "field 'mNavBgColor2' and method 'navBgColor2'");
    target.mNavBgColor2 = Utils.castView(view, R.id.navBgColor2, "field 'mNavBgColor2'", RadiusRadioButton.class);
    navBgColor2View = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.navBgColor2(isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.navBgColor3, "field 'mNavBgColor3' and method 'navBgColor3'");
    target.mNavBgColor3 = Utils.castView(view, R.id.navBgColor3, "field 'mNavBgColor3'", RadiusRadioButton.class);
    navBgColor3View = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.navBgColor3(isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.navBgColor4, "field 'mNavBgColor4' and method 'navBgColor4'");
    target.mNavBgColor4 = Utils.castView(view, R.id.navBgColor4, "field 'mNavBgColor4'", RadiusRadioButton.class);
    navBgColor4View = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.navBgColor4(isChecked);
      }
    });
    // Catalog title only gets a field; the sort control next to it is the one with a click
    // handler.
    target.mCatalogTitle = Utils.findRequiredViewAsType(source, R.id.catelog_title, "field 'mCatalogTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.catalogSort, "field 'mCatalogSort' and method 'catalogSort'");
    target.mCatalogSort = Utils.castView(view, R.id.catalogSort, "field 'mCatalogSort'", TextView.class);
    catalogSortView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.catalogSort();
      }
    });
    // Setting parts and divider lines are only assigned to fields, with no listeners, so none of
    // them has an entry in unbind's listener cleanup.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.RecyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mSettingPart1 = Utils.findRequiredViewAsType(source, R.id.read_setting_part1, "field 'mSettingPart1'", RadiusTextView.class);
    target.mSettingPart2 = Utils.findRequiredView(source, R.id.read_setting_part2, "field 'mSettingPart2'");
    target.mSettingPart3 = Utils.findRequiredView(source, R.id.read_setting_part3, "field 'mSettingPart3'");
    target.mSettingPart4 = Utils.findRequiredViewAsType(source, R.id.read_setting_part4, "field 'mSettingPart4'", RadiusTextView.class);
    target.mSettingPart5 = Utils.findRequiredView(source, R.id.read_setting_part5, "field 'mSettingPart5'");
    target.mSettingPart6 = Utils.findRequiredView(source, R.id.read_setting_part6, "field 'mSettingPart6'");
    target.mSettingPart7 = Utils.findRequiredView(source, R.id.read_setting_part7, "field 'mSettingPart7'");
    target.mSettingPart8 = Utils.findRequiredView(source, R.id.read_setting_part8, "field 'mSettingPart8'");
    target.mSettingDivideLine1 = Utils.findRequiredView(source, R.id.read_setting_line1, "field 'mSettingDivideLine1'");
    target.mSettingDivideLine2 = Utils.findRequiredView(source, R.id.read_setting_line2, "field 'mSettingDivideLine2'");
    target.mSettingDivideLine3 = Utils.findRequiredView(source, R.id.read_setting_line3, "field 'mSettingDivideLine3'");
    target.mSettingDivideLine4 = Utils.findRequiredView(source, R.id.read_setting_line4, "field 'mSettingDivideLine4'");
    view = Utils.findRequiredView(source, R.id.navCatalog, "field 'mNavCatalog' and method 'navCatalog'");
    target.mNavCatalog = Utils.castView(view, R.id.navCatalog, "field 'mNavCatalog'", TextView.class);
    navCatalogView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navCatalog();
      }
    });
    // The handler name differs from the field here: a tap on navSettings calls showSettingsPanel.
    view = Utils.findRequiredView(source, R.id.navSettings, "field 'mNavSettings' and method 'showSettingsPanel'");
    target.mNavSettings = Utils.castView(view, R.id.navSettings, "field 'mNavSettings'", TextView.class);
    navSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showSettingsPanel();
      }
    });
    view = Utils.findRequiredView(source, R.id.navDetail, "field 'mNavDetail' and method 'navDetail'");
    target.mNavDetail = Utils.castView(view, R.id.navDetail, "field 'mNavDetail'", TextView.class);
    navDetailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navDetail();
      }
    });
    // The ad page views are looked up as their concrete classes, so the layout must declare
    // exactly these view types at these ids.
    target.chapterStartADPageView = Utils.findRequiredViewAsType(source, R.id.read_chapter_start_ad_pageview, "field 'chapterStartADPageView'", ReadChapterStartADPageView.class);
    target.insertADPageView = Utils.findRequiredViewAsType(source, R.id.read_insert_ad_pageview, "field 'insertADPageView'", ReadInsertADPageView.class);
    target.verticalModeADPageView = Utils.findRequiredViewAsType(source, R.id.read_vertical_ad_pageview, "field 'verticalModeADPageView'", ReadVerticalModeADPageView.class);
    // From here on the views are bound only for their handlers; the activity has no field for
    // them, so this class holds the only reference used to detach their listeners.
    view = Utils.findRequiredView(source, R.id.clickToDismiss, "method 'dismissMenu'");
    clickToDismissView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.dismissMenu();
      }
    });
    view = Utils.findRequiredView(source, R.id.navBack, "method 'navBack'");
    navBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.navError, "method 'navError'");
    navErrorView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navError();
      }
    });
    view = Utils.findRequiredView(source, R.id.navNoAd, "method 'navNoAd'");
    navNoAdView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navNoAd();
      }
    });
    view = Utils.findRequiredView(source, R.id.navPre, "method 'navPre'");
    navPreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navPre();
      }
    });
    view = Utils.findRequiredView(source, R.id.navNext, "method 'navNext'");
    navNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navNext();
      }
    });
    view = Utils.findRequiredView(source, R.id.navSmaller, "method 'navSmaller'");
    navSmallerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navSmaller();
      }
    });
    view = Utils.findRequiredView(source, R.id.navLarger, "method 'navLarger'");
    navLargerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navLarger();
      }
    });
  }

  /**
   * Releases the binding: clears the activity's view fields, detaches every listener attached by
   * the constructor, then releases the base binding.
   */
  @Override
  public void unbind() {
    // Nulling target before any other work means a second call fails the null check instead of
    // repeating the cleanup.
    ReadActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing these fields stops the activity from holding views after unbind; every field
    // assigned in the constructor is cleared here.
    target.mDrawLayout = null;
    target.mBannerAdBox = null;
    target.readCategoryRootCoverView = null;
    target.mBlankAdBox = null;
    target.readEndAdBox = null;
    target.mReadEndRewardAdBox = null;
    target.mPageView = null;
    target.txtMenuTitle = null;
    target.mSettingsMenu = null;
    target.mTopNavPanel = null;
    target.mNavMenu = null;
    target.mNavPanel = null;
    target.mSettingsPanel = null;
    target.mNavPageSeek = null;
    target.mNavNightMode = null;
    target.mNavBrightSeek = null;
    target.mNavFontSize = null;
    target.mNavLineL = null;
    target.mNavLineM = null;
    target.mNavLineS = null;
    target.mNavFlipMode = null;
    target.mNavBgColor0 = null;
    target.mNavBgColor1 = null;
    target.mNavBgColor2 = null;
    target.mNavBgColor3 = null;
    target.mNavBgColor4 = null;
    target.mCatalogTitle = null;
    target.mCatalogSort = null;
    target.mRecyclerView = null;
    target.mSettingPart1 = null;
    target.mSettingPart2 = null;
    target.mSettingPart3 = null;
    target.mSettingPart4 = null;
    target.mSettingPart5 = null;
    target.mSettingPart6 = null;
    target.mSettingPart7 = null;
    target.mSettingPart8 = null;
    target.mSettingDivideLine1 = null;
    target.mSettingDivideLine2 = null;
    target.mSettingDivideLine3 = null;
    target.mSettingDivideLine4 = null;
    target.mNavCatalog = null;
    target.mNavSettings = null;
    target.mNavDetail = null;
    target.chapterStartADPageView = null;
    target.insertADPageView = null;
    target.verticalModeADPageView = null;

    // The anonymous listeners capture the activity, so removing them drops the views' references
    // back to it.
    navMenuView.setOnClickListener(null);
    navMenuView = null;
    navNightModeView.setOnClickListener(null);
    // The radio-style views that follow had checked-change listeners, so they are cleared through
    // a CompoundButton cast rather than setOnClickListener.
    navNightModeView = null;
    ((CompoundButton) navLineLView).setOnCheckedChangeListener(null);
    navLineLView = null;
    ((CompoundButton) navLineMView).setOnCheckedChangeListener(null);
    navLineMView = null;
    ((CompoundButton) navLineSView).setOnCheckedChangeListener(null);
    navLineSView = null;
    navFlipModeView.setOnClickListener(null);
    navFlipModeView = null;
    ((CompoundButton) navBgColor0View).setOnCheckedChangeListener(null);
    navBgColor0View = null;
    ((CompoundButton) navBgColor1View).setOnCheckedChangeListener(null);
    navBgColor1View = null;
    ((CompoundButton) navBgColor2View).setOnCheckedChangeListener(null);
    navBgColor2View = null;
    ((CompoundButton) navBgColor3View).setOnCheckedChangeListener(null);
    navBgColor3View = null;
    ((CompoundButton) navBgColor4View).setOnCheckedChangeListener(null);
    navBgColor4View = null;
    catalogSortView.setOnClickListener(null);
    catalogSortView = null;
    navCatalogView.setOnClickListener(null);
    navCatalogView = null;
    navSettingsView.setOnClickListener(null);
    navSettingsView = null;
    navDetailView.setOnClickListener(null);
    navDetailView = null;
    clickToDismissView.setOnClickListener(null);
    clickToDismissView = null;
    navBackView.setOnClickListener(null);
    navBackView = null;
    navErrorView.setOnClickListener(null);
    navErrorView = null;
    navNoAdView.setOnClickListener(null);
    navNoAdView = null;
    navPreView.setOnClickListener(null);
    navPreView = null;
    navNextView.setOnClickListener(null);
    navNextView = null;
    navSmallerView.setOnClickListener(null);
    navSmallerView = null;
    navLargerView.setOnClickListener(null);
    navLargerView = null;

    // The base binding is released last, after this class's own references are gone.
    super.unbind();
  }
}
