/*
 * An outer wrapper that holds a single SessionRequest, which is null until set.
 */
package com.jalvatro.net.models.realitycheck;

public class SessionRequestData {
    private SessionRequest sessionRequest;

    public void setSessionRequest(SessionRequest sessionRequest) {
        this.sessionRequest = sessionRequest;
    }
}
