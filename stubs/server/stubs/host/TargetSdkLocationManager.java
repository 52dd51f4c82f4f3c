/*
 * Host stand-in (stubs/): Robolectric refuses the GpsStatus API on every platform above 30, while
 * the platform refuses it only to apps that target above 30. This app targets 30, so the listener
 * is accepted here as the platform accepts it (it gets no GNSS status events).
 */
package stubs.host;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class TargetSdkLocationManager extends ShadowLocationManager {

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    }
}
