/*
 * Lets the app react to switched-off location services and decide whether the request stops there.
 */
package com.velvetec.client;

import java.util.Set;

public interface VelveTecClientDeviceConfigListener {
	/**
	 * @param types the location services that are switched off
	 * @return true when the app handles it, which ends the request
	 */
	boolean onLocationServicesDisabled(Set<IVelveTecClient.LocationServiceType> types);
}
