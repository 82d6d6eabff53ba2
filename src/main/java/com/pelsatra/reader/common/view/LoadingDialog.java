/*
 * Shows a transparent, undimmed waiting dialog with an optional tip. When dismissed, it cancels
 * whichever RxJava Disposable or OkHttp Call was registered through setDisposable or setCall. Back
 * press closes it, but touches outside do not.
 */
package com.pelsatra.reader.common.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelsatra.reader.R;
import com.pelsatra.reader.util.AppLog;

import io.reactivex.disposables.Disposable;

import okhttp3.Call;

public class LoadingDialog extends AlertDialog {

    private final View rootView;
    private Disposable disposable;
    private Call call;

    public LoadingDialog(Context context, String tip) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_loading_dialog, null, false);
        TextView textView = (TextView) rootView.findViewById(R.id.tip);
        // A null or empty tip hides the text view.
        textView.setVisibility(TextUtils.isEmpty(tip) ? View.GONE : View.VISIBLE);
        textView.setText(tip);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        window.setDimAmount(0f);
        window.setContentView(rootView);
        window.setBackgroundDrawable(new ColorDrawable(0));
    }

    @Override
    public void dismiss() {
        // Cancelling first ties the request's lifetime to the dialog, so closing the dialog also
        // stops the network work.
        cancelRequests();
        super.dismiss();
    }

    /**
     * Replaces any earlier Disposable without disposing it.
     */
    public void setDisposable(Disposable disposable) {
        this.disposable = disposable;
    }

    public void setCall(Call call) {
        this.call = call;
    }

    /**
     * Cancels only work that is still running, then clears both references so a later dismiss does
     * nothing more; a Call is cancelled only once isExecuted is true.
     */
    private void cancelRequests() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            AppLog.logInfo("关闭联网等待对话框时，取消网络请求！");
        }
        if (call != null && call.isExecuted() && !call.isCanceled()) {
            call.cancel();
            AppLog.logInfo("关闭联网等待对话框时，取消网络请求！");
        }
        disposable = null;
        call = null;
    }
}
