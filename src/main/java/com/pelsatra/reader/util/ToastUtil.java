/*
 * Shows toasts from any thread. Each public show method uses offMain to re-post itself to the main
 * thread when called elsewhere, then builds its Toast there. It hands the toast to show, which
 * cancels the one held in current before storing and showing the new one. The show paths therefore
 * write current only on the main thread.
 */
package com.pelsatra.reader.util;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsatra.reader.common.GlobalApp;

/** App-wide toasts; a new toast replaces the one showing. */
public class ToastUtil {

    /** Icon colours of showIconToast: 1 success, 2 notice, 3 error. */
    private static final int[] ICON_COLORS = {0xFF4CAF50, 0xFFFF9800, 0xFFF44336};
    /**
     * The toast shown last, kept so the next one can cancel it; null after cancelToast.
     */
    private static Toast current;

    public static void showToast(final String message) {
        // Returns early off the main thread; the posted call runs this method again on the main
        // thread, where offMain returns false.
        if (offMain(() -> showToast(message))) return;
        show(Toast.makeText(GlobalApp.getAppContext(), message, Toast.LENGTH_SHORT));
    }

    public static void showCenteredToast(final String message) {
        if (offMain(() -> showCenteredToast(message))) return;
        Toast toast = Toast.makeText(GlobalApp.getAppContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        show(toast);
    }

    /** A centred toast with a round icon left of the text, coloured by kind (1 ok, 2 notice, 3 error). */
    public static void showIconToast(final int kind, final String message) {
        if (offMain(() -> showIconToast(kind, message))) return;
        // makeText creates the toast; its default view is replaced below by a custom TextView.
        Toast toast = Toast.makeText(GlobalApp.getAppContext(), message, Toast.LENGTH_SHORT);
        // 12dp serves as the padding, the corner radius and the icon size.
        int pad = DensityUtil.dpToPx(12);
        TextView text = new TextView(GlobalApp.getAppContext());
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setPadding(pad, pad, pad, pad);
        text.setCompoundDrawablePadding(pad / 2);
        GradientDrawable bg = new GradientDrawable();
        // Black with alpha 0xCC, so the background is partly see-through.
        bg.setColor(0xCC000000);
        bg.setCornerRadius(pad);
        text.setBackground(bg);
        GradientDrawable icon = new GradientDrawable();
        icon.setShape(GradientDrawable.OVAL);
        // kind is clamped to 1..3: 0 or less shows the success colour, and 4 or more shows the
        // error colour.
        icon.setColor(ICON_COLORS[Math.max(0, Math.min(2, kind - 1))]);
        icon.setSize(pad, pad);
        // Intrinsic bounds use the setSize above, giving a 12dp dot.
        text.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        toast.setView(text);
        toast.setGravity(Gravity.CENTER, 0, 0);
        show(toast);
    }

    public static void cancelToast() {
        if (current != null) {
            current.cancel();
            current = null;
        }
    }

    /** Toasts need the main thread: a call from another thread is posted there; returns whether it was. */
    private static boolean offMain(Runnable call) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(call);
        return true;
    }

    private static void show(Toast toast) {
        // Cancels the previous toast first, so toasts replace each other instead of queueing.
        cancelToast();
        current = toast;
        toast.show();
    }
}
