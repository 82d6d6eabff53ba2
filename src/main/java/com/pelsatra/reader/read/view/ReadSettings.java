/*
 * Process-wide static reading settings: fixed layout sizes converted from dp, plus user
 * preferences (flip mode, night mode, background, text size and line spacing) loaded from
 * SettingsPrefs when the class initialises. The setters update the static field and persist it to
 * SettingsPrefs. The text-size and line-space setters also recompute lineHeight and
 * doubleLineHeight. createPaint builds a new Paint from the current background colour and text
 * size, so paints made earlier don't follow later changes.
 */
package com.pelsatra.reader.read.view;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.pelsatra.reader.common.PrefKeys;
import com.pelsatra.reader.read.constant.FlipMode;
import com.pelsatra.reader.read.constant.LineSpace;
import com.pelsatra.reader.read.constant.ReadBackground;
import com.pelsatra.reader.read.constant.TextStyle;
import com.pelsatra.reader.util.DensityUtil;
import com.pelsatra.reader.util.SettingsPrefs;

public class ReadSettings implements PrefKeys {
    public static float scale = 1f;
    public static final int marginLarge = DensityUtil.dpToPx(20);
    public static final int marginSmall = DensityUtil.dpToPx(10);
    public static final int strokeWidth = DensityUtil.dpToPx(2);
    public static final int marginTiny = DensityUtil.dpToPx(6);
    public static final int paddingMedium = DensityUtil.dpToPx(15);
    // 底部状态栏 高度
    public static final int bottomBarHeight = DensityUtil.dpToPx(50);
    // 阅读限制栏高
    public static final int topBarHeight = DensityUtil.dpToPx(50);
    //起始x坐标
    public static final int marginStart = DensityUtil.dpToPx(20);
    public static final int marginEnd = DensityUtil.dpToPx(20);
    // 首行缩进
    public static int indentSize = DensityUtil.dpToPx(10);
    // 段落间距
    public static int spacingSmall = DensityUtil.dpToPx(10);
    // 标题与正文间距
    public static int titleSpacing = DensityUtil.dpToPx(20);
    // 页眉与正文间距
    public static int contentTopSpacing = DensityUtil.dpToPx(15);

    private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**************************** 以下为阅读设置 ***********************************/
    //翻页方式
    public static FlipMode flipMode = FlipMode.getEnum(SettingsPrefs.getInstance().getInt("KEY_FLIP_MODE"));
    // 夜间模式
    public static boolean nightMode = SettingsPrefs.getInstance().getBoolean("KEY_NIGHT_MODE");
    //阅读背景
    public static ReadBackground background = nightMode ? ReadBackground.FOUR : ReadBackground.getEnum(SettingsPrefs.getInstance().getInt("KEY_BACKGROUND"));
    // 字体大小
    public static int textSize = SettingsPrefs.getInstance().getIntOrDefault2("KEY_TEXT_SIZE", 18);
    // 行间距
    public static LineSpace lineSpace = LineSpace.getEnum(SettingsPrefs.getInstance().getInt("KEY_LINE_SPACE"));

    // 行高
    public static int lineHeight = DensityUtil.dpToPx(textSize - lineSpace.getOffset());
    /**
     * Every setter that changes lineHeight also resets this to twice it. With a line-space offset
     * of 2, for example, text size 18 gives lineHeight dpToPx(16).
     */
    public static int doubleLineHeight = lineHeight * 2;


    public static void setBackground(int index) {
        // The index is compared with the stored preference, not with the current background field,
        // and an unchanged index is not saved again.
        if (index == SettingsPrefs.getInstance().getInt("KEY_BACKGROUND")) return;
        SettingsPrefs.getInstance().putInt3("KEY_BACKGROUND", index);
        background = ReadBackground.getEnum(index);
    }

    public static void setNightMode(boolean mode) {
        SettingsPrefs.getInstance().putBoolean2("KEY_NIGHT_MODE", mode);
        nightMode = mode;
        // Night mode forces ReadBackground.FOUR, but the saved day index is left in the
        // preferences, so turning night mode off restores it.
        if (nightMode) {
            background = ReadBackground.FOUR;
        } else {
            background = ReadBackground.getEnum(SettingsPrefs.getInstance().getInt("KEY_BACKGROUND"));
        }
    }

    public static boolean isNightMode() {
        return nightMode;
    }

    public static boolean decreaseTextSize() {
        // Text size stays within 12 to 30 and moves by one per call. At a limit the call returns
        // false and nothing is recomputed or saved.
        if (textSize <= 12) {
            return false;
        }
        textSize -= 1;
        lineHeight = DensityUtil.dpToPx(textSize - lineSpace.getOffset());
        doubleLineHeight = lineHeight * 2;
        SettingsPrefs.getInstance().putInt3("KEY_TEXT_SIZE", textSize);
        return true;
    }

    public static boolean increaseTextSize() {
        if (textSize >= 30) {
            return false;
        }
        textSize += 1;
        lineHeight = DensityUtil.dpToPx(textSize - lineSpace.getOffset());
        doubleLineHeight = lineHeight * 2;
        SettingsPrefs.getInstance().putInt3("KEY_TEXT_SIZE", textSize);
        return true;
    }

    public static void setFlipMode(int index) {
        // An index at or past the number of modes falls back to 0, e.g. with four modes, 4 becomes
        // 0. PageView reads flipMode only in createPageAnimation, so a new mode shows once that
        // runs.
        if (index >= FlipMode.values().length) index = 0;
        flipMode = FlipMode.getEnum(index);
        SettingsPrefs.getInstance().putInt3("KEY_FLIP_MODE", index);
    }

    public static void setLineSpace(int textSpace) {
        // Compared with the current line space's index; the same value returns early without
        // recomputing or saving.
        if (textSpace == lineSpace.getIndex()) return;
        lineSpace = LineSpace.getEnum(textSpace);
        lineHeight = DensityUtil.dpToPx(textSize - lineSpace.getOffset());
        doubleLineHeight = lineHeight * 2;
        SettingsPrefs.getInstance().putInt3("KEY_LINE_SPACE", textSpace);
    }

    /**
     * HEADER uses a fixed 12sp, TITLE is bold at textSize + 4 (22sp for size 18), and CONTENT uses
     * textSize. Any other style gets a default Paint.
     */
    public static Paint createPaint(TextStyle style) {
        Paint textPaint = new Paint();
        switch (style) {
            case HEADER:
                // 设置颜色
                textPaint.setColor(background.getTextColor());
                // 设置文字大小
                textPaint.setTextSize(DensityUtil.spToPx(12));
                break;
            case TITLE:
                // 设置颜色
                textPaint.setColor(background.getTextColor());
                // 设置粗体
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                textPaint.setTextSize(DensityUtil.spToPx(ReadSettings.textSize + 4));
                break;
            case CONTENT:
                textPaint.setColor(background.getTextColor());
                // 设置文字大小
                textPaint.setTextSize(DensityUtil.spToPx(ReadSettings.textSize));
                break;
        }
        return textPaint;
    }
}
