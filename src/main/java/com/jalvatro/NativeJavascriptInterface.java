/*
 * Receives calls from page JavaScript, which arrive on a WebView background thread, and posts each
 * one to the main looper before touching the scheduler or listeners. GeoCheckScheduler's
 * sportsbook flag is set before the listener runs, so the scheduler already sees the new value
 * while the check starts or stops.
 */
package com.jalvatro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * The page's bridge, "AndroidFunction": the sportsbook asks for a geolocation check, stops it, or
 * reports a login error. Each call runs on the UI thread.
 */
public class NativeJavascriptInterface {
    private final Sportsbooklistener sportsbook;
    private final INativeAppError nativeAppError;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public NativeJavascriptInterface(Context context, Sportsbooklistener sportsbook, INativeAppError nativeAppError) {
        this.sportsbook = sportsbook;
        this.nativeAppError = nativeAppError;
    }

    @JavascriptInterface
    public void runSportsGeoCheck() {
        handler.post(() -> {
            GeoCheckScheduler.getInstance().setGeoCheckRequiredForSportsBook(true);
            sportsbook.runSportsGeoCheck();
        });
    }

    @JavascriptInterface
    public void stopGeoCheck() {
        handler.post(() -> {
            GeoCheckScheduler.getInstance().setGeoCheckRequiredForSportsBook(false);
            sportsbook.stopGeoCheck();
        });
    }

    @JavascriptInterface
    public void showLoginErrorPopUp() {
        handler.post(nativeAppError::showLoginErrorPopUp);
    }
}
