/*
 * Base for the analytics trackers; it gives them one log line per event with the SDK tag, event
 * name, URL and parameter map.
 */
package com.jalvatro.analytics;

import com.jalvatro.utils.user.log.VLog;

import java.util.Map;

public abstract class BaseTracker {

    protected void printMapInLog(String sdkTag, String eventName, String url, Map<String, Object> params) {
        VLog.i(getClass(), sdkTag + " event '" + eventName + "' for " + url + ": " + params);
    }
}
