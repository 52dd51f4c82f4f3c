/*
 * Builds and reads the XML exchanged with a server. addLocationData turns a map of location fixes
 * keyed by provider name into gps, wifi and gsm child elements of a caller's root, and adds
 * error-only elements for sources that gave nothing; getConfigRequest serializes a fixed settings
 * request; getServerResponse flattens a reply into a string map. The one shared state is
 * errorCode: a failed parse in getServerResponse sets it to 8, and every location element built
 * afterwards on the same instance carries that value as its err attribute.
 */
package com.velvetec.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import com.velvetec.core.LocationData;
import com.velvetec.location.CellData;
import com.velvetec.location.CellTower;
import com.velvetec.location.VelveTecPhoneManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLUtilites {

	/**
	 * Written into each location element's err attribute by addAttributes; the only assignment in
	 * this class sets it to 8, so once a parse fails it stays 8 for the instance.
	 */
	private int errorCode = 0;

	/**
	 * Picks the fix used to judge Wi-Fi accuracy, preferring the network entry over the fused one;
	 * returns null when the map holds neither.
	 */
	private LocationData getWifiLocation(HashMap<String, LocationData> map) {
		LocationData rc = null;
		if (map.containsKey("network")) {
			rc = map.get("network");
		} else if (map.containsKey("fused")) {
			rc = map.get("fused");
		}
		return rc;
	}

	/**
	 * Checks are substring tests made in order, so a provider name holding both "network" and
	 * "gps" maps to NP; any name matching none gives U.
	 */
	private String getLocationSource(LocationData locData) {
		String rc = "U";
		if (locData.getLocationProvider().contains("network")) {
			rc = "NP";
		} else if (locData.getLocationProvider().contains("fused")) {
			rc = "GP (Version: " + Utilites.getGooglePlayServicesVersion() + ")";
		} else if (locData.getLocationProvider().contains("gps")) {
			rc = "SP";
		} else if (locData.getLocationProvider().contains("ExternalLocationProvider")) {
			rc = "EP";
		}
		return rc;
	}

	public void addLocationData(Document document, Element rootElement, HashMap<String, LocationData> locdataMap,
			Utilites util, int wifi_acc_limit, boolean isCallGsmLocationByEngine) {
		if (locdataMap != null && locdataMap.size() > 0) {
			LocationData locdataWiFi = getWifiLocation(locdataMap);
			// Stays 0 when there is no network or fused fix, so the accuracy test below never
			// sends such a case to gsm.
			float accuracyWiFi = 0;

			if (locdataWiFi != null) {
				accuracyWiFi = locdataWiFi.getLocation().getAccuracy();
			}

			boolean gsmAlreadyDefined = false;
			// Each provider entry yields at most one element; gsmAlreadyDefined records that a gsm
			// element came from the map, which stops a second one from the external provider and
			// skips the cell-tower lookup after the loop.
			for (String locProvider : locdataMap.keySet()) {
				GCLogger.info("Current location provider is [{0}]", locProvider);
				String tag = "";
				if ("gps".equals(locProvider)) {
					tag = "gps";
				} else if ("network".equals(locProvider) || "fused".contains(locProvider)) {

					WifiManager wifiManager = (WifiManager) WeakContext.getSystemService(Context.WIFI_SERVICE);

					if (wifiManager != null) {
						// A network or fused fix is tagged gsm instead of wifi when Wi-Fi is off
						// or its accuracy is worse than the limit, e.g. accuracy 120 with limit
						// 100 gives gsm, while 80 gives wifi.
						if (!wifiManager.isWifiEnabled() || (accuracyWiFi > wifi_acc_limit)) {
							// With engine GSM lookup off and an external provider present, this
							// entry is dropped so the external fix can become the gsm element
							// instead.
							if (!isCallGsmLocationByEngine && locdataMap.containsKey("ExternalLocationProvider")) {
								continue;
							} else {
								gsmAlreadyDefined = true;
								tag = "gsm";
							}
						} else if (wifiManager.isWifiEnabled()) {
							tag = "wifi";
						}
					} else {
						gsmAlreadyDefined = true;
						tag = "gsm";
					}
				} else if (!gsmAlreadyDefined
						&& "ExternalLocationProvider".equals(locProvider)) {
					gsmAlreadyDefined = true;
					tag = "gsm";
				}
				// An entry whose value is null, or whose provider matched no branch, adds nothing.
				if (!tag.isEmpty() && locdataMap.get(locProvider) != null) {
					Element node = document.createElement(tag);
					addAttributes(node, locdataMap.get(locProvider), getLocationSource(locdataMap.get(locProvider)));
					rootElement.appendChild(node);
				}
			}

			// Runs only when no gsm element came from the map and the engine is to resolve GSM:
			// each cell tower becomes a ct element with id, country, network, area and signal
			// attributes, and with no cell data the gsm element carries only the not-shared error
			// and an empty cell_towers.
			if (!gsmAlreadyDefined && isCallGsmLocationByEngine) {
				CellData cellData = VelveTecPhoneManager.getCellTowerData();
				if (cellData != null) {
					Element node = document.createElement("gsm");

					List<CellTower> cellTowers = cellData.getCellTowers();
					Element ctNode = createElement(document, "cell_towers", "");
					for (CellTower cellTower : cellTowers) {
						Element nc = createElement(document, "ct", "");
						nc.setAttribute("cid", String.valueOf(cellTower.getCellId()));
						nc.setAttribute("mcc", String.valueOf(cellTower.getMobileCountryCode()));
						nc.setAttribute("mnc", String.valueOf(cellTower.getMobileNetworkCode()));
						nc.setAttribute("lac", String.valueOf(cellTower.getLocationAreaCode()));
						nc.setAttribute("ss", String.valueOf(cellTower.getSignalStrength()));
						ctNode.appendChild(nc);
					}
					node.appendChild(ctNode);
					rootElement.appendChild(node);
				} else {
					Element node = document.createElement("gsm");
					node.setAttribute("err", XMLConstants.ERR_LOCATION_DATA_NOT_SHARED);
					Element ctNode = createElement(document, "cell_towers", "");
					node.appendChild(ctNode);
					rootElement.appendChild(node);

				}
			}

			// Placeholders keep a wifi and a gps element in the output even when the map lacks
			// that source, each holding only an err code.
			if (!locdataMap.containsKey("network") && !locdataMap.containsKey("fused")) {
				AddWifiTagErrorCode(document, rootElement);
			}

			if (!locdataMap.containsKey("gps")) {
				AddGpsTagErrorCode(document, rootElement);
			}

		} else {
			AddWifiTagErrorCode(document, rootElement);
			AddGpsTagErrorCode(document, rootElement);
		}
	}

	/**
	 * err is the not-shared code when the GPS provider is disabled, and the cant-be-received code
	 * when it is enabled yet gave no fix.
	 */
	private void AddGpsTagErrorCode(Document document, Element rootElement) {

		LocationManager locationService = (LocationManager) WeakContext.getSystemService(Context.LOCATION_SERVICE);
		Element node = createElement(document, "gps", "");

		if (!locationService.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			node.setAttribute("err", XMLConstants.ERR_LOCATION_DATA_NOT_SHARED);
		} else {
			node.setAttribute("err", XMLConstants.ERR_LOCATION_DATA_CANT_BE_RECEIVED);
		}

		rootElement.appendChild(node);
	}

	private void AddWifiTagErrorCode(Document document, Element rootElement) {

		LocationManager locationService = (LocationManager) WeakContext.getSystemService(Context.LOCATION_SERVICE);
		Context contex = WeakContext.getContext();
		WifiManager wifiManager = (WifiManager) WeakContext.getSystemService(Context.WIFI_SERVICE);
		Element node = createElement(document, "wifi", "");

		// err is 204 if Wi-Fi is off or absent, the network provider is off or Play services is
		// unavailable. Otherwise it is 203.
		if (wifiManager != null && wifiManager.isWifiEnabled() && (locationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				&& GooglePlayServicesUtil.isGooglePlayServicesAvailable(contex) == ConnectionResult.SUCCESS) {
			node.setAttribute("err", XMLConstants.ERR_LOCATION_DATA_CANT_BE_RECEIVED);
		} else {
			node.setAttribute("err", XMLConstants.ERR_LOCATION_DATA_NOT_SHARED);
		}

		rootElement.appendChild(node);
	}

	/**
	 * Flattens the root's direct element children: each maps its name to its first child's node
	 * value, and each attribute is stored as element_attribute. For example, status code="0" with
	 * text OK gives status to OK and status_code to 0. Repeated names overwrite earlier entries,
	 * and a parse failure leaves the map empty and sets errorCode to 8.
	 */
	public HashMap<String, String> getServerResponse(InputStream in) {

		HashMap<String, String> result = new HashMap<String, String>();
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			// Turning off external entities keeps the parser from fetching outside resources named
			// in the reply.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Not every parser supports these features
		}
		DocumentBuilder documentBuilder = null;
		Document document = null;

		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			document = documentBuilder.parse(in);
		} catch (SAXException e) {
			errorCode = 8;
			GCLogger.excp("An exception occured while getting a server response. Details: {0}", e.getMessage());
		} catch (IOException e) {
			errorCode = 8;
			GCLogger.excp("An exception occured while getting a server response. Details: {0}", e.getMessage());
		} catch (ParserConfigurationException e) {
			errorCode = 8;
			GCLogger.excp("An exception occured while getting a server response. Details: {0}", e.getMessage());
		}

		if (documentBuilder != null && document != null) {
			Element rootElement = document.getDocumentElement();
			NodeList childrens = rootElement.getChildNodes();

			if (childrens.getLength() > 0) {
				for (int i = 0; i < childrens.getLength(); i++) {
					Node currentChild = childrens.item(i);
					if (currentChild instanceof Element) {
						Element elem = (Element) currentChild;
						if (elem.hasChildNodes()) {
							// Only the first child is read; if that child is an element rather
							// than text, the DOM gives null as the stored value.
							result.put(elem.getNodeName(), elem.getFirstChild().getNodeValue());
						}
						if (elem.hasAttributes()) {
							NamedNodeMap attr_map = elem.getAttributes();
							for (int attr_i = 0; attr_i < attr_map.getLength(); attr_i++) {
								String key = MessageFormat.format("{0}_{1}", elem.getNodeName(),
										attr_map.item(attr_i).getNodeName());
								result.put(key, attr_map.item(attr_i).getNodeValue());
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * A null value becomes an empty text node, so the element always has one text child.
	 */
	public static Element createElement(Document doc, String tag, String value) {
		Element elem = doc.createElement(tag);
		elem.appendChild(value == null ? doc.createTextNode("") : doc.createTextNode(value));
		return elem;
	}

	/**
	 * Joins values with commas and removes the trailing one, e.g. [a, b] gives "a,b"; a null or
	 * empty list gives an empty string.
	 */
	public static String createRunningRpocList(List<String> values) {
		StringBuilder sb = null;
		if (values != null && !values.isEmpty()) {
			sb = new StringBuilder();
			for (String val : values) {
				sb.append(val);
				sb.append(",");
			}
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb == null ? "" : sb.toString();
	}

	/**
	 * lat, lon, acc and alt come from the fix's Location; id is the short source code and err is
	 * the current errorCode.
	 */
	private void addAttributes(Element baseTag, LocationData locData, String locSource) {

		baseTag.setAttribute("lat", String.valueOf(locData.getLocation().getLatitude()));
		baseTag.setAttribute("lon", String.valueOf(locData.getLocation().getLongitude()));
		baseTag.setAttribute("acc", String.valueOf(locData.getLocation().getAccuracy()));
		baseTag.setAttribute("alt", String.valueOf(locData.getLocation().getAltitude()));
		baseTag.setAttribute("id", locSource);
		baseTag.setAttribute("err", String.valueOf(errorCode));
	}

	public int getErorCode() {
		return errorCode;
	}

	/**
	 * Builds a conf_req root carrying the key, token and MAC as attributes, with a settings
	 * element listing twelve empty setting entries named only by id, then serializes it with a
	 * default Transformer.
	 */
	@SuppressLint("NewApi")
	public static String getConfigRequest(String akey, String token, String macAddress) {

		String rc = "";
		StringWriter sw = null;
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		final String label = "An exception occured while creating a config request. Details: {0}";
		try {
			Document document = documentBuilderFactory.newDocumentBuilder().newDocument();
			Element rootElement = document.createElement("conf_req");
			rootElement.setAttribute("akey", akey);
			rootElement.setAttribute("token", token);
			rootElement.setAttribute("mac", macAddress);

			Element settings = document.createElement("settings");
			Element setting = document.createElement("setting");
			setting.setAttribute("id", "engine_url");
			settings.appendChild(setting);

			setting = document.createElement("setting");
			setting.setAttribute("id", "engine_ip_url");
			settings.appendChild(setting);

			setting = document.createElement("setting");
			setting.setAttribute("id", "detect_ip_by_engine");
			settings.appendChild(setting);

			setting = document.createElement("setting");
			setting.setAttribute("id", "G_method_url");
			settings.appendChild(setting);

			setting = document.createElement("setting");
			setting.setAttribute("id", "log_mac_addresses");
			settings.appendChild(setting);

			setting = document.createElement("setting");
			setting.setAttribute("id", "gzip_geopacket");
			settings.appendChild(setting);

			setting = document.createElement("setting");
			setting.setAttribute("id", "retransmission_attempts_count");
			settings.appendChild(setting);

			setting = document.createElement("setting");
			setting.setAttribute("id", "android_gsm_geolocation_by_engine");
			settings.appendChild(setting);

			setting = document.createElement("setting");
			setting.setAttribute("id", "wifi_acc_limit");
			settings.appendChild(setting);

			setting = document.createElement("setting");
			setting.setAttribute("id", "engine_timeout");
			settings.appendChild(setting);

			setting = document.createElement("setting");
			setting.setAttribute("id", "engine_ip_timeout");
			settings.appendChild(setting);

			setting = document.createElement("setting");
			setting.setAttribute("id", "G_method_timeout");
			settings.appendChild(setting);

			rootElement.appendChild(settings);

			document.appendChild(rootElement);

			TransformerFactory transfomerFactory = TransformerFactory.newInstance();
			Transformer transformer = transfomerFactory.newTransformer();
			sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(document);
			transformer.transform(source, result);
		} catch (ParserConfigurationException e) {
			GCLogger.excp(label, e.getMessage());
		} catch (TransformerConfigurationException e) {
			GCLogger.excp(label, e.getMessage());
		} catch (TransformerException e) {
			GCLogger.excp(label, e.getMessage());
		}
		// sw is null only if building the document failed before the writer was made; a failure
		// during transform still returns whatever the writer holds.
		if (sw == null) {
			rc = "";
		} else {
			rc = sw.toString();
		}
		try {
			if (sw != null) {
				sw.close();
			}
		} catch (IOException e) {
			GCLogger.excp(label, e.getMessage());
		}
		return rc;
	}
}
