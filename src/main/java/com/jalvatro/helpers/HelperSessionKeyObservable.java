/*
 * Observable holder of the current session key. Each set marks it changed, and
 * java.util.Observable reaches observers only when notifyObservers follows such a mark.
 */
package com.jalvatro.helpers;

import java.util.Observable;

public class HelperSessionKeyObservable extends Observable {
    private String sessionKey;

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
        setChanged();
    }

    public String getSessionKey() {
        return sessionKey;
    }
}
