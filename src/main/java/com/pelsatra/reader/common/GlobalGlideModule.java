/*
 * Glide application module, registered through the @GlideModule annotation. It sizes the bitmap
 * pool for about three screens of bitmaps and prefers the external cache directory for disk
 * caching. It also sends every GlideUrl stream load through the OkHttp client from
 * HttpClientFactory.
 */
package com.pelsatra.reader.common;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.pelsatra.reader.api.HttpClientFactory;

import java.io.InputStream;

@GlideModule
public class GlobalGlideModule extends com.bumptech.glide.module.AppGlideModule {
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        // 3.0F sets the pool size to about three full-screen bitmaps, as computed from the
        // device's screen dimensions.
        MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context)
                .setBitmapPoolScreens(3.0F)
                .build();

        builder.setBitmapPool(new LruBitmapPool(calculator.getBitmapPoolSize()));
        builder.setDiskCache(new com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory(context));
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide,
                                   @NonNull Registry registry) {
        // replace rather than append, so every GlideUrl-to-InputStream load goes through this
        // OkHttp client and none through Glide's default loader.
        registry.replace(com.bumptech.glide.load.model.GlideUrl.class, InputStream.class,
                new com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader.Factory(HttpClientFactory.getHttpClient()));
    }
}
