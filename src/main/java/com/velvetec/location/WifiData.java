/*
 * Holds one wifi access point reading: MAC address, signal strength, age, signal-to-noise ratio
 * and channel, all set in the constructor with no setters. An int field equal to NOT_AVAIABLE
 * (Integer.MAX_VALUE) means the value is unknown, and the matching has method reports false for
 * it.
 */
package com.velvetec.location;

public class WifiData {
	public static final int NOT_AVAIABLE = Integer.MAX_VALUE;

	private String macAddress = "";
	private int signalStrength;
	private int _age;
	private int signalToNoiseRatio;
	private int channel;

	public WifiData(String macAddr, int signStr, int age, int signalToNoise, int ch) {
		macAddress = macAddr;
		signalStrength = signStr;
		_age = age;
		signalToNoiseRatio = signalToNoise;
		channel = ch;
	}

	/**
	 * A null or empty address counts as absent.
	 */
	public boolean hasMacAddress() {
		return (macAddress != null && !macAddress.isEmpty());
	}

	public String getMacAddress() {
		return macAddress;
	}

	public boolean hasSignalStrength() {
		return (NOT_AVAIABLE != signalStrength);
	}

	public int getSignalStrength() {
		return signalStrength;
	}

	public boolean hasAge() {
		return (NOT_AVAIABLE != _age);
	}

	public int getAge() {
		return _age;
	}

	public boolean hasSignalToNoiseRatio() {
		return (NOT_AVAIABLE != signalToNoiseRatio);
	}

	public int getSignalToNoiseRatio() {
		return signalToNoiseRatio;
	}

	public boolean hasChannel() {
		return (NOT_AVAIABLE != channel);
	}

	public int getChannel() {
		return channel;
	}
}
