/*
 * Blurs cheaply by working on a scaled-down copy: fewer pixels to average and a wider apparent
 * blur once enlarged. Glide treats all instances as one transformation, so cached results are
 * shared between them.
 */
package com.pelsatra.reader.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Glide transformation that blurs an image: it is scaled down 8 times and box-blurred twice
 * each way, and the view scales it up again.
 */
public class BlurTransform extends BitmapTransformation {

    private static final String ID = "com.pelsatra.reader.common.image.BlurTransform";
    /**
     * A factor of 8: an 800 x 600 image is blurred at 100 x 75.
     */
    private static final int SAMPLING = 8;
    /**
     * Window of 3 pixels each side, so an interior pixel averages 7 values.
     */
    private static final int RADIUS = 3;

    public BlurTransform(Context context) {
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Math.max keeps each side at least 1, so images narrower or shorter than 8 pixels still
        // give a valid bitmap.
        int w = Math.max(1, toTransform.getWidth() / SAMPLING), h = Math.max(1, toTransform.getHeight() / SAMPLING);
        Bitmap small = Bitmap.createScaledBitmap(toTransform, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass blurs rows, with step 1 and lineStep w, then columns, with step w and lineStep
        // 1; two passes smooth the box shape.
        for (int pass = 0; pass < 2; pass++) {
            blur(pixels, w, h, 1, w);
            blur(pixels, h, w, w, 1);
        }
        // createScaledBitmap may return the source itself when sizes match, and the source must
        // not be overwritten, so a mutable copy is made in that case or when small is immutable.
        Bitmap result = small.isMutable() && small != toTransform ? small : small.copy(Bitmap.Config.ARGB_8888, true);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Averages each pixel with RADIUS neighbours on either side along one direction: lines of
     * length len, stepping by step inside a line and by lineStep from line to line.
     */
    private static void blur(int[] px, int len, int lines, int step, int lineStep) {
        // Each line is copied first so the averages read original values rather than ones already
        // written in this line.
        int[] line = new int[len];
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < len; i++) line[i] = px[base + i * step];
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the ends and n counts its size: at i = 0 it covers k =
                // 0..3, so n = 4 rather than 7.
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(len - 1, i + RADIUS); k++, n++) {
                    int c = line[k];
                    // The unsigned shift keeps alpha from turning negative through sign extension.
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                }
                // Integer division truncates; e.g. red sums of 700 over 7 pixels give 100.
                px[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Any two instances are equal, matching the shared hashCode and cache key, since the blur
        // has no per-instance settings.
        return o instanceof BlurTransform;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Only the fixed ID goes into the key, so the same source and transformation reuse the
        // cached blurred image.
        messageDigest.update(ID.getBytes());
    }
}
