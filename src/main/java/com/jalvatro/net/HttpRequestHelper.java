/*
 * Sends synchronous form POSTs on the shared client. execute blocks until the reply arrives, so
 * callers must run off the main thread.
 */
package com.jalvatro.net;

import com.jalvatro.CasinoComponentLoader;
import com.jalvatro.utils.user.log.VLog;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Form POSTs to the site's native endpoint, on the app's HTTP client. */
public class HttpRequestHelper {
    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");

    /** @return the reply body, or null when the request fails */
    public String executePost(String url, String formEncodedBody) {
        // The body is sent exactly as given, so the caller must already have form-encoded it.
        Request request = new Request.Builder().url(url).post(RequestBody.create(FORM, formEncodedBody)).build();
        // try-with-resources closes the response on every path, including the null returns, which
        // releases its connection.
        try (Response response = CasinoComponentLoader.getInstance().getHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                VLog.w(getClass(), "POST " + url + " answered " + response.code());
                return null;
            }
            return response.body().string();
        } catch (Exception e) {
            VLog.e(getClass(), "POST " + url + " failed", e);
            return null;
        }
    }
}
