/*
 * The tracker contract. sendEvent gets every finished page URL from GameWebViewClient, and the
 * lifecycle methods take the activity whose lifecycle they mirror.
 */
package com.jalvatro.analytics;

import android.app.Activity;

public interface IAnalyticsTracker {
    /** Called with each page the WebView loads. */
    void sendEvent(String url);

    void sendLoginEvent(String customState);

    void onCreate(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);
}
