/*
 * Stand-in (stubs/): the removed Play services LocationClient, with the members this project
 * calls, handing on to the served FusedLocationProviderClient. See the README.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
    private FusedLocationProviderClient client;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    /** Connected once Play services are there; the callbacks say which. */
    public void connect() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status == ConnectionResult.SUCCESS) {
            client = LocationServices.getFusedLocationProviderClient(context);
            callbacks.onConnected(null);
        } else {
            failedListener.onConnectionFailed(new ConnectionResult(status));
        }
    }

    public boolean isConnected() {
        return client != null;
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        // Throws NullPointerException before a successful connect; updates always arrive on the
        // main looper.
        client.requestLocationUpdates(request, listener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        client.removeLocationUpdates(listener);
    }
}
