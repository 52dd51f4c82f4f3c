/*
 * Fetches client configuration from a remote XML service and parses it into a settings object.
 * setupService stores the host, key, token and CA text, and requestConfigInfo then starts a
 * ConfigInfo AsyncTask. That task posts a config request in the background, hands the returned
 * stream to parseConfigResponse, and delivers the resulting GeoClientConfig to the caller's
 * Handler as a Message. The parsed URLs, flags and certificate are kept in each GeoClientConfig,
 * while the timeouts and WiFi accuracy limit are written to fields of the service and read back
 * through the config's getters. Failures at any stage come back as a GeoClientConfig carrying an
 * Error and a message, not as exceptions.
 */
package com.velvetec.client;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.velvetec.net.ConnectionManager;
import com.velvetec.net.NetInfoManager;
import com.velvetec.util.DataPosterHttp;
import com.velvetec.util.GCLogger;
import com.velvetec.util.XMLUtilites;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class ConfigurationService {

	/**
	 * Fallback WiFi accuracy limit, used until a response sets one and restored when a received
	 * value isn't an integer.
	 */
	private static final int DEFAULT_WIFI_ACC_LIMIT = 280;

	/**
	 * Held weakly so a pending request doesn't keep the caller's Handler alive; if the Handler has
	 * been collected, onPostExecute logs this and drops the result.
	 */
	private WeakReference<Handler> handler;
	/**
	 * The background task reads these connection parameters, so setupService must run before
	 * requestConfigInfo or the request goes out with empty values.
	 */
	private String host = "";
	private String akey = "";
	private String token = "";
	private String httpsCa = "";
	private int wifi_acc_limit = DEFAULT_WIFI_ACC_LIMIT;
	/**
	 * Request timeout passed to DataPosterHttp, set again on each requestConfigInfo call.
	 */
	private int config_timeout = 0;

	// Default timeouts; they are overridden in parseConfigResponse
	// by the values received from the configuration service
	private int engine_timeout = 60 * 1000;
	/**
	 * Stored in milliseconds; the service sends seconds, so each received value is multiplied by
	 * 1000.
	 */
	private int external_location_timeout = 60 * 1000;
	private int true_ip_timeout = 30 * 1000;
	
	public ConfigurationService()
	{
	}
	
	/**
	 * Only stores the values; nothing is checked or sent until requestConfigInfo.
	 */
	public void setupService(String host, String akey, String token, String httpsCa)
	{
		this.host = host;
		this.akey = akey;
		this.token = token;
		this.httpsCa = httpsCa;
	}
	
	/**
	 * Posts an asynchronous request to a configuration service for VelveTec AbsoluteLocation services. 
	 * The returned result is stored in Message object by using handlers.
	 * @param hnd (handler) is a message container for service results.
	 * @param timeout is a timeout for the configuration request
	 */
	public synchronized void requestConfigInfo(Handler hnd, int timeout)
	{
		// The timeout and handler are instance fields shared with the task, so a second call made
		// before an earlier task finishes replaces the handler that the earlier task will report
		// to.
		config_timeout = timeout;
		handler = new WeakReference<Handler>(hnd);
		// AsyncTask.execute must be called from the main thread; the result arrives later through
		// onPostExecute, not from this method.
		new ConfigInfo().execute();
	}
	
	/**
	 * Parses a response of the configuration service.
	 * The root element may carry "error_code" and "error_message" attributes; the settings
	 * are read from the "setting" elements of the first "settings" element by their "id".
	 * 
	 * where: 
	 * engine_url is an absolute location engine URL
	 * engine_timeout is a timeout in seconds for engine requests
	 * engine_ip_url is a URL of an external IP detection service
	 * engine_ip_timeout is a timeout in seconds for the IP detection request
	 * detect_ip_by_engine is a flag [1,0] passed to the engine URL
	 * wifi_acc_limit is an integer value describing WiFi location accuracy ranges
	 * G_method_url is a URL of an external location service
	 * G_method_timeout is a timeout in seconds for the external location service
	 *                                           
	 * @param is is an input stream containing data returned by a configuration service
	 * @return GeoClientConfig report containing configuration parameters in case of success or containing an error description in case of failed
	 */
	public GeoClientConfig parseConfigResponse(InputStream is) {
		Element root;
		GeoClientConfig res;
		String response = "";
		
		// Generic failure returned whenever parsing can't finish a complete settings block: a null
		// stream, no settings or setting elements, or any caught parse or number exception.
		res = new GeoClientConfig(Error.SERVER_COMMUNICATION, "Unexpected error. Couldn't parse response from configuration server");

		if(is != null) {
			response = is.toString();
			System.out.print(response);
		} else {
			return res;
		}

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Disallow DOCTYPE declarations to avoid external entity expansion
		try {
			// If the parser doesn't support this feature, the exception is only logged and parsing
			// continues with the factory's default settings.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			GCLogger.excp("Parse a config response. Details: {0}", e.getMessage());
		}
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			// A malformed document throws SAXException, which is caught below and leaves res as
			// the generic error.
			Document doc = builder.parse(is);	
			root = doc.getDocumentElement();
			
			if(root != null) {
				String engine_url;
				String engine_ip_url;
				String detect_ip_by_engine;
				String g_method_url;
				String wifi_acc = "";
				double version;
				
				String errorCode = root.getAttribute("error_code");
				String errorMessage = root.getAttribute("error_message");
				// An absent error_code attribute reads as "", which means no error. A numeric code
				// other than Error.NONE's becomes the result's error, and a non-numeric one throws
				// NumberFormatException, which is caught below.
				if(!"".equals(errorCode) && Error.NONE.getCode() != Integer.parseInt(errorCode)){
					return new GeoClientConfig(GeoClientEngine.translateErrorCode(Integer.parseInt(errorCode)), errorMessage);
				} else {
					NodeList settings = root.getElementsByTagName("settings");
					if (settings == null || settings.getLength() <= 0){ 
						return res; 
					}

					Element elSettings = (Element)settings.item(0);
					// A missing version attribute reads as "", which parseDouble rejects, so a
					// settings element without a version yields the generic error.
					version = Double.parseDouble(elSettings.getAttribute("version"));
									
					NodeList setting = elSettings.getElementsByTagName("setting");
					if (setting == null || setting.getLength() <= 0){
						return res; 
					}
					
					engine_url = "";	
					engine_ip_url = "";		// URL of external IP detection service 
					detect_ip_by_engine = "";
					g_method_url = "";		// URL of the external location service
					wifi_acc = "";
					int retransmissions_count = 0; 
					String isCallGsmGeolocationByEngine = "";
					// Stays null unless a log_mac_addresses setting has text.
					List<String> logMacAddresses = null;
					boolean isGzipped = false;

					Element el;
					String idEl;
					for(int i = 0; i < setting.getLength(); i++){
						el = (Element) setting.item(i);
						idEl = el.getAttribute("id");
						// Ids are matched with contains, and the first matching branch wins, so an
						// id holding more than one key is handled by the earliest branch in this
						// order. A text setting with no text reads as "".
						if(idEl.contains("engine_url")){
							engine_url = el.getTextContent();
						} else if(idEl.contains("engine_timeout")) {
							try {
								// An element with no child makes getFirstChild return null, and
								// the resulting exception, like a non-numeric value, restores the
								// default. For example, "45" gives 45000 ms.
								String v = el.getFirstChild().getNodeValue();
								engine_timeout = Integer.parseInt(v) * 1000;
							} catch(Exception e) {
								engine_timeout = 60 * 1000;
								GCLogger.excp("Couldn't convert the 'engine_timeout' value to Integer", e.getMessage());
							}
						} else if (idEl.contains("engine_ip_url")){ 
							engine_ip_url = el.getTextContent(); 
						} else if(idEl.contains("engine_ip_timeout")) { 
							try {
								String v = el.getFirstChild().getNodeValue();
								this.true_ip_timeout = Integer.parseInt(v) * 1000;
							} catch(Exception e) {
								true_ip_timeout = 30 * 1000;
								GCLogger.excp("Couldn't convert the 'true_ip_timeout' value to Integer", e.getMessage());
							}
						} else if (idEl.contains("detect_ip_by_engine")){
							detect_ip_by_engine = el.getTextContent();
						// a WiFi accuracy limit, parsed after the loop
						} else if (idEl.contains("wifi_acc_limit")){ 
							try {
								// Only the raw text is kept here; the integer conversion happens
								// after the loop.
								wifi_acc = el.getFirstChild().getNodeValue();
							} catch(Exception e) {
								wifi_acc = "";
								GCLogger.excp("Couldn't convert the 'wifi_acc_limit' value to Integer", e.getMessage());
							}
						} else if (idEl.contains("G_method_url")) {
							g_method_url = el.getTextContent();
						} else if (idEl.contains("G_method_timeout")) {
							try {
								String v = el.getFirstChild().getNodeValue();
								this.external_location_timeout = Integer.parseInt(v) * 1000;
							} catch(Exception e) {
								this.external_location_timeout = 60 * 1000;
								GCLogger.excp("Couldn't convert the 'G_method_timeout' value to Integer", e.getMessage());
							}
						} else if (idEl.contains("android_gsm_geolocation_by_engine")) {
							// flag [1,0]: whether GSM geolocation is called by the engine
							try {
								// With no text the value stays "", which later counts as false.
								isCallGsmGeolocationByEngine = el.getFirstChild().getNodeValue();
							} catch (Exception e) {
								GCLogger.excp("Couldn't convert the 'android_gsm_geolocation_by_engine' value to Integer", e.getMessage());
							}
						} else if (idEl.contains("retransmission_attempts_count")) {
							try {
								String v = el.getFirstChild().getNodeValue();
								// Unlike the timeouts, this count is used as sent, with no unit
								// conversion.
								retransmissions_count = Integer.parseInt(v);
							} catch (Exception e) {
								retransmissions_count = 0;
								GCLogger.excp("Couldn't convert the 'RetransmissionAttemptsCount' value to Integer", e.getMessage());
							}
						} else if (idEl.contains("log_mac_addresses")) {
							// parse mac address list
							try {
								Node node = el.getFirstChild();
								if (node != null)
									logMacAddresses = Arrays.asList(node.getNodeValue().split("\\s*,\\s*"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (idEl.contains("gzip_geopacket")) {
							// compression of geopackets: 0 disables, any other number enables
							try {
								// A missing or non-numeric value keeps compression off; "2", for
								// example, turns it on.
								int enabled = Integer.parseInt(el.getFirstChild().getNodeValue());
								if (enabled == 0)
									isGzipped = false;
								else
									isGzipped = true;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
					if (!"".equals(wifi_acc)) {
						try{
							// Written to the service field, so it persists for later responses
							// that omit the setting; "abc" falls back to 280.
							this.wifi_acc_limit = Integer.parseInt(wifi_acc);
						} catch(Exception eExc){
							this.wifi_acc_limit = DEFAULT_WIFI_ACC_LIMIT;
							GCLogger.excp("Couldn't parse an accuracy as Integer value. Details: {0}", eExc.getMessage());
						}
					}
					
					if(!"".equals(engine_url)){
						if(!engine_url.contains("?")){
							engine_url += "?encrypted=1&plain=0&detectip=" + detect_ip_by_engine;
						}
					}
					
					if(!"".equals(g_method_url)){
						if(!g_method_url.contains("?")){
							// The token from setupService is appended only when the URL has no
							// query string.
							g_method_url += "?token=" + token;
						}
					}
					
					X509Certificate certificate = null;
					try {
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						// The CA text from setupService is decoded as an X.509 certificate; if
						// that fails, the config is still built, with a null certificate.
						certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(this.httpsCa.getBytes()));
					} catch(CertificateException e) {
						GCLogger.excp("Couldn't generate certificate from a stream. Details: {0}.", e.getMessage());
					}
					// A flag string counts as true only if it equals "1" exactly; "0", "" or
					// "true" all give false.
					res = new GeoClientConfig(engine_url, engine_ip_url, g_method_url, detect_ip_by_engine.equals("1"), version, certificate, retransmissions_count, logMacAddresses, isGzipped, isCallGsmGeolocationByEngine.equals("1"));
				}	
			}
		} catch (NumberFormatException e) {
			GCLogger.excp("Parse a config response. Details: {0}", e.getMessage());
		} catch (ParserConfigurationException e) {
			GCLogger.excp("Parse a config response. Details: {0}", e.getMessage());
		} catch (SAXException e) {
			GCLogger.excp("Parse a config response. Details: {0}", e.getMessage());
		} catch (IOException e) {
			GCLogger.excp("Parse a config response. Details: {0}", e.getMessage());
		} finally {
			try {
				// is cannot be null here, since the null case returned before the try.
				is.close();
			} catch (IOException e) {
        		GCLogger.excp("Parse a config response. Details: {0}", e.getMessage());
			}
        }
	
		return res;
	}
	
	/**
	 * Result of a configuration request: either the settings from a successful parse or an Error
	 * with a message. As a non-static inner class, its timeout and WiFi limit getters read the
	 * enclosing service's current fields, not values captured at construction.
	 */
	public class GeoClientConfig
	{
		private String engineUrl = "";	
		private String trueIpServiceUrl = "";
		private boolean detectIpByEngine = false;
		private Error errorCode = Error.NONE;
		private String errorMessage = "";
		private double configVersion = 0.;
		private X509Certificate certificate = null;
		private String gsmWifiLocationUrl = "";
		private int retransmissionAttemtsCount = 0;
		private List<String> logMacAddresses = null;
		private boolean isGzipped = false;
		private boolean isCallGsmLocationByEngine = false;

		public GeoClientConfig() {}
		
		/**
		 * Leaves every URL empty, so isValid returns false for such results.
		 */
		public GeoClientConfig(Error errorCode, String errorMessage){
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}
		
		public GeoClientConfig(String engine, String trueIp, String g_method_url, 
				boolean detectIpByEngine, double configVersion, 
				X509Certificate certificate, int retransmissions_count, List<String> logMacAddresses,
				boolean isGzipped, boolean isCallGsmLocationByEngine){
			this.engineUrl = engine;
			trueIpServiceUrl = trueIp;
			gsmWifiLocationUrl = g_method_url;
			this.detectIpByEngine = detectIpByEngine;
			this.errorCode = Error.NONE;
			this.errorMessage = "";
			this.configVersion = configVersion;
			this.certificate = certificate;
			this.retransmissionAttemtsCount = retransmissions_count;
			this.logMacAddresses = logMacAddresses;
			this.isGzipped = isGzipped;
			this.isCallGsmLocationByEngine = isCallGsmLocationByEngine;
		}
		
		public String getEngineUrl(){
			return engineUrl;
		}
		
		public boolean isHttps() {
			// Checks only the engine URL text; an empty URL gives false.
			return this.engineUrl.contains("https://");
		}
		
		public X509Certificate getCertificate() {
			return this.certificate;
		}
		
		public String getTrueIpServiceUrl(){
			return trueIpServiceUrl;
		}
		
		public String getGsmWifiLocationUrl(){
			return gsmWifiLocationUrl;
		}
		
		public boolean getDetectIpByEngine(){
			return detectIpByEngine;
		}
		
		/**
		 * True when at least one of the engine or IP detection URLs is non-empty; the external
		 * location URL alone doesn't count.
		 */
		public boolean isValid(){
			if((!"".equals(this.engineUrl)) || (!"".equals(this.trueIpServiceUrl)))
				return true;
			else
				return false;
		}
		
		public void setErrorCode(Error error){
			this.errorCode = error;
		}
		
		public Error getErrorCode(){
			return errorCode;
		}
		
		public void setErrorMessage(String message){
			this.errorMessage = message;
		}
		
		public String getErrorMessage(){
			return this.errorMessage;
		}
		
		public double getConfigVersion(){
			return configVersion;
		}
		
		public int getWiFiAccLimit() {
			// Reads the service field, so every config from the same service returns the limit
			// from the latest parse.
			return wifi_acc_limit;
		}
		
		public int getRetransmissionAttemptsCount() {
			return this.retransmissionAttemtsCount;
		}
		
		public List<String> getLogMacAddresses() {
			return this.logMacAddresses;
		}
		
		public boolean getIsGzipped() {
			return this.isGzipped;
		}
		
		public boolean getIsCallGsmLocationByEngine() {
			return this.isCallGsmLocationByEngine;
		}
		
		/**
		 * All three timeout getters return milliseconds.
		 */
		public int getEngineTimeout(){
			return engine_timeout;
		}
		
		public int getExternalLocationTimeout(){
			return external_location_timeout;
		}
		
		public int getTrueIpTimeout(){
			return true_ip_timeout;
		}
	}
	
	/**
	 * Runs the network request and the parsing off the main thread and reports the outcome on it.
	 */
	private class ConfigInfo extends AsyncTask<Void, Void, GeoClientConfig>{
		@Override
		protected GeoClientConfig doInBackground(Void ... nothing) {
			InputStream response = null;		
			GeoClientConfig config;
			
			// host and config_timeout are read when the task runs, so they reflect setupService
			// and the latest requestConfigInfo.
			DataPosterHttp poster = new DataPosterHttp(host, config_timeout);
				
			try {
				// The request body is built from the access key, the token and the device MAC
				// address.
				response = poster.post(XMLUtilites.getConfigRequest(akey, token, NetInfoManager.getDeviceMACAddress()));
			} catch(HttpHostConnectException e){
				GCLogger.excp("Get config response. Details: {0}", e.getMessage());
				// The three catches return the same result. The connectivity check picks
				// NETWORK_CONNECTION when the device is offline and SERVER_COMMUNICATION when it
				// is online.
				return ConnectionManager.isConnectedToInternet() ? (new GeoClientConfig(Error.SERVER_COMMUNICATION, "Configuration Service error. Details: " + e.getMessage()))
						: (new GeoClientConfig(Error.NETWORK_CONNECTION, "Configuration Service error. Details: " + e.getMessage()));
			} catch( ClientProtocolException e ) {
				GCLogger.excp("Get config response. Details: {0}", e.getMessage());
				return ConnectionManager.isConnectedToInternet() ? (new GeoClientConfig(Error.SERVER_COMMUNICATION, "Configuration Service error. Details: " + e.getMessage()))
						: (new GeoClientConfig(Error.NETWORK_CONNECTION, "Configuration Service error. Details: " + e.getMessage()));
			} catch (IOException e) {
				GCLogger.excp("Get config response. Details: {0}", e.getMessage());
				// This catch must stay last, since the two exceptions above are subclasses of
				// IOException and Java rejects a subclass catch that follows its superclass.
				return ConnectionManager.isConnectedToInternet() ? (new GeoClientConfig(Error.SERVER_COMMUNICATION, "Configuration Service error. Details: " + e.getMessage()))
						: (new GeoClientConfig(Error.NETWORK_CONNECTION, "Configuration Service error. Details: " + e.getMessage()));
			}
	        
			// A null stream is reported here instead of being passed to parseConfigResponse.
			if(response != null){
				config = parseConfigResponse(response);
			} else {
				GCLogger.crit("The system got an empty configuration response");
				config = new GeoClientConfig(Error.SERVER_COMMUNICATION, "Unexpected error. The response is null");
			}
			
			return config;
		}
		
		@Override
		protected void onPostExecute(GeoClientConfig clientConfig) {	         
			super.onPostExecute(clientConfig);
			// Message.obtain reuses a pooled message instead of allocating a new one.
			Message message = Message.obtain();
			// Receivers recognise the configuration result by this what value and cast obj to
			// GeoClientConfig.
			message.what = 113;
			message.obj = clientConfig;
			Handler _handler = handler.get();
			if(_handler != null){
				// sendMessage returns false when the message can't be queued, such as when the
				// handler's looper is quitting; the result is then only logged.
				if(!_handler.sendMessage(message)) {
					GCLogger.warn("Couldn\'t push a message into the sending queue.");
				}
			} else {
				GCLogger.crit("The configuration request couldn\'t be posted, because a handler is null.");
			}
		}
    }
}
