/*
 * Builds the XML request body sent to the geolocation engine and maps the engine's numeric status
 * codes to client errors. A caller first supplies state through setConfiguration, setLocationData
 * and setTrueIpData. getEngineRequest then reads the configuration, license and client through
 * weak references and adds device, network, anti-spoofing, custom-field and location data under
 * one root element. It serializes that element to an indented string. If a weakly held object has
 * been collected, or building fails before serialization, the request comes back as an empty
 * string.
 */
package com.velvetec.client;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Base64;

import com.velvetec.core.LocationData;
import com.velvetec.net.NetInfoManager;
import com.velvetec.util.DataCompressor;
import com.velvetec.util.GCLogger;
import com.velvetec.util.GUIDGenerator;
import com.velvetec.util.Rooted;
import com.velvetec.util.Utilites;
import com.velvetec.util.XMLUtilites;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class GeoClientEngine
{
    /**
     * Numeric client error codes: CLNT_OK is zero and the others form one consecutive hexadecimal
     * block.
     */
    public static class ServerError
    {
        public static final int CLNT_OK = 0x0000;
        public static final int CLNT_ERROR_UNEXPECTED = 0x0258;
        public static final int CLNT_ERROR_NOT_CERTIFIED_BINARIES = 0x0259;
        public static final int CLNT_ERROR_NETWORK_CONNECTION = 0x025A;
        public static final int CLNT_ERROR_SERVER_COMMUNICATION = 0x025B;
        public static final int CLNT_ERROR_CLIENT_SUSPENDED = 0x025C;
        public static final int CLNT_ERROR_DISABLED_SOLUTION = 0x025D;
        public static final int CLNT_ERROR_INVALID_LICENSE_FORMAT = 0x025E;
        public static final int CLNT_ERROR_CLIENT_LICENSE_UNAUTHORIZED = 0x025F;
        public static final int CLNT_ERROR_LICENSE_EXPIRED  = 0x0260;
        public static final int CLNT_ERROR_INVALID_CUSTOM_FIELDS  = 0x0261;
    }

    /**
     * Weak references, so the engine never keeps the client, configuration or license alive; once
     * any of them is collected, getEngineRequest returns an empty string.
     */
    private WeakReference<VelveTecClient> client;
    private WeakReference<ConfigurationService.GeoClientConfig> configuration;
    private WeakReference<LicenseService> license;

    /**
     * Location readings keyed by string, passed unchanged to XMLUtilites.addLocationData; null
     * until setLocationData is called.
     */
    private HashMap<String, LocationData> locationData;

    /**
     * Address and error code supplied by the caller; they are written into the ip element only
     * when the configuration says the engine does not detect the IP itself.
     */
    private String trueIp;
    private int trueIpError;

    public GeoClientEngine(VelveTecClient clientReference)
    {
        super();
        configuration = null;
        client = null;
        license = null;
        locationData = null;
        trueIp = "";
        trueIpError = 0;

        // Only the client is known at construction; configuration and license stay null until
        // setConfiguration, so that call must come before getEngineRequest.
        client = new WeakReference<VelveTecClient>(clientReference);
    }

    protected void setTrueIpData(int error, String ip)
    {
        trueIp = ip;
        trueIpError = error;
    }

    protected void setConfiguration(ConfigurationService.GeoClientConfig configurationData, LicenseService licenseData)
    {
        // Both objects are held weakly, so the caller must keep its own references for as long as
        // requests are being built.
        configuration = new WeakReference<ConfigurationService.GeoClientConfig>(configurationData);
        license = new WeakReference<LicenseService>(licenseData);
    }

    protected void setLocationData(HashMap<String, LocationData> location)
    {
        locationData = location;
    }

    // Maps an engine status code to a client error
    protected static Error translateErrorCode(int errorCode)
    {
        Error result;
        // Several codes share an outcome: 0 and 1 both give NONE, and 5 and 99 both give
        // SERVER_COMMUNICATION. Any code not listed, such as 4 or 7, falls through to UNEXPECTED.
        switch (errorCode) {
            case 0:
                result = Error.NONE;
                break;
            case 1:
                result = Error.NONE;
                break;
            case 2:
                result = Error.CLIENT_LICENSE_UNAUTHORIZED;
                break;
            case 3:
                result = Error.INVALID_CUSTOM_FIELDS;
                break;
            case 5:
                result = Error.SERVER_COMMUNICATION;
                break;
            case 6:
                result = Error.DISABLED_SOLUTION;
                break;
            case 10:
                result = Error.CLIENT_SUSPENDED;
                break;
            case 13:
                result = Error.LICENSE_EXPIRED;
                break;
            case 99:
                result = Error.SERVER_COMMUNICATION;
                break;
            default:
                result = Error.UNEXPECTED;
                break;
        }

        return result;
    }

    /**
     * Returns the request XML for one attempt, where retry is the attempt count and zero or less
     * means a first try. A non-empty environment is copied into the sdk element, and the logger is
     * cleared before returning.
     */
    @SuppressLint("NewApi")
    protected String getEngineRequest(String environment, int retry, boolean isGzipped)
    {
        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        Document document;
        StringWriter writer = null;
        String logMessage;
        Utilites util = new Utilites();
        XMLUtilites xmlUtilites = new XMLUtilites();

        try {
            DocumentBuilder builder = documentFactory.newDocumentBuilder();
            document = builder.newDocument();

            ConfigurationService.GeoClientConfig geoConfig = configuration.get();
            LicenseService geoLicense = license.get();
            VelveTecClient geoClient = client.get();

            // A collected reference ends the build before any writer exists; this return also
            // skips the GCLogger.clear call at the end, so the collected logs remain.
            if (geoConfig == null || geoLicense == null || geoClient == null )
                return "";

            Element root = document.createElement("data");
            root.setAttribute("config_ver", Double.toString(geoConfig.getConfigVersion()));

            // The logs are compressed and Base64-encoded without line breaks. They are attached as
            // sys_log only on a first attempt from a device whose MAC address matches one in the
            // configured list, compared case-insensitively, and the loop stops at the first match.
            String systemLog = Utilites.encodeToBase64(DataCompressor.compress(GCLogger.getLogs()), Base64.NO_WRAP);

            // set system log
            Boolean logByMacAddress = false;
            List<String> macAddresses = geoConfig.getLogMacAddresses();
            if (macAddresses != null && !macAddresses.isEmpty() && retry <= 0) {
                String deviceMacAddress = NetInfoManager.getDeviceMACAddress();
                for (String macAddress : macAddresses) {
                    if (deviceMacAddress.equalsIgnoreCase(macAddress)) {
                        logByMacAddress = true;
                        Element sysLog = XMLUtilites.createElement(document, "sys_log", systemLog);
                        root.appendChild(sysLog);
                        break;
                    }
                }
            }

            // logMessage only matters for retries, because the log element below is added only
            // when retry > 0, and then this branch always takes the raw logs. Example: retry 0 on
            // a listed device sends sys_log and no log; retry 2 sends an uncompressed log inside
            // session_id.
            if (retry <= 0 && logByMacAddress) {
                logMessage = "";
            } else  {
                logMessage = GCLogger.getLogs();
            }

            // Every request, retries included, gets a fresh GUID as its id, with the retry count
            // carried as an attribute.
            Element session_id = XMLUtilites.createElement(document, "session_id", "");
            session_id.setAttribute("retry", String.valueOf(retry));
            session_id.setAttribute("id", GUIDGenerator.getGUID());

            if (retry > 0 ) {
                Element log = XMLUtilites.createElement(document, "log", logMessage);
                session_id.appendChild(log);
            }
            root.appendChild(session_id);

            Element akey = XMLUtilites.createElement(document, "akey", geoLicense.getAKey());
            root.appendChild(akey);

            Element token = XMLUtilites.createElement(document, "token", geoLicense.getToken());
            root.appendChild(token);

            Element uname = XMLUtilites.createElement(document, "uname", geoClient.getUserId());
            root.appendChild(uname);

            Element reason = XMLUtilites.createElement(document, "reason", geoClient.getGeolocationReason());
            root.appendChild(reason);
			
            // When the engine detects the IP itself, the caller-supplied address and its error
            // code are left out entirely.
            if(!geoConfig.getDetectIpByEngine()) {
                Element ip = XMLUtilites.createElement(document, "ip", trueIp);
                ip.setAttribute("err", Integer.toString(trueIpError));
                root.appendChild(ip);
            }

            Element mac = XMLUtilites.createElement(document, "mac", NetInfoManager.getDeviceMACAddress());
            root.appendChild(mac);

            Element tz = XMLUtilites.createElement(document, "tz", util.getDeviceTimeZone());
            root.appendChild(tz);

            Element os = XMLUtilites.createElement(document, "os",
                    util.getDeviceName()  +  " - " + util.getOSVersion());
            root.appendChild(os);

            Element lang = XMLUtilites.createElement(document, "lang", Locale.getDefault().toString());
            root.appendChild(lang);

            Point resolution = Utilites.getScreenResolution();
            Element sres = XMLUtilites.createElement(document, "sres", resolution.x + "x" + resolution.y);
            root.appendChild(sres);

            Element processes = XMLUtilites.createElement(document,
                    "processes", XMLUtilites.createRunningRpocList(Utilites.getRunningProcesses()));
            root.appendChild(processes);

            Element rooted = XMLUtilites.createElement(document,
                    "rooted", Rooted.isDeviceRooted() ? "1" : "0");
            root.appendChild(rooted);

            // The anti_spoof block appears only if getIsBlueStacksEnvironment returned folders,
            // the device is rooted, or mock locations are allowed. Its env element gets one
            // feature per finding in that order; the folder feature carries the names joined by
            // commas, and pss always has the same fixed attributes.
            List<String> bluestacksFolders = Rooted.getIsBlueStacksEnvironment();
            if (!bluestacksFolders.isEmpty() ||
                    Rooted.isDeviceRooted() ||
                    Rooted.isAllowedMockLocation()) {

                Element env = XMLUtilites.createElement(document, "env", "");
                env.setAttribute("os", "android");
                if (!bluestacksFolders.isEmpty()) {
                    Element feature = XMLUtilites.createElement(document, "feature",
                            TextUtils.join(",", bluestacksFolders));
                    feature.setAttribute("id", "bluestacks");
                    env.appendChild(feature);
                }

                if (Rooted.isAllowedMockLocation()) {
                    Element allowedMockfeature = XMLUtilites.createElement(document, "feature", "");
                    allowedMockfeature.setAttribute("id", "ALLOW_MOCK_LOCATION");
                    env.appendChild(allowedMockfeature);
                }

                if (Rooted.isDeviceRooted()) {
                    Element rootedFeature = XMLUtilites.createElement(document, "feature", "");
                    rootedFeature.setAttribute("id", "rooted");
                    env.appendChild(rootedFeature);
                }

                Element pss = XMLUtilites.createElement(document, "pss", "");
                pss.setAttribute("version", "1.0");
                pss.setAttribute("ts", "0");
                pss.setAttribute("os", "android");

                Element anti_spoof = XMLUtilites.createElement(document, "anti_spoof", "");
                anti_spoof.appendChild(pss);
                anti_spoof.appendChild(env);
                root.appendChild(anti_spoof);
            }

            // The phone element is sent only when the number is not exactly the empty string.
            if (!"".equals(geoClient.getUserPhoneNumber()))
            {
                Element phoneNumber = XMLUtilites.createElement(document, "phone", geoClient.getUserPhoneNumber());
                root.appendChild(phoneNumber);
            }

            Element sdk = XMLUtilites.createElement(document, "sdk", "");
            sdk.setAttribute("v", "2.1.5.4");

            // env is added only for a non-empty environment, while own always names the platform.
            if (!"".equals(environment)) {
                sdk.setAttribute("env", environment);
            }
            sdk.setAttribute("own", "android");
            root.appendChild(sdk);

            // custom_fields is appended even when it is empty. Each entry becomes a custom_field
            // whose id is the key, in HashMap iteration order, which is unspecified.
            Element custom_fields = document.createElement("custom_fields");
            HashMap<String, String> fields = geoClient.getCustomFields().getCustomFields();
            Iterator<Map.Entry<String, String>> it = fields.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, String> pairs = it.next();
                Element custom_field = XMLUtilites.createElement(document, "custom_field", pairs.getValue());
                custom_field.setAttribute("id", pairs.getKey());
                custom_fields.appendChild(custom_field);
            }
            root.appendChild(custom_fields);


            // Location readings go in last, together with the configured Wi-Fi accuracy limit and
            // the GSM-by-engine flag, which XMLUtilites interprets.
            xmlUtilites.addLocationData(document,
                    root,
                    locationData,
                    util,
                    geoConfig.getWiFiAccLimit(),
                    geoConfig.getIsCallGsmLocationByEngine());

            document.appendChild(root);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // A transformer created without a stylesheet copies the DOM as-is; only indentation is
            // turned on.
            Transformer tr = transformerFactory.newTransformer();
            tr.setOutputProperty(OutputKeys.INDENT, "yes");

            writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            DOMSource source = new DOMSource(document);

            tr.transform(source, result);
        } catch (ParserConfigurationException e) {
            // Each failure is only logged, and the method then returns whatever the writer holds.
            // That is empty when the failure came before the writer was created.
            GCLogger.excp("An exception while building a request to the GeoEngine. Details: {0}",
                    e.getMessage());
        }
        catch (TransformerConfigurationException e) {
            GCLogger.excp("An exception while building a request to the GeoEngine. Details: {0}",
                    e.getMessage());
        }
        catch (TransformerException e) {
            GCLogger.excp("An exception while building a request to the GeoEngine. Details: {0}",
                    e.getMessage());
        }

        // A null writer means building stopped before serialization, so the result is the empty
        // string.
        String result = writer == null ? "" : writer.toString();

        try {
            if (writer != null) writer.close();
        }
        catch (IOException e) {
            GCLogger.excp("An exception while building a request to the GeoEngine. Details: {0}",
                    e.getMessage());
        }

        // Clears GCLogger after each build that got past the reference check, whether or not
        // serialization succeeded.
        GCLogger.clear();
        return result;
    }
}
