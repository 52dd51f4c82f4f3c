/*
 * Collects one round of location readings from GPS, from the fused or network provider, and
 * optionally from a cell-tower lookup, then posts the per-provider map to a Handler as message
 * 101. requestLocation subscribes each usable provider and records it in expectedProviders. A
 * shared listener stores each reading in currentLocation, marks its provider in responseProviders,
 * and sends as soon as every expected provider has answered. A 30 s watchdog sends whatever has
 * been gathered, or schedules a full rescan when GPS plus a network-type provider were expected,
 * nothing arrived, and retries remain. GpsStatusListener's estimate lets the listener stop waiting
 * for GPS once that wait has passed.
 */
package com.velvetec.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velvetec.core.LocationData;
import com.velvetec.util.GCLogger;
import com.velvetec.util.Utilites;
import com.velvetec.util.WeakContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("deprecation")
public class VelveTecLocationManager implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * mCounter starts here and a rescan happens only while it is above 1, so counters 5, 4, 3 and
	 * 2 each allow one rescan: at most five rounds in all.
	 */
	private static final int RETRY_TIMES = 5;
	/**
	 * Delay for each watchdog stage: the first wait, and the wait before a rescan.
	 */
	private static final long DEFAULT_LOCATION_TIMEOUT = 30000;
	private static final String TAG = "VelveTecLocationManager";
	/**
	 * Minimum interval for the system providers and the fused request; the minimum distance passed
	 * to the system is 0.
	 */
	private static final long MIN_UPDATE_TIME = 100;

	private final GpsStatusListener gpsStatusListener = new GpsStatusListener();
	/**
	 * Providers that this round waits for; the listener removes GPS when its wait has run out.
	 */
	private final Set<String> expectedProviders = new HashSet<String>();
	/**
	 * Providers that have delivered at least one reading this round.
	 */
	private final Set<String> responseProviders = new HashSet<String>();
	private final WifiGsmLocationService externalLocationService = new WifiGsmLocationService();
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Keyed by provider name. The message carries this same map object, and the next
	 * requestLocation clears it.
	 */
	private final Map<String, LocationData> currentLocation = new HashMap<String, LocationData>();

	private VelveTecLocationListener listener = new VelveTecLocationListener();
	/**
	 * Held weakly; if the Handler has been collected, the response is dropped.
	 */
	private WeakReference<Handler> handler = null;
	private Handler watchdogHandler = null;
	private Runnable watchDog = null;
	private boolean useExternalProvider = false;
	private String externalProviderUrl = "";
	private boolean isListenerSubscribed = false;
	private long startTime = 0;
	private int retransmissionCount = 0;
	/**
	 * -1 means no retry cycle is running. requestLocation starts a cycle at RETRY_TIMES, and it is
	 * set back to -1 when a response is sent.
	 */
	private int mCounter = -1;
	/**
	 * Kept so that a rescan repeats the request with the same arguments.
	 */
	private int mExternalLocationTimeout = 0;
	
	private LocationClient googlePlayServiceLocationClient;

	private LocationRequest locationRequest;

    /**
     * Set only when this class switched wifi on; cancelRequestLocation switches it off again and
     * clears the flag.
     */
    boolean isManualTurnOnWifi = false;

	/**
	 * The GPS status listener is registered right away. The fused client exists only when Play
	 * services report SUCCESS, and it connects asynchronously, so until it is connected
	 * setupWifiLocationProvider falls back to the network provider.
	 */
	public VelveTecLocationManager(Handler handler) {
		this.handler = new WeakReference<Handler>(handler);
		LocationManager manager = (LocationManager) WeakContext
				.getSystemService(Context.LOCATION_SERVICE);
		manager.addGpsStatusListener(gpsStatusListener);
		
		if (googlePlayServicesAvailable()) {
			Context ctx = WeakContext.getContext();
			if (ctx == null) {
				GCLogger.warn("Couldn't get an application context.");
			}
			
			locationRequest = LocationRequest.create();
			locationRequest.setInterval(MIN_UPDATE_TIME);
			locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
			locationRequest.setFastestInterval(MIN_UPDATE_TIME);
			googlePlayServiceLocationClient = new LocationClient(ctx, this, this);
			googlePlayServiceLocationClient.connect();
		}
	}
	
	public synchronized void requestLocation(boolean useExternalProvider,
											 int external_location_timeout) {

		// A fresh call starts a retry cycle, while a rescan arrives with the counter already
		// decremented and keeps it.
		if(mCounter == -1){
			mCounter = RETRY_TIMES;
		}

		currentLocation.clear();
		this.useExternalProvider = useExternalProvider;
		this.mExternalLocationTimeout = external_location_timeout;

		setupLocationProviders(external_location_timeout);

		String logProviders = "Available providers: ";
		for (String provider : expectedProviders) {
			logProviders += provider;

		}
		GCLogger.info(logProviders);

		// With no usable provider the response is sent at once with an empty map, and no watchdog
		// is set.
		if (expectedProviders.isEmpty()) {
			sendLocationResponse();
			GCLogger.warn("There are no active location providers.");
		} else {
			setupWatchdogTimer();
		}
	}

	/**
	 * Undoes every subscription made by the setup methods. It also runs at the start of each
	 * response, so later callbacks cannot change the map that was handed off.
	 */
	public void cancelRequestLocation() {

        if(isManualTurnOnWifi) {
            isManualTurnOnWifi = false;
            WifiManager wifiManager = (WifiManager) WeakContext.getSystemService(Context.WIFI_SERVICE);

            if(wifiManager != null){
                wifiManager.setWifiEnabled(false);
            }
        }
		expectedProviders.clear();
		// watchdogHandler is always set when watchDog is, because setupWatchdogTimer creates both.
		if (watchDog != null) {
			watchdogHandler.removeCallbacks(watchDog);
			watchDog = null;
		}

		if (isGooglePlayServicesConnected()) {
		    googlePlayServiceLocationClient.removeLocationUpdates(listener);
		}
		if (isListenerSubscribed) {
			LocationManager manager = (LocationManager) WeakContext
					.getSystemService(Context.LOCATION_SERVICE);
			manager.removeUpdates(listener);
			isListenerSubscribed = false;
		}
		externalLocationService.removeUpdates();
	}

	public void setExternalProviderUrl(String externalProviderUrl, int retransmissionCountValue) {
		this.externalProviderUrl = externalProviderUrl;
		this.retransmissionCount = retransmissionCountValue;
	}

	/**
	 * Drops the fused reading when Utilites.isEqual matches it to the GPS reading, so the receiver
	 * gets a single copy.
	 */
	private void CheckWifiLocation(){
		if (currentLocation.containsKey(LocationManager.GPS_PROVIDER) &&
				currentLocation.containsKey("fused")) {
			LocationData wifiLocation = currentLocation.get("fused");
			LocationData gpsLocation = currentLocation.get(LocationManager.GPS_PROVIDER);
			if (Utilites.isEqual(wifiLocation.getLocation(), gpsLocation.getLocation())) {
				currentLocation.remove("fused");
			}
		}
	}
	private void sendLocationResponse() {
		// Unsubscribes before handing off, so no later callback alters currentLocation. The round
		// is over, so the next request starts a new retry cycle.
		cancelRequestLocation();
		mCounter = -1;

		CheckWifiLocation();

		Message message = Message.obtain();
		message.what = 101;
		message.obj = currentLocation;
		Handler _handler = handler.get();
		if (_handler != null) {        
			_handler.sendMessage(message);
		}
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so requestLocation must run on a thread
	 * that has one, and the watchdog runs on that thread.
	 */
	private void setupWatchdogTimer() {
		watchDog = new Runnable() {
			@Override
			public void run() { 
				// Example: GPS and fused expected, map still empty, mCounter 5 gives a rescan 30 s
				// later; any stored reading, or mCounter 1, sends now.
				if (expectedProviders.contains(LocationManager.GPS_PROVIDER)
						&& (expectedProviders
						  .contains(LocationManager.NETWORK_PROVIDER) || expectedProviders
						  	.contains("fused"))
							&& currentLocation.isEmpty()
							&& mCounter > 1) {
				// Providers stay subscribed during this extra 30 s. cancelRequestLocation runs
				// just before the new round starts. The rescan takes the watchdog's place, so a
				// response sent or a cancel meanwhile removes it.
				watchDog = new Runnable() {
					public void run() {
						// With mCounter 5 before the decrement, this logs "#1".
						GCLogger.info("Rescanning #" + (RETRY_TIMES - mCounter + 1));
						mCounter--;
						cancelRequestLocation();
						requestLocation(useExternalProvider, mExternalLocationTimeout);
					}
				};
				watchdogHandler.postDelayed(watchDog, DEFAULT_LOCATION_TIMEOUT);
				}
				else {
				mCounter = -1;
				sendLocationResponse();
				}
			}
		};

		watchdogHandler = new Handler();
		watchdogHandler.postDelayed(watchDog, DEFAULT_LOCATION_TIMEOUT);

	}

	/**
	 * Order matters: lists and the listener's sent flag are reset before any subscription, and
	 * startTime is the base for the GPS timeout check in the listener.
	 */
	private void setupLocationProviders(int external_location_timeout) {
		isListenerSubscribed = false;
		responseProviders.clear();
		expectedProviders.clear();
		listener.initialize();
		setupGpsLocationListener();
		setupExternalProvider(external_location_timeout);
		setupWifiLocationProvider();

		startTime = System.currentTimeMillis();
	}
	
	private boolean googlePlayServicesAvailable() {
		Context ctx = WeakContext.getContext();
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
		return ConnectionResult.SUCCESS == resultCode;
	}
	
	private boolean isGooglePlayServicesConnected() {
		return  googlePlayServiceLocationClient != null && googlePlayServiceLocationClient.isConnected();
	}

	/**
	 * Uses fused when the Play services client is connected. Otherwise it uses the network
	 * provider if it is enabled, first switching wifi on when the permission allows it and wifi is
	 * off.
	 */
	private boolean setupWifiLocationProvider() {
		boolean result = false;
		if (isGooglePlayServicesConnected()) {
			googlePlayServiceLocationClient.requestLocationUpdates(locationRequest, listener);
			expectedProviders.add("fused");
			result = true;
		} else {
			LocationManager systemLocationManager = (LocationManager) WeakContext
					.getSystemService(Context.LOCATION_SERVICE);
			if (systemLocationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                WifiManager wifiManager =(WifiManager) WeakContext.getSystemService(Context.WIFI_SERVICE);
				if (WeakContext.getContext().checkCallingOrSelfPermission(
						android.Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
						&& wifiManager != null) {
					if (!wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(true);
                        isManualTurnOnWifi = true;
					}
				}

				systemLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, MIN_UPDATE_TIME, 0,
						listener);
				isListenerSubscribed = true;
				expectedProviders.add(LocationManager.NETWORK_PROVIDER);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Adds the external provider only when the caller asked for it and cell data could be read.
	 */
	private boolean setupExternalProvider(int external_location_timeout) {
		boolean result = false;
		if (useExternalProvider) {
			if (startExternalLocationService(external_location_timeout)) {
				expectedProviders
						.add("ExternalLocationProvider");
				result = true;
			}
		}
		return result;
	}

	private boolean setupGpsLocationListener() {
		LocationManager systemLocationManager = (LocationManager) WeakContext
				.getSystemService(Context.LOCATION_SERVICE);

		boolean result = false;
		if (systemLocationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			systemLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, MIN_UPDATE_TIME, 0, listener);
			isListenerSubscribed = true;
			expectedProviders.add(LocationManager.GPS_PROVIDER);
			result = true;
		}
		return result;
	}

	/**
	 * containsAll on an empty set is true, so once GPS is the only expected provider and gets
	 * removed, the next reading triggers the send.
	 */
	private boolean isLocationDataReady() {
		return responseProviders.containsAll(expectedProviders);
	}

	/**
	 * Needs a GSM radio and non-null cell data; it hands the listener to the external service
	 * together with the timeout.
	 */
	private boolean startExternalLocationService(int external_location_timeout) {
		boolean result = false;
		if (!VelveTecPhoneManager.isPhoneRadioAvailable()) {
			GCLogger.warn("The device doesn't support GSM Radio Type.");
		} else {
			CellData cellData = VelveTecPhoneManager.getCellTowerData();
			if (cellData == null) {
				GCLogger
						.warn("Couldn't not get a list of Cell Towers (result=null).");
			} else {
				externalLocationService.setServiceUrl(externalProviderUrl,
						retransmissionCount);
				externalLocationService.requestLocation(null, cellData,
						listener, external_location_timeout);
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onDisconnected() {
	}
	
	/**
	 * One listener serves both the platform and Play services callbacks; the lock serialises
	 * readings from those sources.
	 */
	private class VelveTecLocationListener implements LocationListener, com.google.android.gms.location.LocationListener {

		/**
		 * Blocks further readings once a response has gone out, until setupLocationProviders calls
		 * initialize again.
		 */
		private boolean isLocationSent = false;

		public void initialize() {
			isLocationSent = false;
		}

		@Override
		public void onLocationChanged(Location location) {
			lock.lock();
			
			try {
				if (!isLocationSent) {
					if (location != null) {
						String providerName = location.getProvider();
						// An external reading is stored only when the service reports error code
						// 0, but its provider is still counted as answered below.
						if (!providerName.contains("ExternalLocationProvider") ||
								(providerName.contains("ExternalLocationProvider") &&
										externalLocationService.getErrorCode() == 0)) {
							currentLocation.put(location.getProvider(),
									new LocationData(location.getProvider(),
											location));
						}
						// Example: with a 10000 ms estimate, a reading 12000 ms after startTime
						// counts as timed out; at 8000 it does not.
						boolean isGpsTimedOut = (System.currentTimeMillis() - startTime < gpsStatusListener
								.getLocationAvailableIn()) ? false : true;
						// the expected GPS fix time has passed without a fix: stop waiting for gps
						if (isGpsTimedOut
								&& !gpsStatusListener.isGpsLocationAvailable()
								&& expectedProviders.contains(LocationManager.GPS_PROVIDER)) {
							expectedProviders.remove(LocationManager.GPS_PROVIDER);
						}

						if (!responseProviders.contains(location.getProvider())) {
							responseProviders.add(location.getProvider());
						}

						if (isLocationDataReady()) {
							isLocationSent = true;
							sendLocationResponse();
						}
					}
				}
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
}
