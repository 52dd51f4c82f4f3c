/*
 * Holds one tower's measurements, all set at construction, and each getter has a matching
 * has-check that tests for the absent marker.
 */
package com.velvetec.location;

/** One cell tower; as in WifiData, Integer.MAX_VALUE marks a value that is absent. */
public class CellTower {
	private final int cellId;
	private final int locationAreaCode;
	private final int mobileCountryCode;
	private final int mobileNetworkCode;
	private final int age;
	private final int signalStrength;
	private final int timingAdvance;

	/**
	 * Callers pass Integer.MAX_VALUE for any value they don't have; nothing here checks or
	 * converts it.
	 */
	public CellTower(int cellId, int locationAreaCode, int mobileCountryCode, int mobileNetworkCode,
			int age, int signalStrength, int timingAdvance) {
		this.cellId = cellId;
		this.locationAreaCode = locationAreaCode;
		this.mobileCountryCode = mobileCountryCode;
		this.mobileNetworkCode = mobileNetworkCode;
		this.age = age;
		this.signalStrength = signalStrength;
		this.timingAdvance = timingAdvance;
	}

	/**
	 * Check has before get, because the getter returns the marker itself when a value is absent:
	 * getCellId gives 2147483647 when hasCellId is false.
	 */
	public boolean hasCellId() { return cellId != Integer.MAX_VALUE; }
	public int getCellId() { return cellId; }
	public boolean hasLocationAreaCode() { return locationAreaCode != Integer.MAX_VALUE; }
	public int getLocationAreaCode() { return locationAreaCode; }
	public boolean hasMobileCountryCode() { return mobileCountryCode != Integer.MAX_VALUE; }
	public int getMobileCountryCode() { return mobileCountryCode; }
	public boolean hasMobileNetworkCode() { return mobileNetworkCode != Integer.MAX_VALUE; }
	public int getMobileNetworkCode() { return mobileNetworkCode; }
	/**
	 * Age uses the same marker, so a real age equal to Integer.MAX_VALUE would read as absent.
	 */
	public boolean hasAge() { return age != Integer.MAX_VALUE; }
	public int getAge() { return age; }
	/**
	 * A marker-valued signal strength is not a real reading, so test hasSignalStrength before
	 * using it in any calculation.
	 */
	public boolean hasSignalStrength() { return signalStrength != Integer.MAX_VALUE; }
	public int getSignalStrength() { return signalStrength; }
	/**
	 * Timing advance follows the same rule, and an absent one must not be treated as zero
	 * distance.
	 */
	public boolean hasTimingAdvance() { return timingAdvance != Integer.MAX_VALUE; }
	public int getTimingAdvance() { return timingAdvance; }
}
