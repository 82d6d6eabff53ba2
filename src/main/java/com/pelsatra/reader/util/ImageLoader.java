/*
 * Thin wrappers around Glide that bind a URL, a resource id or a Uri to an ImageView, or fill the
 * cache ahead of time. URL methods return early on an empty URL, and resource methods return early
 * on id 0. Each call sits in a catch that passes the exception message to AppLog.logInfo, which
 * logs only while GlobalApp.sInitialized is set.
 */
package com.pelsatra.reader.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestOptions;

public class ImageLoader {

    public static void loadImage(Context context, String url, ImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            // DiskCacheStrategy.RESOURCE keeps the decoded, transformed image on disk rather than
            // the original download.
            Glide.with(context).load(url).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.RESOURCE)).into(imageView);
        } catch (Exception e) {
            AppLog.logInfo(e.getMessage());
        }
    }

    public static void loadImageWithPlaceholder(Context context, String url, int placeholderId, ImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            // One resource id serves as both placeholder and error image, and dontAnimate keeps
            // animated sources such as GIFs static.
            Glide.with(context).load(url).apply(RequestOptions.placeholderOf(placeholderId).error(placeholderId).dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)).into(imageView);
        } catch (Exception e) {
            AppLog.logInfo(e.getMessage());
        }
    }

    public static void loadImageWithDrawable(Context context, String url, Drawable placeholder, ImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Glide.with(context).load(url).apply(RequestOptions.placeholderOf(placeholder).error(placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .into(imageView);
        } catch (Exception e) {
            AppLog.logInfo(e.getMessage());
        }
    }

    /**
     * Going by the code, overrideSize is passed as the placeholder and error drawable resource id,
     * and no size override is applied. The given transformation runs on the decoded bitmap.
     */
    public static void loadImageTransformed(Context context, String url, int overrideSize, ImageView imageView, BitmapTransformation transformation) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Glide.with(context).load(url)
                    .apply(RequestOptions.placeholderOf(overrideSize).error(overrideSize)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE).transform(transformation))
                    .into(imageView);
        } catch (Exception e) {
            AppLog.logInfo(e.getMessage());
        }
    }

    public static void loadResourceImage(Context context, int resourceId, ImageView imageView) {
        if (0 == resourceId) {
            return;
        }
        try {
            // asDrawable with an Integer model makes Glide load the id as an Android resource.
            Glide.with(context).asDrawable().load(Integer.valueOf(resourceId)).into(imageView);
        } catch (Exception e) {
            AppLog.logInfo(e.getMessage());
        }
    }

    /**
     * Sets the resource directly on the view, without Glide or its caches; the context argument is
     * not used.
     */
    public static void setImageRes(Context context, int resourceId, ImageView imageView) {
        if (0 == resourceId) {
            return;
        }
        try {
            imageView.setImageResource(resourceId);
        } catch (Exception e) {
            AppLog.logInfo(e.getMessage());
        }
    }

    /**
     * overrideSize again serves as the placeholder and error resource id.
     */
    public static void loadUriImage(Context context, Uri uri, int overrideSize, ImageView imageView) {
        try {
            Glide.with(context).load(uri)
                    .apply(RequestOptions.placeholderOf(overrideSize).error(overrideSize)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .into(imageView);
        } catch (Exception e) {
            AppLog.logInfo(e.getMessage());
        }
    }

    /**
     * preload fetches the image into Glide's caches without a target view. DiskCacheStrategy.DATA
     * stores the original source bytes on disk, unlike the RESOURCE strategy used by the loaders
     * above.
     */
    public static void preloadImage(Context context, String url, int overrideSize) {
        try {
            Glide.with(context).load(url)
                    .apply(RequestOptions.placeholderOf(overrideSize).error(overrideSize)
                            .diskCacheStrategy(DiskCacheStrategy.DATA))
                    .preload();
        } catch (Exception e) {
            AppLog.logInfo(e.getMessage());
        }
    }
}
