/*
 * Pairs a provider name with a fix, both set at construction; maps of these reach the engine when
 * the request is sent.
 */
package com.velvetec.core;

import android.location.Location;

/** One fix and the provider that gave it. */
public class LocationData {
	private final String locationProvider;
	private final Location location;

	public LocationData(String locationProvider, Location location) {
		this.locationProvider = locationProvider;
		this.location = location;
	}

	public String getLocationProvider() {
		return locationProvider;
	}

	public Location getLocation() {
		return location;
	}
}
