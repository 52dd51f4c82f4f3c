/*
 * Event carrying one URL, set at construction and never changed.
 */
package com.jalvatro.net.models;

public class GeoCheckSuccessEvent {
    private final String url;

    public GeoCheckSuccessEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
