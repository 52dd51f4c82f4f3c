/*
 * All request state lives in instance fields that the handler callbacks share, and those callbacks
 * all run on the main thread. requestGeolocation sets running and starts the configuration;
 * onConfiguration then starts the true IP and location lookups side by side. Each reply sets its
 * ready flag and calls sendWhenReady, which sends only once both flags are set. Engine failures
 * retry through that same sendWhenReady with a growing retry count until the configured attempt
 * limit, and finish clears running so the next request can start.
 */
package com.velvetec.client;

import android.content.Context;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.velvetec.core.LocationData;
import com.velvetec.location.VelveTecLocationManager;
import com.velvetec.net.ConnectionManager;
import com.velvetec.util.AdditionalParamsContainer;
import com.velvetec.util.ApiCrypter;
import com.velvetec.util.DataCompressor;
import com.velvetec.util.GCLogger;
import com.velvetec.util.GeoPacketPacker;
import com.velvetec.util.TrueIp;
import com.velvetec.util.Utilites;
import com.velvetec.util.WeakContext;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The SDK's entry point. One request runs: license, location services check, configuration (113),
 * true IP (110) unless the engine detects it, locations (101), then the engine request (100). The
 * listener gets the engine's reply packed for the operator's server, or the Error of the first
 * step that failed. Every callback arrives on the main thread.
 */
public class VelveTecClient implements IVelveTecClient {

	/**
	 * In milliseconds: 30 * 1000 gives the configuration service 30 seconds.
	 */
	private static final int CONFIG_TIMEOUT = 30 * 1000;
	/**
	 * In milliseconds, the wait before each engine retry; the first send is immediate.
	 */
	private static final int RETRY_DELAY = 2000;

	/**
	 * Created once and kept across requests, so the listener set on it outlives any single
	 * request.
	 */
	private final VelveTecClientListenerWrapper listenerWrapper = new VelveTecClientListenerWrapper();
	private VelveTecClientDeviceConfigListener deviceConfigListener;

	/**
	 * Read only when a request starts, so changing it mid-request has no effect on that request.
	 */
	private String license;
	/**
	 * These three are never null, because each setter turns null into an empty string.
	 */
	private String userId = "";
	private String geolocationReason = "";
	private String userPhoneNumber = "";

	private LicenseService licenseService;
	private ConfigurationService.GeoClientConfig config;
	private GeoClientEngine engine;
	/**
	 * A copy of the latest location map, handed to the engine on every send.
	 */
	private HashMap<String, LocationData> locations;
	/**
	 * Both flags must be true before the engine request goes out, and both are reset at the start
	 * of each request.
	 */
	private boolean trueIpReady;
	private boolean locationReady;
	/**
	 * The count of engine retries so far; 0 marks the first attempt, which is sent without delay.
	 */
	private int retry;
	/**
	 * Blocks overlapping requests; it is cleared on a bad license, when the app handles disabled
	 * services, and in finish.
	 */
	private boolean running;

	/**
	 * Bound to the main looper, so every service result is handled on the main thread, one at a
	 * time.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 113:
					onConfiguration((ConfigurationService.GeoClientConfig) msg.obj);
					break;
				case 110:
					// The reply's arg1 and obj go to the engine as they came, except that a null
					// obj becomes an empty string.
					engine.setTrueIpData(msg.arg1, msg.obj == null ? "" : (String) msg.obj);
					trueIpReady = true;
					sendWhenReady();
					break;
				case 101:
					// the manager reuses its map in the next round
					locations = new HashMap<String, LocationData>((Map<String, LocationData>) msg.obj);
					locationReady = true;
					sendWhenReady();
					break;
				case 100:
					onEngineResponse(msg);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Passes on the application context rather than the given one, so a caller's Activity is not
	 * what gets stored.
	 */
	public VelveTecClient(Context context) {
		WeakContext.initializeWeakContext(context.getApplicationContext());
	}

	public void setEventListener(VelveTecClientListener listener) {
		listenerWrapper.setEventListener(listener);
	}

