/*
 * Firebase tracker whose sendEvent, for a non-empty URL, builds a fresh parameter bundle and, on a
 * sign-up or login ready page, clears the registration flag shared with the other trackers if it
 * was set. Deposit success pages and every other URL send no Firebase event. signUpComplete and
 * sendPurchaseEvent log sign_up and purchase from the googleAnalyticsParams bundle. Lifecycle
 * callbacks and sendLoginEvent do nothing.
 */
package com.jalvatro.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalvatro.Utils;
import com.jalvatro.utils.user.log.VLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics Google Firebase
 */
public class GoogleAnalyticsTracker extends BaseTracker implements IAnalyticsTracker {
    private static GoogleAnalyticsTracker instance;

    /**
     * Replaced on every non-empty sendEvent; signUpComplete writes into this bundle and
     * sendPurchaseEvent reads from it, so both need it created first.
     */
    private Bundle googleAnalyticsParams;
    private Context context;

    private static FirebaseAnalytics mFirebaseAnalytics;


    private GoogleAnalyticsTracker() {
    }


    /**
     * Lazily creates the one shared instance; only the first caller's context is kept.
     */
    public static synchronized GoogleAnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
            instance.context = context;
        }
        return instance;
    }


    @Override
    public void sendLoginEvent(String url) {

    }

    @Override
    public void sendEvent(String url) {
        VLog.i(getClass(), "Check url to send event: " + url);

        if (TextUtils.isEmpty(url)) {
            VLog.e(getClass(), "Error! Url is empty. Url is: >" + url + "<");
            return;
        }
        googleAnalyticsParams = new Bundle();
        // Constructing ParserURL turns on cookie acceptance and reads this URL's cookies; no value
        // is taken from it here.
        new ParserURL(url);

        if (url.endsWith("/signup/ready/") || url.endsWith("/login/ready/")) {
            // Returns when the flag is unset, which is also its default.
            if (!Utils.getSharedPreferences(context).getBoolean(AnalyticsTrackerResorts.PREFS_NEED_SEND_EVENT_REGISTRATION, false)) {
                return;
            }

            // Cleared so that later ready pages, in this tracker or the others sharing the key,
            // find it unset.
            Utils.getSharedPreferences(context).edit().putBoolean(AnalyticsTrackerResorts.PREFS_NEED_SEND_EVENT_REGISTRATION, false).apply();

        } else if (url.contains("/cashier/deposit/success/")) {


        } else VLog.i(getClass(), "No Action to be taken for Firebase/GoogleAnalytics Events");

    }


    /**
     * Puts the user id and method IN_APP into the shared bundle, logs sign_up with it, then logs a
     * map of the same two values.
     */
    private void signUpComplete(String url, String customerUserID) {
        // Firebase
        googleAnalyticsParams.putString("EVENT_PARAM_USERID_CUSTOM", customerUserID);
        googleAnalyticsParams.putString("method", "IN_APP");

        mFirebaseAnalytics.logEvent("sign_up", googleAnalyticsParams);

        Map<String, Object> map = new HashMap<>();
        map.put("EVENT_PARAM_USERID_CUSTOM", customerUserID);
        map.put("method", "IN_APP");
        printMapInLog("Firebase/GoogleAnalytics", "sign_up", url, map);
    }


    /**
     * Logs purchase with whatever the shared bundle already holds; in the log map, absent keys
     * appear as null, or as 0.0 for price and value.
     */
    private void sendPurchaseEvent(String url) {
        //Firebase
        mFirebaseAnalytics.logEvent("purchase", googleAnalyticsParams);

        Map<String, Object> map = new HashMap<>();
        map.put("EVENT_PARAM_USERID_CUSTOM", googleAnalyticsParams.getString("EVENT_PARAM_USERID_CUSTOM"));
        map.put("transaction_id", googleAnalyticsParams.getString("transaction_id"));
        map.put("currency", googleAnalyticsParams.getString("currency"));
        map.put("price", googleAnalyticsParams.getDouble("price"));
        map.put("content_type", googleAnalyticsParams.getString("content_type"));
        map.put("item_id", googleAnalyticsParams.getString("item_id"));
        map.put("EVENT_PARAM_VIPSUMMARY_CUSTOM", googleAnalyticsParams.getString("EVENT_PARAM_VIPSUMMARY_CUSTOM"));
        map.put("value", googleAnalyticsParams.getDouble("value"));
        map.put("method", "IN_APP");
        printMapInLog("Firebase/GoogleAnalytics", "purchase", url, map);
    }


    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

}
