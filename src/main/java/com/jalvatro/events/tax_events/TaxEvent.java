/*
 * Immutable carrier for one tax message: its text, button label, target URL, origin and the
 * session key it belongs to. Every field is set once in the constructor.
 */
package com.jalvatro.events.tax_events;

public class TaxEvent {
    private final String message;
    private final String buttonText;
    private final String url;
    private final String from;
    private final String mSessionKey;

    public TaxEvent(String message, String buttonText, String url, String from, String sessionKey) {
        this.message = message;
        this.buttonText = buttonText;
        this.url = url;
        this.from = from;
        this.mSessionKey = sessionKey;
    }

    public String getMessage() {
        return message;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getUrl() {
        return url;
    }

    public String getFrom() {
        return from;
    }

    public String getmSessionKey() {
        return mSessionKey;
    }

    @Override
    public String toString() {
        // The session key is left out of this text, so logging an event does not write it out.
        return "TaxEvent{message=" + message + ", buttonText=" + buttonText + ", url=" + url + ", from=" + from + "}";
    }
}
