/*
 * A request body that carries only the session key, set once at construction.
 */
package com.jalvatro.net.models.tax;

public class TaxEventSendRequestData {
    private final String sessionKey;

    public TaxEventSendRequestData(String sessionKey) {
        this.sessionKey = sessionKey;
    }
}
