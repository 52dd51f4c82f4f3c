/*
 * OkHttp interceptor that rewrites each outgoing request before it continues down the chain. It
 * adds a Basic Authorization header built from a fixed user name and password, plus an Accept
 * header asking for JSON.
 */
package com.jalvatro.net.interceptors;

import android.util.Base64;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        String apiAuth;
        apiAuth = "Basic " + Base64.encodeToString(String.format("%s:%s", "YOUR_USERNAME", "YOUR_PASSWORD").getBytes(), Base64.NO_WRAP);

        Request original = chain.request();

        // header() replaces any existing value under the same name instead of adding a second one.
        // The method and body are carried over unchanged.
        Request request = original.newBuilder()
                .header("Authorization", apiAuth)
                .header("Accept", "application/json")
                .method(original.method(), original.body())
                .build();

        return chain.proceed(request);
    }
}
