/*
 * A request body made of the session key alone, set once at construction.
 */
package com.jalvatro.net.models.tax;

public class TaxRequestData {
    private final String sessionKey;

    public TaxRequestData(String sessionKey) {
        this.sessionKey = sessionKey;
    }
}
