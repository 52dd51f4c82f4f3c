/*
 * Stand-in (stubs/): the callback interfaces of the removed Play services GooglePlayServicesClient,
 * with the members this project calls. See the README.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Declares none of the real interface's connection methods.
 */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
