/*
 * Reads the telephony service to describe the current cell network for the cell-tower lookup.
 * isPhoneRadioAvailable is true only for a GSM phone. getCellTowerData builds a CellData from the
 * operator code and name, with one CellTower per neighbouring cell. It returns null for CDMA or
 * unknown phone types, for a null or empty neighbour list, and when no operator name is available.
 */
package com.velvetec.location;

import android.content.Context;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import com.velvetec.util.GCLogger;
import com.velvetec.util.WeakContext;

public class VelveTecPhoneManager {

	public static boolean isPhoneRadioAvailable() {
		TelephonyManager manager = (TelephonyManager) WeakContext
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			return true;
		} else {
			return false;
		}
	}

	public static CellData getCellTowerData() {
		CellData cellData = null;
		// Integer.MAX_VALUE marks an unknown code and stays in place when the operator string has
		// fewer than 3 characters.
		int mcc = Integer.MAX_VALUE;
		int mnc = Integer.MAX_VALUE;

		TelephonyManager manager = (TelephonyManager) WeakContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		switch (manager.getPhoneType()) {
		case TelephonyManager.PHONE_TYPE_GSM:
			GCLogger.info("The Phone Type is GSM.");
			
			if (manager.getNeighboringCellInfo() != null) {
				if (manager.getNeighboringCellInfo().size() != 0) {
					String provider = manager.getNetworkOperatorName();
					if (provider == null)
					{
						GCLogger.info("The telephony manager couldn't get a Network Operator Name.");
						return null;
					}

					String networkOperator = manager.getNetworkOperator();
					if (networkOperator != null && networkOperator.length() >= 3) {
						// The first three digits are the country code and the rest the network
						// code, so "123456" gives 123 and 456.
						mcc = Integer.parseInt(networkOperator.substring(0, 3));
						mnc = Integer.parseInt(networkOperator.substring(3));
					}
					cellData = new CellData(mcc, mnc, "gsm", provider);
					for (NeighboringCellInfo cellInfo : manager
							.getNeighboringCellInfo()) {
						int signalStrength = Integer.MAX_VALUE;
						
						if (NeighboringCellInfo.UNKNOWN_RSSI != cellInfo.getRssi())
						{
							// Converts the reported RSSI in ASU steps to dBm; for example, 10
							// becomes -113 + 20 = -93.
							signalStrength = -113
									+ 2 * cellInfo.getRssi();
						}
						// The remaining values are passed as Integer.MAX_VALUE, meaning not known.
						CellTower cellTower = new CellTower(
								cellInfo.getCid(), cellInfo.getLac(), mcc, mnc, Integer.MAX_VALUE,
								signalStrength, Integer.MAX_VALUE);
						cellData.addCellTower(cellTower);
					}
				} else {
					GCLogger.warn("Couldn't get a list of Cell Towers. The list is empty.");
				}
			} else {
				GCLogger.warn("Couldn't get a list of Cell Towers. The list is NULL.");
			}
			break;
		case TelephonyManager.PHONE_TYPE_CDMA:
			GCLogger.warn("The telephony manager has a CDMA Type, but this type is not supported by the system.");
			break;
		default:
			GCLogger.warn("The telephony manager has no support of any Radio Type.");
			break;
		}
		return cellData;
	}
}
