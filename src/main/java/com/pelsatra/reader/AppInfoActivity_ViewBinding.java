/*
 * Binds AppInfoActivity's views and click handlers under a root view, following the ButterKnife
 * binding pattern. The constructor first lets BaseActivity_ViewBinding bind the inherited fields.
 * It then finds each required view, casts the ones the activity keeps as TextView fields, and
 * attaches a DebouncingOnClickListener that calls the matching handler. Every view that gets a
 * listener is also kept in a private field so that unbind can detach it. unbind nulls the activity
 * fields, clears those listeners and finally releases the base binding, and it may run only once
 * per binding.
 */
package com.pelsatra.reader;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsatra.reader.common.BaseActivity_ViewBinding;

public class AppInfoActivity_ViewBinding extends BaseActivity_ViewBinding {
    /**
     * unbind sets this to null, and a null value marks the binding as already released.
     */
    private AppInfoActivity target;

    /**
     * These twelve views are kept only so that unbind can remove their click listeners, and they
     * are held until then.
     */
    private View btnDebugView;
    private View adDataPointView;
    private View adDataRenderPointView;
    private View btnClearLastVisitDateView;
    private View btnClearRecCacheView;
    private View btnClearAdCacheView;
    private View openVipView;
    private View closeVipView;
    private View logableView;
    private View clearlogView;
    private View exportDBView;
    private View exportADCacheView;

    /**
     * Binds against the window's decor view, so every id must exist somewhere in the activity's
     * whole view hierarchy.
     */
    @UiThread
    public AppInfoActivity_ViewBinding(AppInfoActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AppInfoActivity_ViewBinding(AppInfoActivity target, View source) {
        // The base binding runs first, so the fields inherited from BaseActivity are set before
        // this class touches the activity.
        super(target, source);

        this.target = target;

        // findRequiredViewAsType throws IllegalStateException naming the field when the id is
        // missing or the view has the wrong type. A layout that drops one of these ids therefore
        // fails at bind time rather than later with a null field.
        target.mAppName = Utils.findRequiredViewAsType(source, R.id.app_name, "field 'mAppName'", TextView.class);
        target.mVersion = Utils.findRequiredViewAsType(source, R.id.version_info, "field 'mVersion'", TextView.class);
        View view;
        // A view that is both a field and a click target is found once and then cast, so the same
        // instance serves as the field value and as the listener host. The description string
        // names both for error messages.
        view = Utils.findRequiredView(source, R.id.btn_debug, "field 'mDebug' and method 'btn_debug'");
        target.mDebug = Utils.castView(view, R.id.btn_debug, "field 'mDebug'", TextView.class);
        btnDebugView = view;
        // DebouncingOnClickListener ignores clicks until the main thread re-enables clicking after
        // the current one. A quick double tap therefore calls btn_debug once and does not flip the
        // flag straight back.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btn_debug();
            }
        });
        target.mLogFile = Utils.findRequiredViewAsType(source, R.id.logFile, "field 'mLogFile'", TextView.class);
        view = Utils.findRequiredView(source, R.id.logable, "field 'mLogable' and method 'logable'");
        target.mLogable = Utils.castView(view, R.id.logable, "field 'mLogable'", TextView.class);
        logableView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.logable();
            }
        });
        view = Utils.findRequiredView(source, R.id.AdDataPoint, "field 'mAdDataPoint' and method 'AdDataPoint'");
        target.mAdDataPoint = Utils.castView(view, R.id.AdDataPoint, "field 'mAdDataPoint'", TextView.class);
        adDataPointView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.AdDataPoint();
            }
        });
        view = Utils.findRequiredView(source, R.id.AdDataRenderPoint, "field 'mAdDataRenderPoint' and method 'AdDataRenderPoint'");
        target.mAdDataRenderPoint = Utils.castView(view, R.id.AdDataRenderPoint, "field 'mAdDataRenderPoint'", TextView.class);
        adDataRenderPointView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.AdDataRenderPoint();
            }
        });
        target.txtCodeVertify = Utils.findRequiredViewAsType(source, R.id.code_vertify, "field 'txtCodeVertify'", TextView.class);
        // Views bound only for a method are not stored on the activity, so this private field is
        // the only reference kept for unbind.
        view = Utils.findRequiredView(source, R.id.btn_clear_last_visit_date, "method 'btn_clear_last_visit_date'");
        btnClearLastVisitDateView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btn_clear_last_visit_date();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_clear_rec_cache, "method 'btn_clear_rec_cache'");
        btnClearRecCacheView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btn_clear_rec_cache();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_clear_ad_cache, "method 'btn_clear_ad_cache'");
        btnClearAdCacheView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btn_clear_ad_cache();
            }
        });
        // openVip, closeVip and exportDB get listeners here even though initData later hides those
        // views.
        view = Utils.findRequiredView(source, R.id.openVip, "method 'openVip'");
        openVipView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openVip();
            }
        });
        view = Utils.findRequiredView(source, R.id.closeVip, "method 'closeVip'");
        closeVipView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.closeVip();
            }
        });
        view = Utils.findRequiredView(source, R.id.clearlog, "method 'clearlog'");
        clearlogView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clearlog();
            }
        });
        view = Utils.findRequiredView(source, R.id.exportDB, "method 'exportDB'");
        exportDBView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.exportDB();
            }
        });
        view = Utils.findRequiredView(source, R.id.exportADCache, "method 'exportADCache'");
        exportADCacheView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.exportADCache();
            }
        });
    }

    /**
     * The order matters. target is nulled first so a second call throws, then the activity fields
     * and listeners are cleared, and the base binding is released last.
     */
    @Override
    public void unbind() {
        AppInfoActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mAppName = null;
        target.mVersion = null;
        target.mDebug = null;
        target.mLogFile = null;
        target.mLogable = null;
        target.mAdDataPoint = null;
        target.mAdDataRenderPoint = null;
        target.txtCodeVertify = null;

        // Clearing each listener removes the link from the view to its anonymous listener, which
        // holds target.
        btnDebugView.setOnClickListener(null);
        btnDebugView = null;
        logableView.setOnClickListener(null);
        logableView = null;
        adDataPointView.setOnClickListener(null);
        adDataPointView = null;
        adDataRenderPointView.setOnClickListener(null);
        adDataRenderPointView = null;
        btnClearLastVisitDateView.setOnClickListener(null);
        btnClearLastVisitDateView = null;
        btnClearRecCacheView.setOnClickListener(null);
        btnClearRecCacheView = null;
        btnClearAdCacheView.setOnClickListener(null);
        btnClearAdCacheView = null;
        openVipView.setOnClickListener(null);
        openVipView = null;
        closeVipView.setOnClickListener(null);
        closeVipView = null;
        clearlogView.setOnClickListener(null);
        clearlogView = null;
        exportDBView.setOnClickListener(null);
        exportDBView = null;
        exportADCacheView.setOnClickListener(null);
        exportADCacheView = null;

        super.unbind();
    }
}
