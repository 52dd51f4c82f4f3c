/*
 * Turns page URLs into AppsFlyer events. sendEvent matches the URL's ending or path, reads cookie
 * and query values through ParserURL, and passes them to signupAppsFlyer or, through
 * sendAppsflyer, to purchaseAppsFlyer. Registration is gated by the shared-preferences flag
 * declared in AnalyticsTrackerResorts and is cleared after sending. Lifecycle callbacks and
 * sendLoginEvent do nothing.
 */
package com.jalvatro.analytics;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.jalvatro.Utils;
import com.jalvatro.utils.user.log.VLog;

import java.util.HashMap;
import java.util.Map;

/**
 * AppsFlyer analytics tracker
 */
public class AnalyticsTrackerGN extends BaseTracker implements IAnalyticsTracker {

    private static AnalyticsTrackerGN instance;

    private Context context;


    private AnalyticsTrackerGN() {
    }


    /**
     * Lazily creates the one shared instance; only the context from the first call is kept, and
     * contexts passed later are ignored.
     */
    public static synchronized AnalyticsTrackerGN getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTrackerGN();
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

        if (url.endsWith("/signup/ready/") || url.endsWith("/login/ready/")) {
            // The flag defaults to false, so a ready page reached while the flag is unset sends
            // nothing.
            if (!Utils.getSharedPreferences(context).getBoolean(AnalyticsTrackerResorts.PREFS_NEED_SEND_EVENT_REGISTRATION, false)) {
                return;
            }
            ParserURL parserURL = new ParserURL(url);
            // LG_CU_AID comes from the site cookies and is null when that cookie is missing.
            signupAppsFlyer(url, parserURL.getLG_CU_AID());

            // AnalyticsTrackerResorts and GoogleAnalyticsTracker read and clear this same flag,
            // and apply() updates the in-memory value at once, so when several trackers see one
            // ready URL, only those running before the first clear find it set.
            Utils.getSharedPreferences(context).edit().putBoolean(AnalyticsTrackerResorts.PREFS_NEED_SEND_EVENT_REGISTRATION, false).apply();

        } else if (url.endsWith("login/welcome-back/")) {
            VLog.i(getClass(), "User logged in: " + url);

        } else if (url.contains("/cashier/deposit/success/")) {
            // The deposit URL is matched with contains, not endsWith, so a query after the path
            // still matches. Its values come from the URL query, as in AnalyticsTrackerResorts.
            ParserURL parserURL = new ParserURL(url);
            // For example, amount_local=25.5&amount_currency=USD&payment_ref=abc gives af_revenue
            // 25.5, af_currency USD and af_order_id abc; a missing or non-numeric amount becomes
            // 0.0.
            Map<String, Object> params = new HashMap<>();
            params.put("af_revenue", parserURL.getRevenueVar());
            params.put("af_currency", parserURL.getCurrencyCodeVar());
            params.put("af_order_id", parserURL.getDepositRefIdVar());
            sendAppsflyer(url, parserURL.getDepTypeVar(), params, parserURL.getLG_CU_AID());
        }
    }


    /**
     * Only a dep_type of 1st, in any letter case, logs a purchase; Sub, any other value and null
     * send nothing.
     */
    private void sendAppsflyer(String url, String typeDepositLable, Map<String, Object> params, String customerUserID) {
        if ("1st".equalsIgnoreCase(typeDepositLable)) {
            purchaseAppsFlyer(url, params, customerUserID);

        } else if ("Sub".equalsIgnoreCase(typeDepositLable)) {

        }
    }


    private void signupAppsFlyer(String url, String af_customer_user_id) {
        Map<String, Object> map = new HashMap<>();
        map.put("af_customer_user_id", af_customer_user_id);
        map.put("af_registration_method", "IN_APP");

        // Here the customer user id is set before the event is logged; purchaseAppsFlyer uses the
        // reverse order.
        AppsFlyerLib.getInstance().setCustomerUserId(af_customer_user_id);
        AppsFlyerLib.getInstance().logEvent(context, "af_complete_registration", map);

        printMapInLog("AppsFlyer", "af_complete_registration", url, map);
    }


    private void purchaseAppsFlyer(String url, Map<String, Object> map, String customerUserID) {
        AppsFlyerLib.getInstance().logEvent(context, "af_purchase", map);
        AppsFlyerLib.getInstance().setCustomerUserId(customerUserID);
        printMapInLog("AppsFlyer", "af_purchase", url, map);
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
