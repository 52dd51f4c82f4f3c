/*
 * Sends Branch events for sign-up, login and deposit pages. sendEvent rebuilds the shared
 * tuneParameters bundle on every call. It then either logs a registration through signupTune, or
 * fills the bundle from ParserURL and passes it through sendTune to purchaseTune. The registration
 * flag declared here is also read and cleared by the other trackers. purchaseTune reads the user
 * id from the field but every other value from its argument; from sendEvent these are the same
 * object. Lifecycle callbacks and sendLoginEvent do nothing.
 */
package com.jalvatro.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalvatro.Utils;
import com.jalvatro.utils.user.log.VLog;

import io.branch.referral.Branch;
import io.branch.referral.util.BRANCH_STANDARD_EVENT;
import io.branch.referral.util.BranchEvent;
import io.branch.referral.util.CurrencyType;

import java.util.HashMap;
import java.util.Map;

/**
 * Branch analytics tracker
 */
public class AnalyticsTrackerResorts extends BaseTracker implements IAnalyticsTracker {

    /** Set when a sign-up or login form loads; its ready page then sends the registration event once. */
    public static final String PREFS_NEED_SEND_EVENT_REGISTRATION = "com.mohegansuncasino.pro.PREFS_NEED_SEND_EVENT_REGISTRATION";
    private static AnalyticsTrackerResorts instance;

    /**
     * Holds the TUNE_ keys that purchaseTune reads back, and is replaced at the start of every
     * sendEvent, so values never carry over from one URL to the next.
     */
    private Bundle tuneParameters;
    private Context context;


    private AnalyticsTrackerResorts() {
    }


    /**
     * Lazily creates the one shared instance; only the first caller's context is kept.
     */
    public static synchronized AnalyticsTrackerResorts getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTrackerResorts();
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
        // The bundle is replaced before the empty-URL check, so even an empty URL discards the
        // previous values.
        tuneParameters = new Bundle();
        tuneParameters.putString("TUNE_EVENT_PARAM_USERID_CUSTOM", "");

        // A null or empty URL is logged and ignored; the endsWith calls below would throw on null.
        if (TextUtils.isEmpty(url)) {
            VLog.e(getClass(), "Error! Url is empty. Url is: >" + url + "<");
            return;
        }

