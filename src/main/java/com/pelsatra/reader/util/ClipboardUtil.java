/*
 * Reads and clears the system clipboard, looking only at the first item of the primary clip. The
 * two readers take the clipboard service from GlobalApp and stop at the first missing piece: no
 * service, no primary clip, no clip data, no first item or no text.
 */
package com.pelsatra.reader.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.pelsatra.reader.common.GlobalApp;

/**
 * 剪切板读取工具
 *
 */
public class ClipboardUtil {

    /**
     * 检测剪切板是否有指定前缀的内容
     *
     * @param prefix 前缀
     * @return true: 有 false: 无
     */
    public static boolean clipboardStartsWith(String prefix) {
        ClipboardManager clipboardManager = (ClipboardManager) GlobalApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            return false;
        }

        if (!clipboardManager.hasPrimaryClip()) {
            return false;
        }

        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null) {
            return false;
        }

        ClipData.Item item = clipData.getItemAt(0);
        if (item == null) {
            return false;
        }

        CharSequence seq = item.getText();
        // An empty prefix matches whenever text exists, since startsWith("") is true.
        return seq != null && seq.toString().startsWith(prefix);
    }

    /**
     * 清除剪切板内容
     *
     * @param context 上下文
     */
    public static void clearClipboard(Context context) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            return;
        }
        // Replaces the primary clip with empty plain text rather than removing it. Afterwards
        // getClipboardText returns "", and clipboardStartsWith is true only for an empty prefix.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("clear", ""));
    }

    /**
     * 获取剪切板内容
     *
     * @return 剪切板内容字符串
     */
    public static String getClipboardText() {
        // Returns "" for every missing case as well as for empty text, so callers cannot tell an
        // empty clip from no clip.
        ClipboardManager clipboardManager = (ClipboardManager) GlobalApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            return "";
        }

        if (!clipboardManager.hasPrimaryClip()) {
            return "";
        }

        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null) {
            return "";
        }

        ClipData.Item item = clipData.getItemAt(0);
        if (item == null) {
            return "";
        }

        CharSequence text = item.getText();
        if (text == null) {
            return "";
        }

        return text.toString();
    }
}
