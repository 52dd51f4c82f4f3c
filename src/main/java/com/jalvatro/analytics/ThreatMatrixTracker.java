/*
 * Starts a device profile through the TMXProfiling library whenever sendEvent sees a URL ending in
 * the sign-up, login or cashier path. Other URLs and all lifecycle callbacks do nothing. doProfile
 * builds the options, starts profiling with a CompletionNotifier and logs the session id from the
 * returned handle. The notifier logs the result's status and session id when profiling completes.
 */
package com.jalvatro.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.threatmetrix.TrustDefender.TMXEndNotifier;
import com.threatmetrix.TrustDefender.TMXProfiling;
import com.threatmetrix.TrustDefender.TMXProfilingHandle;
import com.threatmetrix.TrustDefender.TMXProfilingOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Tracker for ThreatMatrix
 */
public class ThreatMatrixTracker extends BaseTracker implements IAnalyticsTracker {

    private static ThreatMatrixTracker instance;
    private Context context;


    private ThreatMatrixTracker() {
    }

    public static synchronized ThreatMatrixTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ThreatMatrixTracker();
            instance.context = context;
        }
        return instance;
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

    @Override
    public void sendLoginEvent(String url) {

    }

    @Override
    public void sendEvent(String url) {
        // Only the form pages themselves match, with a trailing slash; /signup/ready/ does not end
        // in /signup/, so it starts no profile.
        if (url.endsWith("/signup/") || url.endsWith("/login/") || url.endsWith("/cashier/")) {
            doProfile();
        }
    }

    /**
     * Passed to the profiling library and called back with the result when a profile finishes; it
     * only logs.
     */
    private class CompletionNotifier implements TMXEndNotifier {
        @Override
        public void complete(TMXProfilingHandle.Result result) {
            Log.e("TM Tracker", "Profile completed with: " + result.getStatus().toString() + " - " + result.getStatus().getDesc() + " session id is " + result.getSessionID());
            Log.e("TM Tracker ", "Result " + result.toString());
        }
    }


    /**
     * Each call starts a new profile, so visiting the same page again starts another profile.
     */
    void doProfile() {
        Log.e("TM Tracker", "Using: 6.0-138");

        List<String> attributeList = new ArrayList<String>();
        attributeList.add("attribute 1");
        attributeList.add("attribute 2");

        // Every profile uses the same two custom attributes, and a session id of its own, so each
        // profile can be told apart.
        TMXProfilingOptions options = new TMXProfilingOptions()
                .setCustomAttributes(attributeList);
        options.setSessionID(UUID.randomUUID().toString());

        CompletionNotifier notifier = new CompletionNotifier();
        TMXProfilingHandle handle = TMXProfiling.getInstance().profile(options, notifier);

        // The session id is taken from the handle right after starting, before the notifier has
        // reported completion.
        String session = handle.getSessionID();
        Log.e("TM Tracker", "Session id = " + session);
    }

}