        if (url.endsWith("/signup/ready/") || url.endsWith("/login/ready/")) {
            // The flag defaults to false, so a ready page sends a registration only after the flag
            // has been set and not yet cleared.
            if (!Utils.getSharedPreferences(context).getBoolean(PREFS_NEED_SEND_EVENT_REGISTRATION, false)) {
                return;
            }
            ParserURL parserURL = new ParserURL(url);
            // Both values come from cookies, and either is null when its cookie is missing or no
            // cookies were parsed.
            signupTune(url, parserURL.getLG_SUP(), parserURL.getLG_CU_AID());
            Utils.getSharedPreferences(context).edit().putBoolean(PREFS_NEED_SEND_EVENT_REGISTRATION, false).apply();

        } else if (url.contains("/cashier/deposit/success/")) {
            ParserURL parserURL = new ParserURL(url);
            // For example, amount_local=10&amount_currency=EUR&dep_type=Sub gives revenue 10.0,
            // currency EUR and ATTR_3 Sub, while ATTR_1 and ATTR_2 come from the LG_SUP and
            // LG_CU_INF cookies rather than the query.
            tuneParameters.putString("TUNE_EVENT_PARAM_USERID_CUSTOM", parserURL.getLG_CU_AID());
            tuneParameters.putDouble("TUNE_EVENT_PARAM_REVENUE", parserURL.getRevenueVar());
            tuneParameters.putString("TUNE_EVENT_PARAM_CURRENCY_CODE", parserURL.getCurrencyCodeVar());
            tuneParameters.putString("TUNE_EVENT_PARAM_ADV_REF_ID", parserURL.getDepositRefIdVar());
            tuneParameters.putString("TUNE_EVENT_PARAM_ATTR_1", parserURL.getLG_SUP());
            tuneParameters.putString("TUNE_EVENT_PARAM_ATTR_2", parserURL.getVipSummaryVar());
            tuneParameters.putString("TUNE_EVENT_PARAM_ATTR_3", parserURL.getDepTypeVar());
            tuneParameters.putString("TUNE_EVENT_PARAM_ATTR_4", parserURL.getPaymentSortVar());

            // The deposit type is passed on its own so sendTune can choose without reading the
            // bundle.
            sendTune(url, parserURL.getDepTypeVar(), tuneParameters);
        }
    }


    /**
     * First and subsequent deposits, matched in any letter case, are both logged as purchases; any
     * other or missing dep_type sends nothing.
     */
    private void sendTune(String url, String depType, Bundle bundle) {
        if ("1st".equalsIgnoreCase(depType) || "Sub".equalsIgnoreCase(depType)) {
            purchaseTune(url, bundle);
        }
    }


    /**
     * The user id serves as the Branch identity, the transaction id and a custom property. The log
     * map repeats the custom properties that are sent.
     */
    private void signupTune(String url, String attribute1, String userId) {

        Branch.getInstance().setIdentity(userId);

        new BranchEvent(BRANCH_STANDARD_EVENT.COMPLETE_REGISTRATION).setTransactionID(userId)
                .setDescription("User created an account")
                .addCustomDataProperty("userId", userId)
                .addCustomDataProperty("withAttribute1(LG_SUP)", attribute1)
                .logEvent(context);

        Map<String, Object> map = new HashMap<>();
        map.put("userId", userId);
        map.put("withAttribute1(LG_SUP)", attribute1);
        printMapInLog("Tune", "registration", url, map);

    }



    /**
     * Bundle getString gives null for unset keys and getDouble gives 0.0, so missing query or
     * cookie values reach Branch as null or zero.
     */
    private void purchaseTune(String url, Bundle bundle) {

        // The identity is read from the field, not from the bundle argument; sendEvent passes the
        // field itself, so both hold the same id.
        Branch.getInstance().setIdentity(tuneParameters.getString("TUNE_EVENT_PARAM_USERID_CUSTOM"));

        // ATTR_1, the LG_SUP value, is sent twice, under withAttribute1(LG_SUP) and under LG_INF.
        new BranchEvent(BRANCH_STANDARD_EVENT.PURCHASE).setCurrency(CurrencyType.getValue(bundle.getString("TUNE_EVENT_PARAM_CURRENCY_CODE")))
                .setRevenue(bundle.getDouble("TUNE_EVENT_PARAM_REVENUE"))
                .addCustomDataProperty("withAdvertiserRefId", bundle.getString("TUNE_EVENT_PARAM_ADV_REF_ID"))
                .addCustomDataProperty("withAttribute1(LG_SUP)", bundle.getString("TUNE_EVENT_PARAM_ATTR_1"))
                .addCustomDataProperty("withAttribute2(vipSummaryVar)", bundle.getString("TUNE_EVENT_PARAM_ATTR_2"))
                .addCustomDataProperty("withAttribute3(depTypeVar)", bundle.getString("TUNE_EVENT_PARAM_ATTR_3"))
                .addCustomDataProperty("withAttribute4(paymentSortVar)", bundle.getString("TUNE_EVENT_PARAM_ATTR_4"))
                .addCustomDataProperty("LG_INF", bundle.getString("TUNE_EVENT_PARAM_ATTR_1"))
                .logEvent(context);

        // The log map mirrors the sent properties and adds the user id and revenue under their own
        // keys.
        Map<String, Object> map = new HashMap<>();
        map.put("UserId", tuneParameters.getString("TUNE_EVENT_PARAM_USERID_CUSTOM"));
        map.put("withRevenue", bundle.getDouble("TUNE_EVENT_PARAM_REVENUE"));
        map.put("withCurrencyCode", bundle.getString("TUNE_EVENT_PARAM_CURRENCY_CODE"));
        map.put("withAdvertiserRefId", bundle.getString("TUNE_EVENT_PARAM_ADV_REF_ID"));
        map.put("withAttribute1(LG_SUP)", bundle.getString("TUNE_EVENT_PARAM_ATTR_1"));
        map.put("withAttribute2(vipSummaryVar)", bundle.getString("TUNE_EVENT_PARAM_ATTR_2"));
        map.put("withAttribute3(depTypeVar)", bundle.getString("TUNE_EVENT_PARAM_ATTR_3"));
        map.put("withAttribute4(paymentSortVar)", bundle.getString("TUNE_EVENT_PARAM_ATTR_4"));
        map.put("LG_INF", bundle.getString("TUNE_EVENT_PARAM_ATTR_1"));
        printMapInLog("Tune", "purchase", url, map);
    }


    @Override
    public void onCreate(Activity activity) {
    }


    @Override
    public void onDestroy(Activity activity) {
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

}
