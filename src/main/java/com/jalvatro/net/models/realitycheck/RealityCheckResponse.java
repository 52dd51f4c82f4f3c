/*
 * Holds two text fields of a reply and returns them as received; a field stays null if it was
 * never filled.
 */
package com.jalvatro.net.models.realitycheck;

/** The reality-check acknowledgement: how long the session has run and what it lost. */
public class RealityCheckResponse {
    private String session_duration;
    private String losses;

    public String getSession_duration() {
        return session_duration;
    }

    public String getLosses() {
        return losses;
    }
}
