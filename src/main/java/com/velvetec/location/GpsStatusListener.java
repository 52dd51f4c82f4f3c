/*
 * Tracks GPS engine events and keeps an estimate, in milliseconds, of how long a caller should
 * wait for a GPS fix, plus a flag saying whether that estimate can be relied on. Engine start and
 * stop reset the estimate to 30000 and clear the flag, and a first fix sets the flag. Satellite
 * updates before any fix query the system status and may replace the estimate with the reported
 * time to first fix plus 10000. All reads and updates go through the instance monitor, so the
 * getters can be called from another thread.
 */
package com.velvetec.location;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

import com.velvetec.util.WeakContext;

import java.util.Iterator;

/**
 * Tracks the GPS engine and estimates how long to wait for a first fix. VelveTecLocationManager
 * stops waiting for GPS once that time passes without a reliable estimate.
 */
public class GpsStatusListener implements GpsStatus.Listener {

    private static final int INTERVAL = 10000; //in millis
    private static final int WAITING_FOR_GPS_FF = 30000; //in millis
    private boolean fixAvailable = false;
    private boolean engineStarted = false;
    private boolean timeoutCalculated = false; //defines, if we can rely on gps signals
    private long locationAvailableIn = WAITING_FOR_GPS_FF;
    private GpsStatus currentStatus = null;

    /**
     * Counts by draining the iterator, so the caller must pass a fresh iterator each time.
     */
    private int getSatellitesCount(Iterator<GpsSatellite> satellites) {
        int rc = 0;
        while (satellites.hasNext()) {
            satellites.next();
            rc++;
        }
        return rc;
    }

    public synchronized boolean isEngineStarted() {
        return engineStarted;
    }

    /**
     * True after a first fix or after a satellite update produced an estimate; false again after
     * the engine starts or stops.
     */
    public synchronized boolean isGpsLocationAvailable() {
        return timeoutCalculated;
    }

    public synchronized long getLocationAvailableIn() {
        return locationAvailableIn;
    }

    @Override
    public synchronized void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                engineStarted = true;
                timeoutCalculated = false;
                locationAvailableIn = WAITING_FOR_GPS_FF;
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                engineStarted = false;
                timeoutCalculated = false;
                locationAvailableIn = WAITING_FOR_GPS_FF;
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                locationAvailableIn = WAITING_FOR_GPS_FF;
                fixAvailable = true;
                timeoutCalculated = true;
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (!fixAvailable) {
                    timeoutCalculated = false;
                    // Before a fix, the wait drops to 10000 and stays unreliable unless the check
                    // below yields an estimate.
                    locationAvailableIn = INTERVAL;
                    LocationManager systemLocationManager = (LocationManager) WeakContext
                            .getSystemService(Context.LOCATION_SERVICE);
                    // Passing the previous status lets the system refill that object; it is null
                    // on the first call, so a new one is allocated.
                    currentStatus = systemLocationManager.getGpsStatus(currentStatus);
                    int timeToFirstFix = currentStatus.getTimeToFirstFix();
                    int satellitesCount = getSatellitesCount(currentStatus.getSatellites().iterator());

                    // With 2 satellites and a time to first fix of 12000, the estimate becomes
                    // 22000 and is marked reliable; with 4 satellites, or a time of 0 or 60000 or
                    // more, it stays at 10000 and unreliable.
                    if (!(GpsStatus.GPS_EVENT_SATELLITE_STATUS == event && 3 < satellitesCount)) {
                        if (timeToFirstFix > 0 && timeToFirstFix < 60000) {
                            locationAvailableIn = timeToFirstFix + INTERVAL;
                            timeoutCalculated = true;
                        }
                    }
                }
                break;
        }

    }
}
