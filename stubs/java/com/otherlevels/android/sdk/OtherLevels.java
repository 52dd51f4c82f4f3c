/*
 * Stand-in (stubs/): the OtherLevels push marketing SDK is not served. This keeps, on the device
 * only, what the app hands it: the push token, the tracking id and the opened pushes. See the
 * README.
 */
package com.otherlevels.android.sdk;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the last push token and tracking id, plus every opened push hash, behind one lock per
 * instance. getOpenedPushes hands out a copy, so callers never see later additions.
 */
public class OtherLevels {

    /** Told whether the device was registered. */
    public interface RegistrationCallback {
        void onResult(boolean registered);
    }

    private static OtherLevels instance;

    private String token;
    private String trackingId;
    private final List<String> openedPushes = new ArrayList<>();

    public static synchronized OtherLevels getInstance() {
        if (instance == null) instance = new OtherLevels();
        return instance;
    }

    public synchronized void registerDeviceWithToken(String token, RegistrationCallback callback) {
        this.token = token;
        callback.onResult(token != null && !token.isEmpty());
    }

    public synchronized void setTrackingID(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Records the push hash ("p") of an opened notification, if the intent carries one. */
    public synchronized void trackNotificationOpen(Intent intent) {
        String pushHash = intent.getStringExtra("p");
        if (pushHash != null) openedPushes.add(pushHash);
    }

    public synchronized String getToken() {
        return token;
    }

    public synchronized String getTrackingID() {
        return trackingId;
    }

    public synchronized List<String> getOpenedPushes() {
        return new ArrayList<>(openedPushes);
    }
}
