/*
 * The tax-event part of a session reply: a lock flag, a message, button text, a URL and a delay,
 * with absent numbers and flags given defaults.
 */
package com.jalvatro.net.models.realitycheck;

/** Asked for with an empty object; answered with the session's tax-event lock. */
public class TaxEventStatus {
    private Boolean locked;
    private String message;
    private String button;
    private String url;
    private Long delay;

    public boolean getLocked() {
        // A missing lock flag counts as unlocked.
        return locked != null && locked;
    }

    public String getMessage() {
        return message;
    }

    public String getButton() {
        return button;
    }

    public String getUrl() {
        return url;
    }

    /** In seconds. */
    public long getDelay() {
        // A missing delay reads as 0 seconds.
        return delay == null ? 0 : delay;
    }
}
