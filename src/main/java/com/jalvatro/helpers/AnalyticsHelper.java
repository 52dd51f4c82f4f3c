/*
 * Forwards every analytics call to a fixed pair of trackers, so callers only deal with one
 * IAnalyticsTracker. Each event and lifecycle method loops over getTrackers(), which builds the
 * tracker list from the stored context the first time any method is called. Trackers receive each
 * call in list order: the OtherLevels tracker first, then the resorts tracker. No other state is
 * shared between calls.
 */
package com.jalvatro.helpers;

import android.app.Activity;
import android.content.Context;

import com.jalvatro.analytics.AnalyticsTrackerResorts;
import com.jalvatro.analytics.IAnalyticsTracker;
import com.jalvatro.analytics.OtherLevelsTracker;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsHelper implements IAnalyticsTracker {

    private Context mContext;
    private List<IAnalyticsTracker> mTrackers;

    /**
     * The constructor is private, so this factory is the only way to get a helper. Each call
     * returns a new wrapper typed as the interface.
     */
    public static IAnalyticsTracker createAnalyticsHelper(Context context) {
        return new AnalyticsHelper(context);
    }

    private AnalyticsHelper(Context context) {
        this.mContext = context;
    }

    @Override
    public void sendEvent(String trackingId) {
        // A tracker that throws here stops the loop, so the trackers after it do not get the
        // event.
        for (IAnalyticsTracker tracker : getTrackers()) {
            tracker.sendEvent(trackingId);
        }
    }

    @Override
    public void sendLoginEvent(String customState) {
        for (IAnalyticsTracker tracker : getTrackers()) {
            tracker.sendLoginEvent(customState);
        }
    }

    @Override
    public void onCreate(Activity activity) {
        for (IAnalyticsTracker tracker : getTrackers()) {
            tracker.onCreate(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        for (IAnalyticsTracker tracker : getTrackers()) {
            tracker.onResume(activity);
        }
    }

    @Override
    public void onStop(Activity activity) {
        for (IAnalyticsTracker tracker : getTrackers()) {
            tracker.onStop(activity);
        }
    }

    @Override
    public void onPause(Activity activity) {
        for (IAnalyticsTracker tracker : getTrackers()) {
            tracker.onPause(activity);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        for (IAnalyticsTracker tracker : getTrackers()) {
            tracker.onDestroy(activity);
        }
    }

    /**
     * Builds the list on first use, and again only if it is found null or empty. Otherwise the
     * same list is returned, so each tracker's getInstance is called once per helper. The list
     * order fixes the order in which every forwarded call reaches the trackers.
     */
    private List<IAnalyticsTracker> getTrackers() {
        if (mTrackers == null || mTrackers.isEmpty()) {
            mTrackers = new ArrayList<>();
            mTrackers.add(OtherLevelsTracker.getInstance(mContext));
            mTrackers.add(AnalyticsTrackerResorts.getInstance(mContext));
        }
        return mTrackers;
    }
}
