/*
 * Keeps a weekly reading counter in SettingsPrefs by pairing WEEK_READ_TIMES with the WEEK_OF_YEAR
 * it belongs to. Both methods compare the stored week number with the current Calendar week. On a
 * difference they store the new week and remove the counter; the Monday variant acts only on
 * Mondays.
 */
package com.pelsatra.reader;

import com.pelsatra.reader.common.PrefKeys;
import com.pelsatra.reader.util.SettingsPrefs;

import java.util.Calendar;
import java.util.Date;

public class WeekReadTracker implements PrefKeys {

    public static void resetWeekReadTimesIfChanged() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int weekOfYear = SettingsPrefs.getInstance().getInt("WEEK_OF_YEAR");
        // Week numbering follows the default locale's first day of the week. For example, a stored
        // 12 with a current week of 13 stores 13 and drops the counter.
        int curWeekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
        if (weekOfYear != curWeekOfYear) {
            SettingsPrefs.getInstance().putInt3("WEEK_OF_YEAR", curWeekOfYear);
            SettingsPrefs.getInstance().remove2("WEEK_READ_TIMES");
        }
    }

    /**
     * This clears the count on a Monday only when the stored week number differs. It also stores the
     * week number, so resetWeekReadTimesIfChanged sees no change afterwards.
     */
    public static void resetWeekReadTimesOnMonday() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int curWeekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
                && SettingsPrefs.getInstance().getInt("WEEK_OF_YEAR") != curWeekOfYear) {
            SettingsPrefs.getInstance().putInt3("WEEK_OF_YEAR", curWeekOfYear);
            SettingsPrefs.getInstance().remove2("WEEK_READ_TIMES");
        }
    }

}
