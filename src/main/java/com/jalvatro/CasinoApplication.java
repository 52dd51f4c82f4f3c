package com.jalvatro;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.jalvatro.analytics.IAnalyticsTracker;
import com.jalvatro.helpers.AnalyticsHelper;
import com.jalvatro.utils.user.log.LogHelper;
import com.jalvatro.utils.user.log.VLog;
import com.velvetec.util.GCLogger;

public class CasinoApplication extends Application {

    private IAnalyticsTracker analyticsTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // push messaging runs on the default Firebase app
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this);
    }

    /** Drops the geolocation SDK's buffered log lines. */
    public static void clearAllLoggers() {
        GCLogger.clear();
    }

    public synchronized IAnalyticsTracker getAnalyticsTracker() {
        if (analyticsTracker == null) analyticsTracker = AnalyticsHelper.createAnalyticsHelper(this);
        return analyticsTracker;
    }

    /** VLog writes to the per-process log file from now on. */
    public void configureLogging() {
        VLog.setLogFile(LogHelper.getLogFile(this));
    }
}
