/*
 * Converts between the clock, Unix seconds and formatted text, building a new SimpleDateFormat for
 * each call.
 */
package com.pelsatra.reader.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Time helpers; times are Unix seconds in the device's time zone. */
public class DateUtil {

    public static int currentTimeSeconds() {
        // Milliseconds are divided by 1000, then cast to int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static String formatCurrentTime(String pattern) {
        // A fresh formatter per call keeps calls independent, since SimpleDateFormat is not
        // thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    public static String formatDateTime(long seconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000));
    }

    public static boolean isSameDay(long seconds1, long seconds2) {
        // Two times match when their local year, month and day are equal, so 23:59 and 00:01 the
        // next day differ though they are two minutes apart.
        return formatDateTime(seconds1, "yyyyMMdd").equals(formatDateTime(seconds2, "yyyyMMdd"));
    }
}
