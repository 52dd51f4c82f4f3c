/*
 * Builds a JSON geolocation request from Wi-Fi access point and cell tower scans, posts it in the
 * background to a configured URL, and hands the parsed position to a LocationListener.
 * requestLocation resets the error state, fills requestObject and starts a WifiGsmLocation task.
 * doInBackground posts the request and reads the reply into a string. onPostExecute then either
 * reposts with a fresh session_id or parses the reply and calls the listener. The request, the
 * counters and the listener are fields of this service, shared by the caller and every task it
 * starts, so a new requestLocation call replaces the values a running task will read.
 */
package com.velvetec.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;

import com.velvetec.net.NetInfoManager;
import com.velvetec.util.DataPosterHttp;
import com.velvetec.util.GCLogger;
import com.velvetec.util.GUIDGenerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiGsmLocationService {
	
	/**
	 * Empty until setServiceUrl is called; each attempt posts to whatever value this holds when
	 * the attempt runs.
	 */
	private String serviceUrl = "";
	/**
	 * Built once by requestLocation and reused by every repost; only its session_id entry is
	 * replaced between attempts.
	 */
	private JSONObject requestObject = null;
	private LocationSource locationSource = LocationSource.UNKNOWN;
	private LocationListener listener = null;
	private String errorMessage = "";
	private int errorCode = 0;
	/**
	 * Caps reposts. With 3, a request whose every post fails is posted four times in all:
	 * attemptsNumber goes 1, 2, 3, then 3 > 3 is false and the listener is called.
	 */
	private int retransmissionCount = 0;
	private int attemptsNumber = 0;
	/**
	 * Milliseconds, taken from the service's retry_time in seconds.
	 */
	private int retryTime = 0;
	/**
	 * Replaced by each requestLocation call and passed to every DataPosterHttp the tasks create.
	 */
	private int timeout = 60 * 1000;
	
	public enum LocationSource {
		UNKNOWN, WIFI_LOCATION, GSM_LOCATION, WIFI_GSM_LOCATION
	}

	/**
	 * A count of 0 turns off all reposts, since the checks need retransmissionCount >
	 * attemptsNumber.
	 */
	public void setServiceUrl(String serviceUrl, int retransmissionCount) {
		this.serviceUrl = serviceUrl;
		this.retransmissionCount = retransmissionCount;
	}

	public LocationSource getLocationSource() {
		return locationSource;
	}

	/**
	 * With the listener cleared, onPostExecute only logs a warning: the result is dropped and no
	 * further repost is started, because both sit in the non-null branch.
	 */
	public void removeUpdates() {
		listener = null;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns false if the listener is null or building the JSON throws, otherwise true once the
	 * task is started; the position itself arrives later through the listener.
	 */
	public boolean requestLocation(List<WifiData> wifiData, CellData cellData, LocationListener listener, int timeout) {
		this.timeout = timeout;
		// Preset to a failure so that any path which never parses a reply leaves -1 and this
		// message.
		errorCode = -1;
		errorMessage = "WifiGsmLocation service - unexpected error.";
		attemptsNumber = 0;
		requestObject = null;

		if (listener == null) {
			return false;
		}

		this.listener = listener;
		locationSource = LocationSource.UNKNOWN;
		boolean isWifiSource = false, isGsmSource = false;
		requestObject = new JSONObject();
		try {
			// The device MAC and the session_id with retry 0 are only added when cellData is
			// given, so a Wi-Fi-only request carries neither.
			if (cellData != null) {
				requestObject.put("mac_address", NetInfoManager.getDeviceMACAddress());
				JSONObject obj_session_id = new JSONObject();
				obj_session_id.put("retry", attemptsNumber);
				obj_session_id.put("id", GUIDGenerator.getGUID());
				requestObject.put("session_id", obj_session_id);
				requestObject.put("homeMobileCountryCode", cellData.getMobileCountryCode());
				requestObject.put("homeMobileNetworkCode", cellData.getMobileNetworkCode());
				requestObject.put("radioType", cellData.getRadioType());
				requestObject.put("carrier", cellData.getCarrier());
				// Counts as a GSM source only with at least one tower; each tower writes only the
				// fields it reports, so an entry may be an empty object.
				if (cellData.getCellTowers().size() > 0) {
					isGsmSource = true;
					JSONArray cellTowers = new JSONArray();
					for (CellTower data : cellData.getCellTowers()) {
						JSONObject obj = new JSONObject();
						if (data.hasCellId()) {
							obj.put("cellId", data.getCellId());
						}
						if (data.hasLocationAreaCode()) {
							obj.put("locationAreaCode", data.getLocationAreaCode());
						}
						if (data.hasMobileCountryCode()) {
							obj.put("mobileCountryCode", data.getMobileCountryCode());
						}
						if (data.hasMobileNetworkCode()) {
							obj.put("mobileNetworkCode", data.getMobileNetworkCode());
						}
						if (data.hasAge()) {
							obj.put("age", data.getAge());
						}
						if (data.hasSignalStrength()) {
							obj.put("signalStrength", data.getSignalStrength());
						}
						if (data.hasTimingAdvance()) {
							obj.put("timingAdvance", data.getTimingAdvance());
						}
						cellTowers.put(obj);
					}
					requestObject.put("cellTowers", cellTowers);
				}
			}
			// The array is sent even when empty. Access points without a MAC are skipped, yet a
			// non-empty list still marks the request as a Wi-Fi source.
			if (wifiData != null) {
				JSONArray wifiPoints = new JSONArray();
				if (wifiData.size() > 0) {
					isWifiSource = true;
				}
				for (WifiData data : wifiData) {
					JSONObject obj = new JSONObject();
					if (data.hasMacAddress()) {
						obj.put("macAddress", data.getMacAddress());
						if (data.hasSignalStrength()) {
							obj.put("signalStrength", data.getSignalStrength());
						}
						if (data.hasAge()) {
							obj.put("age", data.getAge());
						}
						if (data.hasChannel()) {
							obj.put("channel", data.getChannel());
						}
						if (data.hasSignalToNoiseRatio()) {
							obj.put("signalToNoiseRatio", data.getSignalToNoiseRatio());
						}
						wifiPoints.put(obj);
					}
				}
				requestObject.put("wifiAccessPoints", wifiPoints);
			}
		}
		catch (JSONException e) {
			GCLogger.excp("An error occurred while creating a request to the Geolocation Service. Details: {0}.", e.getMessage());
			return false;
		}

		// One tower and one access point give WIFI_GSM_LOCATION; with neither the source stays
		// UNKNOWN, but the request is still posted.
		if (isWifiSource && isGsmSource) {
			locationSource = LocationSource.WIFI_GSM_LOCATION;
		}
		else if (isGsmSource) {
			locationSource = LocationSource.GSM_LOCATION;
		}
		else if (isWifiSource) {
			locationSource = LocationSource.WIFI_LOCATION;
		}

		new WifiGsmLocation().execute();

		return true;
	}

	private class WifiGsmLocation extends AsyncTask<Void, Void, String> {

		private Timer delayedRequestTimer = null;

		/**
		 * The Timer starts its own thread; DelayedTask calls execute from that thread once the
		 * delay has passed.
		 */
		public void executeDelayed(int delayInMilliseconds) {
			delayedRequestTimer = new Timer();
			delayedRequestTimer.schedule(new DelayedTask(this), delayInMilliseconds);
		}

		@Override
		protected String doInBackground(Void... params) {
			// A new poster for each attempt, so a changed timeout applies to later reposts.
			DataPosterHttp poster = new DataPosterHttp(serviceUrl, timeout);
			InputStream response;
			try {
				response = poster.post(requestObject.toString());
				// A null stream, or any exception while posting, returns null, which onPostExecute
				// treats as a failure that may be reposted.
				if (response == null) {
					return null;
				}
			}
			catch (ClientProtocolException e) {
				GCLogger.excp("An error occurred while posting a request to the Geolocation Service. Details: {0}.", e.getMessage());
				return null;
			}
			catch (IOException e) {
				GCLogger.excp("An error occurred while posting a request to the Geolocation Service. Details: {0}.", e.getMessage());
				return null;
			}
			catch (Exception e) {
				GCLogger.excp("An error occurred while posting a request to the Geolocation Service. Details: {0}.", e.getMessage());
				return null;
			}

			return getStringFromInputStream(response);
		}

		/**
		 * Joins lines with no separators. After a read error the text read so far, possibly empty,
		 * is returned; an empty string is not null, so it is parsed rather than reposted and fails
		 * as invalid JSON.
		 */
		private String getStringFromInputStream(InputStream is) {

			BufferedReader br = null;
			StringBuilder sb = new StringBuilder();

			String line;
			try {
				br = new BufferedReader(new InputStreamReader(is));
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
			}
			catch (IOException e) {
				GCLogger.excp("An error occurred while getting a response from the Geolocation Service. Details: {0}.", e.getMessage());
			}
			finally {
				if (br != null) {
					try {
						br.close();
					}
					catch (IOException e) {
						GCLogger.excp("An error occurred while getting a response from the Geolocation Service. Details: {0}.", e.getMessage());
					}
				}
				try {
					is.close();
				}
				catch (IOException e) {
					GCLogger.excp("An error occurred while getting a response from the Geolocation Service. Details: {0}.", e.getMessage());
				}
			}

			return sb.toString();
		}

		@Override
		protected void onPostExecute(String location) {
			super.onPostExecute(location);
			if (listener == null) {
				GCLogger.warn("The listener for receiving of a location from the Geolocation Service is null.");
			}
			else {
				// Only a null result is reposted here; a reply that arrives with an error goes to
				// the parsing branch.
				if (location == null && retransmissionCount > attemptsNumber) {
					attemptsNumber++;
					JSONObject obj_session_id = new JSONObject();
					try {
						obj_session_id.put("retry", attemptsNumber);
						obj_session_id.put("id", GUIDGenerator.getGUID());
						// If this update throws, the repost below still runs with the previous
						// session_id.
						requestObject.put("session_id", obj_session_id);
					}
					catch (JSONException e) {
						GCLogger.excp("An error occurred while updating a request to the Geolocation Service. Details: {0}.", e.getMessage());
					}
					new WifiGsmLocation().execute();
				}
				else {
					// The listener gets a Location on every path here, one with no coordinates set
					// when the reply failed, so callers must check getErrorCode.
					Location loc = new Location("ExternalLocationProvider");
					if (location != null) {
						try {
							JSONObject jsonResponse = new JSONObject(location);
							if (jsonResponse.has("error")) {
								JSONObject jsonError = (JSONObject) jsonResponse.get("error");
								errorCode = jsonError.getInt("code");
								errorMessage = jsonError.getString("message");

								/* Code 15: the service is still processing the request; repost after retry_time seconds. */
								if (15 == errorCode) {
									retryTime = Integer.parseInt(jsonError.getString("retry_time")) * 1000;
									GCLogger.warn("The GeoLocation Service is still processing a request. Details: retry_time=[{0}]", retryTime);
									attemptsNumber++;
									if (retryTime > 0 && retransmissionCount > attemptsNumber) {
										JSONObject obj_session_id = new JSONObject();
										obj_session_id.put("retry", attemptsNumber);
										obj_session_id.put("id", GUIDGenerator.getGUID());
										requestObject.put("session_id", obj_session_id);
										new WifiGsmLocation().executeDelayed(retryTime);
										GCLogger.info("Try to repost a request for geolocating. Current attempts_number=[{0}]", attemptsNumber);
										return;
									}
								}
							}
							else if (jsonResponse.has("location")) {
								JSONObject jsonLocation = (JSONObject) jsonResponse.get("location");
								// Accuracy is read from the top level, not from the location
								// object; if it is missing, nothing is set and errorCode stays -1.
								loc.setAccuracy((float) jsonResponse.getDouble("accuracy"));
								loc.setLatitude(jsonLocation.getDouble("lat"));
								loc.setLongitude(jsonLocation.getDouble("lng"));
								errorCode = 0;
								errorMessage = "";
							}
							else {
								// errorCode keeps the -1 preset from requestLocation.
								errorMessage = "Invalid json format";
							}
						}
						catch (JSONException e) {
							errorMessage = "Invalid json format. Details: " + e.getMessage();
							GCLogger.excp("An error occurred while parsing a response from the Geolocation Service. Details: {0}.", e.getMessage());
						}
					}
					listener.onLocationChanged(loc);
				}
			}

		}

		/**
		 * Runs a prepared WifiGsmLocation once its Timer fires, then cancels that Timer.
		 */
		class DelayedTask extends TimerTask {

			private WifiGsmLocation self = null;

			public DelayedTask(WifiGsmLocation self) {
				this.self = self;
			}

			@Override
			public void run() {
				// execute is called here on the Timer thread, not the thread that scheduled the
				// delay.
				self.execute();
				// one task per timer: end its thread
				self.delayedRequestTimer.cancel();
			}

		}
	}

}
