/*
 * Implemented by the screen that holds the sportsbook. NativeJavascriptInterface calls the first
 * two methods on the main thread, after setting GeoCheckScheduler's sportsbook flag.
 */
package com.jalvatro;

/** The sportsbook page's geolocation check, asked for through the JS bridge. */
public interface Sportsbooklistener {
    void runSportsGeoCheck();

    void stopGeoCheck();

    /** @param jsEventJson the GEO_CHECK_RESPONSE message for the page */
    void recieveGeoCheckResponse(String jsEventJson);
}
