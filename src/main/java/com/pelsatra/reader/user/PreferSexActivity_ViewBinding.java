/*
 * Butter Knife binding for PreferSexActivity. After the base bindings it sends clicks on the boy
 * and girl views to target.boy() and target.girl(). unbind detaches both listeners and then runs
 * the base unbind. No field of the activity is set here.
 */
package com.pelsatra.reader.user;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;
import com.pelsatra.reader.common.BaseActivity_ViewBinding;

/**
 * Binds PreferSexActivity's two choices after the base bindings.
 */
public class PreferSexActivity_ViewBinding extends BaseActivity_ViewBinding {
    private PreferSexActivity target;

    private View firstpreferboyView;
    private View firstprefergirlView;

    @UiThread
    public PreferSexActivity_ViewBinding(PreferSexActivity target) {
        // Searches the activity's decor view, so the content view must be set before this runs.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public PreferSexActivity_ViewBinding(final PreferSexActivity target, View source) {
        super(target, source);

        this.target = target;

        View view;
        // Throws if first_prefer_boy is absent, naming method 'boy' in the message.
        view = Utils.findRequiredView(source, R.id.first_prefer_boy, "method 'boy'");
        firstpreferboyView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.boy();
            }
        });
        view = Utils.findRequiredView(source, R.id.first_prefer_girl, "method 'girl'");
        firstprefergirlView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.girl();
            }
        });
    }

    @Override
    public void unbind() {
        PreferSexActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes a repeated unbind throw rather than touch views that were
        // already released.
        this.target = null;


        firstpreferboyView.setOnClickListener(null);
        firstpreferboyView = null;

        firstprefergirlView.setOnClickListener(null);
        firstprefergirlView = null;

        super.unbind();
    }
}
