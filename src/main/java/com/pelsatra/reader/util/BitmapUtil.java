/*
 * Copies one bitmap into another, reusing the target's memory when it fits and allocating
 * otherwise.
 */
package com.pelsatra.reader.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BitmapUtil {

    /** Copies src's pixels into dst and returns it; a new bitmap when dst is missing, recycled, immutable or of another size or config. */
    public static Bitmap copy(Bitmap src, Bitmap dst, Bitmap.Config config) {
        // Any mismatch falls back to src.copy, which returns a new mutable bitmap in the requested
        // config.
        if (dst == null || dst.isRecycled() || !dst.isMutable() || dst.getWidth() != src.getWidth()
                || dst.getHeight() != src.getHeight() || dst.getConfig() != config) {
            return src.copy(config, true);
        }
        // dst already matches src's size and config here, so drawing at 0,0 covers it exactly.
        new Canvas(dst).drawBitmap(src, 0, 0, null);
        return dst;
    }
}
