/*
 * Keeps the new-user flag and free-day count as static state between the login response and the
 * main screen, builds the welcome from them, and clears them when shown.
 */
package com.pelsatra.reader.common.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Welcome for a new user. The login response says whether the user is new (is_newuser) and how
 * many free days come with it (freeday); the main screen shows the dialog once after that.
 */
public class FirstRunDialog extends AlertDialog {

    /**
     * Static, so values set at login survive until show or reset, across screens.
     */
    private static boolean newUser;
    private static int freeDays;

    public FirstRunDialog(Activity activity) {
        super(activity);
        setTitle("欢迎加入");
        // The count is read when the dialog is built, so setFreeDays must run before the
        // constructor; a later change is not shown.
        setMessage("新人福利：赠送您 " + freeDays + " 天免广告阅读");
        setButton(BUTTON_POSITIVE, "开始阅读", (DialogInterface.OnClickListener) null);
    }

    /** True for a new user who was given free days and has not seen the dialog yet. */
    public static boolean shouldShow() {
        return newUser && freeDays > 0;
    }

    public static void setNewUser(boolean isNewUser) {
        newUser = isNewUser;
    }

    public static void setFreeDays(int days) {
        freeDays = days;
    }

    public static void reset() {
        newUser = false;
        freeDays = 0;
    }

    @Override
    public void show() {
        // Resetting after showing makes shouldShow false, so the welcome does not appear a second
        // time.
        super.show();
        reset();
    }
}
