/*
 * Sets the OtherLevels tracking id to the LG_CU_AID cookie value whenever a sign-up ready, login
 * ready or welcome-back page is seen. No preference flag is checked, so every such page sets it
 * again. onCreate checks Play Services through registerGCM, and onResume does so only when no
 * registration token is stored. Other callbacks do nothing.
 */
package com.jalvatro.analytics;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.jalvatro.Utils;
import com.jalvatro.utils.user.log.VLog;
import com.otherlevels.android.sdk.OtherLevels;
import com.zalnovex.QuickstartPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracker for OtherLevels
 */
public class OtherLevelsTracker extends BaseTracker implements IAnalyticsTracker {

    private static OtherLevelsTracker instance;
    private Context context;


    private OtherLevelsTracker() {
    }


    public static synchronized OtherLevelsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new OtherLevelsTracker();
            instance.context = context;
        }
        return instance;
    }


    @Override
    public void sendEvent(String url) {
        VLog.i(getClass(), "Check url to send event: " + url);

        // welcome-back is matched without a leading slash, so any URL ending in that text matches.
        if (url.endsWith("/signup/ready/") || url.endsWith("/login/ready/") || url.endsWith("login/welcome-back/")) {
            VLog.i(getClass(), "Send uer id to OL: " + url);
            ParserURL parserURL = new ParserURL(url);
            // The id is null when the LG_CU_AID cookie is missing, and it is passed on unchanged.
            sendUserIDtoOL(url, "LOGIN", parserURL.getLG_CU_AID());
        }
    }


    /**
     * Sets the user id as the OtherLevels tracking id
     */
    private void sendUserIDtoOL(String url, String eventName, String valueID) {
        OtherLevels.getInstance().setTrackingID(valueID);

        Map<String, Object> map = new HashMap<>();
        map.put("trackingID", valueID);
        printMapInLog("OhterLevels", eventName, url, map);
    }


    @Override
    public void onCreate(Activity activity) {
        registerGCM(activity);
    }


    @Override
    public void onResume(Activity activity) {
        // The token is read from the default shared preferences under the QuickstartPreferences
        // key; a null or empty value causes the check to run again on each resume.
        if (TextUtils.isEmpty(getGCMtoken(activity))) {
            registerGCM(activity);
        }
    }


    /**
     * Only checks Play Services availability and logs when it is not available.
     */
    private void registerGCM(Activity activity) {
        boolean isPlayServicesAvailable = Utils.checkPlayServices(activity);
        if (!isPlayServicesAvailable) VLog.i(getClass(), "Google play Services not allowed");

    }


    private String getGCMtoken(Context context) {
        //google cloud messaging(mobile for)
        return PreferenceManager.getDefaultSharedPreferences(context).getString(QuickstartPreferences.REGISTRATION_TOKEN, null);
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


    @Override
    public void sendLoginEvent(String url) {

    }
}
