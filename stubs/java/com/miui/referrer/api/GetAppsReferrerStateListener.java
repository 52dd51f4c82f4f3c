/* Stand-in (stubs/): see GetAppsReferrerClient. */
package com.miui.referrer.api;

/**
 * Receives a referrer client's setup result code and the news that its service disconnected.
 */
public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
