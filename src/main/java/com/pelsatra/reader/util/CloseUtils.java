/*
 * Closes a resource in places where errors from closing no longer matter.
 */
package com.pelsatra.reader.util;

import java.io.Closeable;

public class CloseUtils {

    /** Closes c, ignoring null and any error. */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }
}
