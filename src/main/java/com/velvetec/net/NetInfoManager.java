package com.velvetec.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.velvetec.util.WeakContext;

/**
 * A manager to get the information about current network connection of the
 * device running the VelveTec SDK and Android platform under it.
 */
public class NetInfoManager {

	private int errorCode = 0;
	
	/**
	 * Get the MAC address of the device's WiFi interface.
	 * @return The MAC address as a string, or an empty string if it is not available.
	 */
	public static String getDeviceMACAddress(){
		// Returns "" both when Wi-Fi info is unavailable and when it reports no MAC. The Wi-Fi
		// service is queried up to three times.
		return getWiFiInfo() != null ? 
				(getWiFiInfo().getMacAddress() == null ? "" : getWiFiInfo().getMacAddress()) : "";
	}
	
	/**
	 * Get the WiFi IP address of the device running this SDK.
	 * @return The IP address of the default WiFi connection as a string or null if
     * there is no WiFi information available.
	 */
	public String getDeviceIPAddress(){
		String ipAddress = null;
		if( getWiFiInfo()!=null ) {
			ipAddress = Formatter.formatIpAddress(getWiFiInfo().getIpAddress());
		}
		return ipAddress;
	}
	
	/**
	 * Get a flag showing if WiFi is turned on.
	 * @return The boolean value indicating if WiFi is turned on.
	 */
	public boolean isWiFiTurnedOn() {
		WifiManager wiFiManager = (WifiManager) WeakContext.getSystemService( Context.WIFI_SERVICE );
		return wiFiManager!=null && wiFiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED;
	}

	/**
	 * Returns null when WeakContext provides no Wi-Fi service.
	 */
	private static WifiInfo getWiFiInfo() {
		WifiManager wiFiManager = (WifiManager) WeakContext.getSystemService( Context.WIFI_SERVICE );
		return wiFiManager!=null ? wiFiManager.getConnectionInfo() : null;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	
}
