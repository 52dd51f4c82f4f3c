/*
 * Immutable carrier for the tax service's IP-change instruction: an action code, a message,
 * whether confirmation is needed, and a URL. All four are set once in the constructor.
 */
package com.jalvatro.events.tax_events;

/** The tax service's IP-change action: 1 terminates the session, 3 asks for a re-geo check. */
public class TaxIPSwitching {
    private final int action;
    private final String message;
    private final boolean isNeedConfirm;
    private final String url;

    public TaxIPSwitching(int action, String message, boolean isNeedConfirm, String url) {
        this.action = action;
        this.message = message;
        this.isNeedConfirm = isNeedConfirm;
        this.url = url;
    }

    public int getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
}
