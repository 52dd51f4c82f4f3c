/*
 * Wraps one geolocation SDK client per instance and tracks whether a request is in flight. Callers
 * set the listener and then call triggerGeolocation. The running flag is set before the request
 * and cleared in three ways: when the request throws, when location services are off, or when the
 * listener's callbacks call setRunning.
 */
package com.jalvatro;

import android.content.Context;

import com.velvetec.client.VelveTecClient;
import com.velvetec.client.VelveTecClientDeviceConfigListener;
import com.velvetec.client.VelveTecClientException;
import com.velvetec.client.VelveTecClientListener;

/** The app's side of the geolocation SDK: one VelveTecClient and whether a request is running. */
public class VelveTecTask {
    private static final String SESSION_KEY_FIELD = "session_key";

    private final VelveTecClient client;
    /**
     * Volatile because SDK callbacks and callers may be on different threads and read the flag
     * without a lock.
     */
    private volatile boolean running;

    private VelveTecTask(Context context) {
        client = new VelveTecClient(context);
    }

    public static VelveTecTask newInstance(Context context) {
        return new VelveTecTask(context);
    }

    public VelveTecTask setListener(VelveTecClientListener listener) {
        client.setEventListener(listener);
        return this;
    }

    /** A request that stops at switched-off location services is no longer running. */
    public void setDeviceConfigEventListener(VelveTecClientDeviceConfigListener listener) {
        // The wrapper clears the flag before forwarding and passes the caller's answer back to the
        // SDK unchanged.
        client.setDeviceConfigEventListener(types -> {
            setRunning(false);
            return listener.onLocationServicesDisabled(types);
        });
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /** Starts a geolocation; the listener's callbacks clear the running flag. */
    public void triggerGeolocation(String license, String userId, String phoneNumber, String reason, String sessionKey)
            throws VelveTecClientException {
        client.setLicense(license);
        client.setUserId(userId);
        client.setUserPhoneNumber(phoneNumber);
        client.setGeolocationReason(reason);
        // A null session key is sent as an empty string.
        client.getCustomFields().addNewAttribute(SESSION_KEY_FIELD, sessionKey == null ? "" : sessionKey);
        // Set before requestGeolocation, so isRunning already reads true during the call; the
        // catch undoes it when the request throws, and rethrows.
        setRunning(true);
        try {
            client.requestGeolocation();
        } catch (VelveTecClientException e) {
            setRunning(false);
            throw e;
        }
    }
}
