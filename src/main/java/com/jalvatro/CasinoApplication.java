/*
 * Sets up the app-wide SDKs once per process and hands out one lazily built analytics tracker.
 * onCreate starts Firebase, Branch and AppsFlyer in that order. When the casino.server property is
 * set, Branch tracking is switched off. The tracker is built on first request, so callers reach it
 * through the Application context, and logging is pointed at its file only when configureLogging
 * is called.
 */
package com.jalvatro;

import android.app.Application;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.FirebaseApp;
import com.jalvatro.analytics.IAnalyticsTracker;
import com.jalvatro.helpers.AnalyticsHelper;
import com.jalvatro.utils.user.log.LogHelper;
import com.jalvatro.utils.user.log.VLog;
import com.velvetec.util.GCLogger;

import io.branch.referral.Branch;

public class CasinoApplication extends Application {

    private IAnalyticsTracker analyticsTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // push messaging runs on the default Firebase app
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this);
        // the analytics tracker's registration and purchase events go through Branch.getInstance();
        // with casino.server set the app runs against this machine, where Branch's API is not
        Branch.getAutoInstance(this);
        // TextUtils.isEmpty treats an unset property (null) and an empty one alike, so only a
        // non-empty value switches Branch tracking off.
        if (!TextUtils.isEmpty(System.getProperty(CasinoComponentLoader.CASINO_SERVER_PROPERTY)))
            Branch.getInstance().disableTracking(true);
        // MainActivity registers the conversion listener (deep link and btag) on the started SDK
        AppsFlyerLib.getInstance().init(getString(R.string.af_dev_key), null, this);
        AppsFlyerLib.getInstance().start(this);
    }

    /** Drops the geolocation SDK's buffered log lines. */
    public static void clearAllLoggers() {
        GCLogger.clear();
    }

    /**
     * Synchronized so that concurrent first callers share one tracker rather than each building
     * their own; every later call returns the stored instance.
     */
    public synchronized IAnalyticsTracker getAnalyticsTracker() {
        if (analyticsTracker == null) analyticsTracker = AnalyticsHelper.createAnalyticsHelper(this);
        return analyticsTracker;
    }

    /** VLog writes to the per-process log file from now on. */
    public void configureLogging() {
        VLog.setLogFile(LogHelper.getLogFile(this));
    }
}
