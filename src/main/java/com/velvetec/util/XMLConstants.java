/*
 * String names for XML elements and attributes, error codes and response keys shared by request
 * building and response parsing. Utilites reads a parsed response map with CLIENT_ID and
 * GS_TRANSACTION, and keys its geocoding result with COUNTRY, REGION and CITY.
 */
package com.velvetec.util;

public class XMLConstants
{
    public static final String GEOLOCATE_IN = "geolocate_in";
    /**
     * REASON and GEOLOCATION_REASON share the text "reason", so a parser keyed by text cannot tell
     * them apart; editing one constant does not change the other.
     */
    public static final String REASON = "reason";
    public static final String LOC_ATR_ERROR = "err";
    public static final String LOC_ATR_ID = "id";
    public static final String LOC_ATR_ACCURACY = "acc";
    public static final String LOC_ATR_LATITUDE = "lat";
    public static final String LOC_ATR_LONGITUDE = "lon";
    public static final String LOC_ATR_ALTITUDE = "alt";
    /**
     * LOC_ATR_ID_VALUE has the same text, "uid", as USER_ID below.
     */
    public static final String LOC_ATR_ID_VALUE = "uid";

    public static final String ERROR_CODE = "error_code";
    public static final String ERROR_MESSAGE = "error_message";

    public static final String NOTIFY = "notify";

    public static final String BUTTON = "button";

    public static final String WIFI_LOC_DATA = "wifi";
    public static final String GPS_LOC_DATA = "gps";
    public static final String GSM_LOC_DATA = "gsm";
    public static final String GSM_PARENT_RAW_LOC_DATA = "gsmraw";
    public static final String GSM_CHILD_RAW_LOC_DATA = "gsmdata";
    public static final String RAW_GSM_LAC = "lac";
    public static final String RAW_GSM_MCC = "mcc";
    public static final String RAW_GSM_MNC = "mnc";
    public static final String RAW_GSM_CID = "cid";

    /**
     * These error codes are strings, so they are compared as text rather than as numbers.
     */
    public static final String ERR_LOCATION_DEVICE_NOT_AVAILABLE = "202";
    public static final String ERR_LOCATION_DATA_CANT_BE_RECEIVED = "203";
    public static final String ERR_LOCATION_DATA_NOT_SHARED = "204";
    
    public static final String SDK_VERSION_ATR = "v";

	public static final String SDK_VERSION = "sdk";
	public static final String OPERATING_SYSTEM = "os";
	public static final String IP_ADDRESS = "ip";
	public static final String MAC_ADDRESS = "mac";
	public static final String INTERFACE = "interface";
	public static final String SESSION_ID = "sid";
	public static final String TIME_ZONE = "tz";
	public static final String RDP_ATRIBUTE = "sess";
	public static final String USER_NAME = "uname";
	public static final String USER_ID = "uid";
	public static final String ROOTED = "rooted";
	public static final String SCREENRES = "sres";
	
	public static final String RUNNING_PROCESSES  = "processes";
	public static final String PROCESS_VALUE  = "name";
	
	public static final String RDP_RUNNING_PROCESSES  = "rdp";
	
	/**
	 * OPERATOR_APIKEY and LIC_AKEY both hold "akey", so the operator key and the license key use
	 * the same name on the wire.
	 */
	public static final String OPERATOR_APIKEY  = "akey";
	public static final String OPERATOR_SECRET_KEY  = "skey";
	
	public static final String ROOT_GEOLOCATION  = "data";
	
	public static final String RESPONSE_SDK_VERSION  = "sdk_version";
	public static final String CLIENT_ID  = "client_id";
    public static final String GS_TRANSACTION = "gc_transaction";
    public static final String REGION = "region";
    public static final String COUNTRY = "country";
    public static final String CITY = "city";

	public static final String LIC_TOKEN = "token";
	public static final String LIC_LOG_ENDPOINT = "log_endpoint";
	public static final String LIC_AKEY = "akey";
	public static final String LIC_HOST = "host";
	public static final String LIC_HTTPS_CA = "https_svr_cert";
	
	public static final String ROOT_NODES = "nodes";
	
	public static final String USER_RESPONSES = "user_responses";
    public static final String GEOLOCATION_REASON = "reason";		
}
