/*
 * Receives the outcome of a request: either the packed reply, or an Error with its text.
 */
package com.velvetec.client;

public interface VelveTecClientListener {
	/** @param packet the engine's reply, packed for the operator's server */
	void onGeolocationAvailable(String packet);

	void onGeolocationFailed(Error error, String message);
}
