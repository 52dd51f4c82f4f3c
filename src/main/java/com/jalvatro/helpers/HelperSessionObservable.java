/*
 * Observable holder of three session values. Each setter marks the object changed, and
 * java.util.Observable notifies observers only on a notifyObservers call after such a mark, then
 * clears it. Values set one by one before a single notify therefore reach observers together.
 */
package com.jalvatro.helpers;

import java.util.Observable;

/** The session's start time, response code and server clock, for the session-duration popup. */
public class HelperSessionObservable extends Observable {
    private long mStartSessionTime;
    private int mResponseCode;
    private long mClientTime;

    public void setmStartSessionTime(long startSessionTime) {
        mStartSessionTime = startSessionTime;
        setChanged();
    }

    public void setmResponseCode(int responseCode) {
        mResponseCode = responseCode;
        setChanged();
    }

    public void setmClientTime(long clientTime) {
        mClientTime = clientTime;
        setChanged();
    }

    public long getmStartSessionTime() {
        return mStartSessionTime;
    }

    public long getmClientTime() {
        return mClientTime;
    }
}
