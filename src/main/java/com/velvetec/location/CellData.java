/*
 * Network-level cell info: the country and network codes, radio type and carrier are set once,
 * plus a list of towers that grows through addCellTower.
 */
package com.velvetec.location;

import java.util.ArrayList;
import java.util.List;

/** The serving network and the cell towers the phone sees. */
public class CellData {
	private final int mobileCountryCode;
	private final int mobileNetworkCode;
	private final String radioType;
	private final String carrier;
	/**
	 * Starts empty, and only addCellTower adds to it.
	 */
	private final List<CellTower> cellTowers = new ArrayList<CellTower>();

	public CellData(int mobileCountryCode, int mobileNetworkCode, String radioType, String carrier) {
		this.mobileCountryCode = mobileCountryCode;
		this.mobileNetworkCode = mobileNetworkCode;
		this.radioType = radioType;
		this.carrier = carrier;
	}

	public void addCellTower(CellTower cellTower) {
		cellTowers.add(cellTower);
	}

	public int getMobileCountryCode() {
		return mobileCountryCode;
	}

	public int getMobileNetworkCode() {
		return mobileNetworkCode;
	}

	public String getRadioType() {
		return radioType;
	}

	public String getCarrier() {
		return carrier;
	}

	public List<CellTower> getCellTowers() {
		// Returns the live list, not a copy, so any change the caller makes to it changes this
		// object.
		return cellTowers;
	}
}