	public void setDeviceConfigEventListener(VelveTecClientDeviceConfigListener listener) {
		deviceConfigListener = listener;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public void setUserId(String userId) {
		this.userId = userId == null ? "" : userId;
	}

	public String getUserId() {
		return userId;
	}

	public void setGeolocationReason(String reason) {
		geolocationReason = reason == null ? "" : reason;
	}

	public String getGeolocationReason() {
		return geolocationReason;
	}

	public void setUserPhoneNumber(String phoneNumber) {
		userPhoneNumber = phoneNumber == null ? "" : phoneNumber;
	}

	public String getUserPhoneNumber() {
		return userPhoneNumber;
	}

	/**
	 * Returns the shared container rather than one per client, so fields set here apply to any
	 * client.
	 */
	public AdditionalParamsContainer getCustomFields() {
		return AdditionalParamsContainer.getInstance();
	}

	@Override
	public void requestGeolocation() throws VelveTecClientException {
		// Thrown synchronously, unlike later failures, which reach the listener.
		if (running)
			throw new VelveTecClientException("A geolocation request is already running");
		// A listener is needed up front because every later outcome is reported through it.
		if (listenerWrapper.getEventListener() == null)
			throw new VelveTecClientException("No listener is set");
		running = true;
		try {
			licenseService = new LicenseService(license);
		} catch (VelveTecClientException e) {
			running = false;
			// Captured now, so the failure goes to the listener set at this moment even if it is
			// replaced before the post runs.
			final VelveTecClientListener listener = listenerWrapper.getEventListener();
			final String message = e.getMessage();
			// Posted rather than called, so even this early failure reaches the listener on the
			// main thread after requestGeolocation has returned.
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onGeolocationFailed(Error.INVALID_LICENSE_FORMAT, message);
				}
			});
			return;
		}

		Set<LocationServiceType> disabled = getDisabledLocationServices();
		// The request ends only when some service is off, a device-config listener is set and that
		// listener returns true; otherwise it goes on despite the disabled services.
		if (!disabled.isEmpty() && deviceConfigListener != null && deviceConfigListener.onLocationServicesDisabled(disabled)) {
			running = false;
			return;
		}

		try {
			// A failure here is logged and ignored, and the request continues.
			listenerWrapper.storeMetadata(userId, licenseService.getAKey(), licenseService.getHost(), licenseService.getLogEndpoint());
		} catch (Exception e) {
			GCLogger.excp("Couldn't store the transaction metadata. Details: {0}", e.getMessage());
		}
		GCLogger.info("Geolocation requested. Reason: " + geolocationReason);
		// These are reset per request because the fields persist on a reused client.
		retry = 0;
		trueIpReady = false;
		locationReady = false;
		// A fresh engine is built per request; handler cases 110 and 100 use it, so they rely on a
		// request having reached this point.
		engine = new GeoClientEngine(this);
		ConfigurationService configurationService = new ConfigurationService();
		configurationService.setupService(licenseService.getHost(), licenseService.getAKey(),
				licenseService.getToken(), licenseService.getHttpsCa());
		// This call ends here, and the rest runs when message 113 reaches the handler.
		configurationService.requestConfigInfo(handler, CONFIG_TIMEOUT);
	}

	private Set<LocationServiceType> getDisabledLocationServices() {
		Set<LocationServiceType> disabled = EnumSet.noneOf(LocationServiceType.class);
		LocationManager manager = (LocationManager) WeakContext.getSystemService(Context.LOCATION_SERVICE);
		// For example, GPS off and network on gives {GPS_LOCATION}.
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			disabled.add(LocationServiceType.GPS_LOCATION);
		if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			disabled.add(LocationServiceType.WIFI_AND_MOBILE_NETWORK_LOCATION);
		return disabled;
	}

	private void onConfiguration(ConfigurationService.GeoClientConfig configuration) {
		// A configuration error ends the request with that error before any other lookup starts.
		if (configuration.getErrorCode() != Error.NONE) {
			finish(configuration.getErrorCode(), configuration.getErrorMessage(), null);
			return;
		}
		config = configuration;
		// The engine needs both the configuration and the license before it can build a request.
		engine.setConfiguration(config, licenseService);
		try {
			// Only the host part of the engine URL is stored, and a failure here is logged without
			// stopping the request.
			listenerWrapper.updateUrls(Uri.parse(config.getEngineUrl()).getHost());
		} catch (Exception e) {
			GCLogger.excp("Couldn't store the engine host. Details: {0}", e.getMessage());
		}

		// No separate lookup runs when the engine detects the IP itself or no service URL is
		// configured; then only the location reply gates the send.
		trueIpReady = config.getDetectIpByEngine() || TextUtils.isEmpty(config.getTrueIpServiceUrl());
		if (!trueIpReady) {
			TrueIp trueIp = new TrueIp();
			trueIp.setGeoServerUrl(config.getTrueIpServiceUrl());
			trueIp.setRetryAttemptsNumber(config.getRetransmissionAttemptsCount());
			// Its reply comes back to the handler as message 110.
			trueIp.requestTrueIpInfo(handler, config.getTrueIpTimeout());
		}

		String externalUrl = config.getGsmWifiLocationUrl();
		VelveTecLocationManager locationManager = new VelveTecLocationManager(handler);
		locationManager.setExternalProviderUrl(externalUrl, config.getRetransmissionAttemptsCount());
		// The flag is true only when an external URL is set and the engine is not set to call the
		// GSM location itself; the result comes back as message 101.
		locationManager.requestLocation(!TextUtils.isEmpty(externalUrl) && !config.getIsCallGsmLocationByEngine(),
				config.getExternalLocationTimeout());
	}

	private void sendWhenReady() {
		// Called by both lookups and by retries, this returns until both are ready; once finish
		// has cleared running, a late reply sends nothing.
		if (!trueIpReady || !locationReady || !running)
			return;
		// The same location copy is sent again on every retry.
		engine.setLocationData(locations);
		// retry goes into the request, so each attempt carries its own number.
		String request = engine.getEngineRequest("", retry, config.getIsGzipped());
		try {
			// With gzip on, the text is compressed and then Base64-encoded without line breaks
			// before it is packed.
			if (config.getIsGzipped())
				request = Utilites.encodeToBase64(DataCompressor.compress(request), Base64.NO_WRAP);
			String packed = new GeoPacketPacker().pack(request);
			ConnectionManager connectionManager = new ConnectionManager(handler, new ApiCrypter());
			connectionManager.setUrl(config.getEngineUrl());
			connectionManager.setConnectionTimeout(config.getEngineTimeout());
			connectionManager.setSertificate(config.getCertificate());
			// The first attempt goes out at once, and retries wait RETRY_DELAY.
			if (retry == 0)
				connectionManager.executeRequest(packed, config.isHttps());
			else
				connectionManager.executeRequestDelayed(packed, config.isHttps(), RETRY_DELAY);
		} catch (Exception e) {
			finish(Error.UNEXPECTED, "Couldn't pack the engine request: " + e.getMessage(), null);
		}
	}

	private void onEngineResponse(Message msg) {
		// Any transport result other than GS_PASS counts as no answer.
		if (msg.arg1 != ConnectionManager.GS_PASS) {
			// For example, with 2 attempts configured, sends go out with retry 0, 1 and 2, and the
			// third failure finishes the request.
			if (retry < config.getRetransmissionAttemptsCount()) {
				retry++;
				GCLogger.warn("No answer from the engine. Retry #{0}", retry);
				sendWhenReady();
			} else {
				// This tells a lost internet connection apart from an unreachable server.
				finish(ConnectionManager.isConnectedToInternet() ? Error.SERVER_COMMUNICATION : Error.NETWORK_CONNECTION,
						"The geolocation engine did not answer", null);
			}
			return;
		}
		@SuppressWarnings("unchecked")
		HashMap<String, String> reply = (HashMap<String, String>) msg.obj;
		// The engine's numeric code is mapped to an Error through the engine's own table.
		Error error = GeoClientEngine.translateErrorCode(Integer.parseInt(reply.get("error_code")));
		if (error != Error.NONE) {
			String message = reply.get("error_message");
			// The engine's text is used when given, and the enum's default text fills in
			// otherwise.
			finish(error, message == null ? error.getMessage() : message, null);
			return;
		}
		try {
			// On success, the whole reply map is turned into XML, packed and handed to the
			// listener.
			finish(Error.NONE, null, new GeoPacketPacker().pack(toXml(reply)));
		} catch (Exception e) {
			finish(Error.UNEXPECTED, "Couldn't pack the engine reply: " + e.getMessage(), null);
		}
	}

	/** The engine's reply as the operator's server reads it: one element per value. */
	private static String toXml(Map<String, String> reply) {
		// For example, {b=2, a=x&y} gives <data><a>x&amp;y</a><b>2</b></data>.
		StringBuilder xml = new StringBuilder("<data>");
		// The TreeMap sorts the keys, so element order stays the same whatever order the HashMap
		// holds them in.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(reply).entrySet()) {
			xml.append('<').append(entry.getKey()).append('>')
					.append(TextUtils.htmlEncode(entry.getValue()))
					.append("</").append(entry.getKey()).append('>');
		}
		return xml.append("</data>").toString();
	}

	private void finish(Error error, String message, String packet) {
		// Cleared first, so a listener may start a new request from inside its callback.
		running = false;
		if (error == Error.NONE) {
			listenerWrapper.onGeolocationAvailable(packet);
		} else {
			GCLogger.erro("Geolocation failed: {0} {1}", error.getCode(), message);
			listenerWrapper.onGeolocationFailed(error, message);
		}
	}
}
