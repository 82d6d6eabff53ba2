package com.pelsatra.reader.common;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.d.b.a.k;
import com.bumptech.glide.d.b.b.l;
import com.bumptech.glide.f_2;
import com.bumptech.glide.g_2;
import com.bumptech.glide.m;
import com.pelsatra.reader.api.HttpClientFactory;

import java.io.InputStream;

public class GlobalGlideModule extends com.bumptech.glide.e.a_2 {
    @Override
    public void a(@NonNull Context context, @NonNull g_2 builder) {
        l calculator = new l.a_2(context)
                .b(3.0F)
                .a();

        builder.a(new k(calculator.b()));
        builder.a(new com.bumptech.glide.d.b.b.g(context));
    }

    @Override
    public void a(@NonNull Context context, @NonNull f_2 glide,
                                   @NonNull m registry) {
        // Glide's network loads use the OkHttp client from HttpClientFactory, so that client's
        // settings apply, not those of GlobalApp.getHttpClient().
        registry.c(com.bumptech.glide.d.c.g.class, InputStream.class,
                new com.bumptech.glide.integration.okhttp3.c.a_2(HttpClientFactory.getHttpClient()));
    }
}
