/*
 * Butter Knife binding for UpdateInfoActivity. After the base bindings it stores the head image
 * and the nickname and sex text views in the activity. Clicks on those three, and on submit, each
 * go to one handler. Submit is wired for its click only and gets no field. unbind reverses all of
 * this: the fields are nulled, the four listeners detached, and then the base unbind runs.
 */
package com.pelsatra.reader.user;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsatra.reader.R;
import com.pelsatra.reader.common.BaseActivity_ViewBinding;
import com.pelsatra.reader.view.RadiusImageView;

/**
 * Binds UpdateInfoActivity's rows and submit click after the base bindings.
 */
public class UpdateInfoActivity_ViewBinding extends BaseActivity_ViewBinding {
    private UpdateInfoActivity target;

    private View headView;
    private View nickNameView;
    private View sexView;
    private View submitView;

    @UiThread
    public UpdateInfoActivity_ViewBinding(UpdateInfoActivity target) {
        // Uses the decor view, so call it only after the activity's content view is set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public UpdateInfoActivity_ViewBinding(final UpdateInfoActivity target, View source) {
        super(target, source);

        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.head, "field 'mHead' and method 'onHeadItemClick'");
        // castView throws if head is not a RadiusImageView, naming mHead in the error.
        target.mHead = Utils.castView(view, R.id.head, "field 'mHead'", RadiusImageView.class);
        headView = view;
        // Debounced, so a quick second tap does not call the handler twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onHeadItemClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.nickName, "field 'mNickName' and method 'onNickNameItemClick'");
        target.mNickName = Utils.castView(view, R.id.nickName, "field 'mNickName'", TextView.class);
        nickNameView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onNickNameItemClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.sex, "field 'mSex' and method 'onSexItemClick'");
        target.mSex = Utils.castView(view, R.id.sex, "field 'mSex'", TextView.class);
        sexView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSexItemClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.submit, "method 'onSubmitClick'");
        submitView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSubmitClick();
            }
        });
    }

    @Override
    public void unbind() {
        UpdateInfoActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // A second unbind finds target null and throws above.
        this.target = null;

        target.mHead = null;
        target.mNickName = null;
        target.mSex = null;

        headView.setOnClickListener(null);
        headView = null;

        nickNameView.setOnClickListener(null);
        nickNameView = null;

        sexView.setOnClickListener(null);
        sexView = null;

        // submitView is kept only so its listener can be removed here.
        submitView.setOnClickListener(null);
        submitView = null;

        super.unbind();
    }
}
