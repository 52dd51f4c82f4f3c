/*
 * An event that carries one URL, set at construction and read back unchanged.
 */
package com.jalvatro.net.models;

public class LoadUrlEvent {
    private final String url;

    public LoadUrlEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
