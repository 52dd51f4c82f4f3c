/*
 * Holds the IP-status part of a session reply, and its getters turn absent fields into defaults so
 * callers need no null checks.
 */
package com.jalvatro.net.models.realitycheck;

/** Asked for with an empty object; answered with the session's IP change and its action. */
public class IpStatus {
    private Integer action;
    private Boolean changed;
    private String message;

    public int getAction() {
        // A missing action reads as -1.
        return action == null ? -1 : action;
    }

    public boolean isChanged() {
        // A missing flag counts as unchanged.
        return changed != null && changed;
    }

    public String getMessage() {
        return message;
    }
}
