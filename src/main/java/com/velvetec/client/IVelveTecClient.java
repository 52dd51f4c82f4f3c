/*
 * The client contract: a single geolocation request call and the location service types that
 * request checks.
 */
package com.velvetec.client;

public interface IVelveTecClient {
	enum LocationServiceType { GPS_LOCATION, WIFI_AND_MOBILE_NETWORK_LOCATION }

	void requestGeolocation() throws VelveTecClientException;
}
