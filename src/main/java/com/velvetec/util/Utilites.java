/*
 * Collects device, network and locale facts for the SDK. It also holds session strings such as the
 * operator keys, user name, user ID and transaction ID in static fields, so every instance reads
 * and writes the same values. System services and the Context come through WeakContext, so
 * WeakContext.initializeWeakContext must have run before any method that uses them. Failures are
 * logged through GCLogger and become fallback results (empty string, empty map, null or "Unknow")
 * instead of being thrown. saveNecessaryResponseData copies IDs from a parsed response map into
 * the shared fields, and the getters read them back later.
 */
package com.velvetec.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.velvetec.location.WifiData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Utilites {

	private int errorCode;
	/**
	 * These fields are static, so the instance setters below write shared state: a value set
	 * through one Utilites object is seen by every other one.
	 */
	private static String operatorApiKey = "";
	private static String operatorSecretKey = "";
	private static String geolocationReason = ""; 
	private static String userName = "";
	private static String userID = "";
	private static String transactionId = "";
	private static String failReason = "";
	private static String clientId = "";
	/**
	 * Milliseconds per hour as a float, so the division in getTimeZone keeps fractional hours;
	 * oneHourM turns that fraction back into minutes.
	 */
	private static final float oneHourMs = 3600000; 
	private static final int oneHourM = 60; 

    public String getDeviceTimeZone() {
        return getTimeZone();
    }

    public String getOSVersion() {
        return "Android " +  Build.VERSION.RELEASE;
    }

    /**
     * Returns the telephony device ID, or logs a warning and returns an empty string when the
     * system reports none.
     */
    public String getImeiNumber(){
        TelephonyManager telephonyManager = (TelephonyManager) WeakContext.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        if (imei != null){
            return imei.toString();
        }else{
            GCLogger.warn("Couldn't get the IMEI for a current device.");
            return "";
        }
    }

    /**
     * Reverse-geocodes one coordinate with Geocoder in Locale.US, so place names come back in US
     * English. Only the first match is used. On an IOException or no match the returned map is
     * empty; otherwise it holds the COUNTRY, REGION and CITY keys with whatever the Address
     * getters return.
     */
    public HashMap<String, String> getLocationInfo(Location location)
    {
        HashMap<String , String> locationParamets = new HashMap<String , String> ();
        Geocoder gcd = new Geocoder(WeakContext.getContext(), Locale.US);

        List<Address> addresses = null;
        try{
            addresses = gcd.getFromLocation(location.getLatitude(),
                    location.getLongitude(),
                    1);
        }catch(IOException ex){
            GCLogger.excp("An exception occured while getting a LocationInfo. Details: {0}", ex.getMessage());
        }

        if (addresses != null && addresses.size() > 0){
            Address address = addresses.get(0);
            locationParamets.put(XMLConstants.COUNTRY, address.getCountryName());
            locationParamets.put(XMLConstants.REGION, address.getAdminArea());
            locationParamets.put(XMLConstants.CITY, address.getLocality());
        }

        return locationParamets;
    }

    /**
     * Reads line by line and rejoins each line with "\n", so a trailing newline is always added
     * and "\r\n" endings become "\n"; the reader uses the platform default charset. A null stream
     * yields null, and a read error yields whatever was read before it. The finally block closes
     * the stream whenever it is non-null.
     */
    public static String convertStreamToString(InputStream is) {
        String resultString = null;
        if (is != null){
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (IOException e) {
                GCLogger.excp("An exception occured while converting a stream to string. Details: {0}", e.getMessage());
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    GCLogger.excp("An exception occured while converting a stream to string. Details: {0}", e.getMessage());
                }
            }
             resultString = sb.toString();
        }
        return resultString;
    }

    public String getOperatorAPIKey() {
    	return operatorApiKey;
    }
    
    public void setOperatorAPIKey(String apiKey) {
    	operatorApiKey = apiKey;
    }

    public String getOperatorSecretKey() {
    	return operatorSecretKey;
    }

	public void setGeolocationReason(String reason){
		geolocationReason = reason;
	}

	public String getGeolocationReason(){
		return geolocationReason;
	}

    public void setOperatorSecretKey(String secretKey) {
    	operatorSecretKey = secretKey;
    }

    public String getSessionID() {
    	return "";
    }

    public String getUserName ()	    {
        return userName;
    }

    public String getUserID () {
        return userID;
    }

    public String getTransactionId(){
        return transactionId;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setClientId(String clientId){
    	this.clientId  = clientId;
    }
    
	public String getClientId(){
		return this.clientId;
	}
    public void setTransactionId(String transactionId){
        this.transactionId = transactionId;
    }

    public void setUserID(String userID){
        this.userID = userID;
    }


    /**
     * Copies the response's CLIENT_ID into userID, not clientId, and GS_TRANSACTION into
     * transactionId. A null or empty map leaves both fields untouched, and a map lacking either
     * key sets that field to null.
     */
    public void saveNecessaryResponseData(HashMap<String,String> responseParams){
        if (responseParams != null && responseParams.size() > 0){
           this.setUserID(responseParams.get(XMLConstants.CLIENT_ID));
           this.setTransactionId(responseParams.get(XMLConstants.GS_TRANSACTION));
        }
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }
   
    public int getErrorCode() {
    	return errorCode;
    }
    
    /**
     * Formats the raw offset of the default zone, so daylight saving is not applied. For -5.5 h:
     * utcHour is -5, the fraction is 0.5, utcMin is 30, and %03d prints the sign within three
     * characters, giving "UTC-05:30". For +5.75 h the result is "UTC+05:45".
     */
    private String getTimeZone() {

    	float utcOffset;

    	utcOffset = (TimeZone.getDefault().getRawOffset() / oneHourMs);

   		int utcHour = (int) utcOffset;

   		float utcHourFraction = Math.abs(utcOffset) - Math.abs(utcHour);
   		int utcMin = (int) (utcHourFraction * oneHourM);

   		String rc;

   		if (utcOffset < 0)
   		{
   			rc = String.format(Locale.US, "UTC%03d:%02d", utcHour, utcMin);
   		}
   		else
   		{
   			rc = String.format(Locale.US, "UTC+%02d:%02d", utcHour, utcMin);
   		}

   		return rc;
    }
     
    /**
     * Avoids repeating the brand when the model already begins with it, using a case-sensitive
     * match. Manufacturer "Google" with model "Pixel 7" gives "Google Pixel 7"; model "Google
     * Pixel" gives "Google Pixel"; "samsung" with "SM-G" gives "Samsung SM-G".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return model.startsWith(manufacturer) ? capitalize(model) : capitalize(manufacturer) + " " + model;
    }

    /**
     * Uppercases only the first character and leaves the rest as it is; null or empty input
     * becomes an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    
    /**
     * Returns true whenever the system has an active network entry, without asking that network
     * for its connection state.
     */
    public boolean isNetworkConnected()
    {
    	ConnectivityManager cm = (ConnectivityManager) WeakContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    	boolean isConnected = activeNetwork != null;
    	
    	return isConnected;
    }
    
    /**
     * Walks the interfaces and their addresses in enumeration order and returns the first
     * non-loopback IPv4 address as text, skipping IPv6. Returns null when none is found or when
     * listing the interfaces throws SocketException.
     */
    public static String getLocalIpAddress() {
        try {
        	
        	String addr = null;
        	
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {

            	NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                    	
                    	if (inetAddress instanceof Inet4Address) {
                    		addr = inetAddress.getHostAddress();
                    		return addr;
                    	}
                    }
                }
            }
        } catch (SocketException ex) {
        	GCLogger.excp("An exception occured while getting a Local IP-Address. Details: {0}", ex.getMessage());
        }
        return null;
    }
    
    /**
     * Starts from DisplayMetrics, then on API 14 and later asks the display for its full size
     * through reflection. The two SDK ranges do not overlap, so at most one override runs, and if
     * reflection fails the earlier values stay.
     */
    public static Point getScreenResolution() {
        WindowManager wm = (WindowManager) WeakContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        int realWidth = metrics.widthPixels;
        int realHeight = metrics.heightPixels;
        
        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	
            try {
                // getRawWidth and getRawHeight are reached by reflection, and their boxed Integer
                // results are unboxed into the width and height.
                realWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                realHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ex) {
            	GCLogger.excp("An exception occured while getting a screen resolution (API >= 14, SDK_INT < 17). Details: {0}", ex.getMessage());
            }
        }
        
        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	
            try {
                Point realSize = new Point();
                // getRealSize fills the passed Point in place, which is why realSize is read after
                // the invoke call.
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                realWidth = realSize.x;
                realHeight = realSize.y;
            } catch (Exception ex) {
            	GCLogger.excp("An exception occured while getting a screen resolution (API >= 17). Details: {0}", ex.getMessage());
            }
        }

        return new Point(realWidth,realHeight);
    }
    
    /**
     * Returns the process names in the order ActivityManager lists them.
     */
    public static List<String> getRunningProcesses(){
    	
    	List<String> processes = new ArrayList<String>();
    	
    	ActivityManager activityManager = (ActivityManager) WeakContext.getSystemService(Context.ACTIVITY_SERVICE);
    	
    	List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses(); 
		
    	for(ActivityManager.RunningAppProcessInfo task : runningProcesses) {            
    		processes.add(task.processName);
    	}
    	
    	return processes;
    }
    
    /**
     * Turns the latest Wi-Fi scan into WifiData entries that carry the BSSID and signal level,
     * with the other three fields set to WifiData.NOT_AVAIABLE. An empty scan returns null rather
     * than an empty list, so callers must check for null.
     */
    public static List<WifiData> getWifiData(){
    	
    	List<WifiData> lst = null;
    	WifiManager wifiManager = (WifiManager) WeakContext.getSystemService(Context.WIFI_SERVICE);	
   		
   		List<ScanResult> scanResult = wifiManager.getScanResults(); 
   		
   		if (scanResult.size() == 0)
   		{
   			return null;
   		}
   		
   		lst = new ArrayList<WifiData>();
   				
   		for (ScanResult s : scanResult)
   		{
   			// The BSSID is uppercased with Locale.ENGLISH so that the device's locale cannot
   			// change how its letters are mapped.
   			WifiData data = new WifiData(
   					s.BSSID.toUpperCase(Locale.ENGLISH), 
   					s.level, 
   					WifiData.NOT_AVAIABLE, 
   					WifiData.NOT_AVAIABLE, 
   					WifiData.NOT_AVAIABLE);
   			
   			lst.add(data);
   		}
    	
    	return lst;
    }
    
    /**
     * Calls the private, no-argument getEnvironmentPrivate method declared on the object's own
     * runtime class; getDeclaredMethod does not search superclasses. Only the exact result "ane"
     * is passed back. Null, any other value, or any failure (missing method, wrong return type,
     * null obj) yields an empty string.
     */
    public static String tryToExtractEnvironment(Object obj)
    {
    	String environment = "";
    	try
    	{
    		Class<?> classObject = Class.forName(obj.getClass().getName());
    		Method getEnvMethod =  classObject.getDeclaredMethod("getEnvironmentPrivate");
    		getEnvMethod.setAccessible(true);

    		environment = (String) getEnvMethod.invoke(obj);
    		
    		if (environment == null || !environment.equals("ane"))
    		{
    			environment = "";
    		}
    	}
    	catch(Exception e)
    	{
    		GCLogger.excp("An exception occured while extracting environmet. Details: {0}", e.getMessage());
    	}
    	
    	return environment;
    }
    
    /**
     * Encodes with android.util.Base64 using the caller's flags and builds a String in the
     * platform default charset; any exception is swallowed and an empty string returned.
     */
    @SuppressLint("NewApi")
    public static String encodeToBase64(byte[] inputData, int flag){
        
        String encodedString = "";
        try{
            byte[] byteData = Base64.encode(inputData, flag);
            encodedString =  new String(byteData);
        }catch(Exception ex){}
     
        return encodedString;
    }
 
    /**
     * Works like encodeToBase64 in reverse: malformed input makes Base64.decode throw, the
     * exception is swallowed, and the result is an empty string.
     */
    @SuppressLint("NewApi")
	public static String decodeFromBase64(byte[] inputData, int flag){
        
        String decodedString = "";
        try{
            byte[] byteData = Base64.decode(inputData, flag);
            decodedString =  new String(byteData);
        }catch(Exception ex){}
     
        return decodedString;
    }
    
    /**
     * Returns the versionName of the com.google.android.gms package, or "Unknow" when that package
     * is not installed.
     */
    public static String getGooglePlayServicesVersion(){

    	String rc  = "Unknow";
    	Context ctx = WeakContext.getContext();
    	try
    	{
    		PackageInfo packInfo = ctx.getPackageManager().getPackageInfo("com.google.android.gms", 0);
    		rc = packInfo.versionName;
    	}
    	catch (PackageManager.NameNotFoundException e) {

    		e.printStackTrace();
    		GCLogger.excp("Coudln't get Google Play Services verison");
    	}
    	
    	return rc;
    }
   
    /**
     * Absolute tolerance shared by every isEqual overload, and a difference must be strictly below
     * it. For 1.0005 against 1.0 the difference 0.0005 passes; for 1.002 against 1.0 it fails.
     */
    private static final double DELTA = 0.001f;
    public static boolean isEqual(double arg1, double arg2)
    {
    	return Math.abs(arg1 - arg2) < DELTA;
    }
    /**
     * The float difference is widened to double for the comparison with DELTA.
     */
    public static boolean isEqual(float arg1, float arg2)
    {
    	return Math.abs(arg1 - arg2) < DELTA;
    }
    /**
     * Compares altitude, latitude, longitude and accuracy, each with the same tolerance; time,
     * speed, bearing and provider are not compared. A null argument throws.
     */
    public static boolean isEqual(Location arg1, Location arg2)
    {
    	return isEqual (arg1.getAltitude(), arg2.getAltitude()) && 
    		   isEqual (arg1.getLatitude(), arg2.getLatitude()) &&
    		   isEqual (arg1.getLongitude(), arg2.getLongitude()) &&
    		   isEqual (arg1.getAccuracy(), arg2.getAccuracy());
    	
    }
}
