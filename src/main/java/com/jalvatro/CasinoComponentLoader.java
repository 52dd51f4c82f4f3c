/*
 * Holds the process-wide OkHttpClient and the Retrofit API service built on it, both created on
 * first request and then reused. The API service runs on the same client, so the interceptors
 * apply to Retrofit calls and to direct OkHttp calls such as HttpRequestHelper's. The
 * server-rewrite interceptor reads the system property on every request, so setting or clearing it
 * takes effect even after the client exists.
 */
package com.jalvatro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jalvatro.net.CasinoApiService;
import com.jalvatro.net.LinksDatabase;
import com.jalvatro.net.interceptors.NetworkInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's one HTTP client and the site's API service on it. With the system property
 * casino.server set (e.g. http://127.0.0.1:8089), every request goes to that base instead of the
 * host the code names; unset, as on a phone, URLs stay as written.
 */
public class CasinoComponentLoader {
    public static final String CASINO_SERVER_PROPERTY = "casino.server";

    private static CasinoComponentLoader instance;

    private OkHttpClient httpClient;
    private CasinoApiService apiService;

    public static synchronized CasinoComponentLoader getInstance() {
        if (instance == null) instance = new CasinoComponentLoader();
        return instance;
    }

    public synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            // OkHttp runs application interceptors in the order they are added, so
            // NetworkInterceptor sees the request before the server rewrite changes its host.
            httpClient = new OkHttpClient.Builder()
                    .addInterceptor(new NetworkInterceptor())
                    .addInterceptor(serverSetting())
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    /**
     * The service is built only once; later calls return that same instance whatever context they
     * pass.
     */
    public synchronized CasinoApiService getApiService(Context context) {
        if (apiService == null) {
            Handler mainThread = new Handler(Looper.getMainLooper());
            apiService = new Retrofit.Builder()
                    .baseUrl(LinksDatabase.HOME_SITE_DOMAIN)
                    .client(getHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    // callbacks on the main thread, as on Android
                    .callbackExecutor(mainThread::post)
                    .build()
                    .create(CasinoApiService.class);
        }
        return apiService;
    }

    private static Interceptor serverSetting() {
        return chain -> {
            String base = System.getProperty(CASINO_SERVER_PROPERTY);
            // HttpUrl.parse returns null for text that is not an http or https URL, so a malformed
            // property falls through to the unchanged request instead of failing the call.
            HttpUrl target = TextUtils.isEmpty(base) ? null : HttpUrl.parse(base);
            if (target == null) return chain.proceed(chain.request());
            // Only the scheme, host and port are replaced; a path such as api/v2/tax-events/check/
            // and any query stay as they were. A property without a port gets the scheme's default
            // port (80 or 443), because HttpUrl.port() returns that default.
            HttpUrl url = chain.request().url().newBuilder()
                    .scheme(target.scheme()).host(target.host()).port(target.port()).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        };
    }
}
