/*
 * Pairs each outcome with a numeric code and default text, with NONE at 0 and failures in the 600
 * range. The client falls back to getMessage when the engine sends no text of its own.
 */
package com.velvetec.client;

/**
 * Result codes of a geolocation transaction; the values are the client codes of
 * GeoClientEngine.ServerError.
 */
public enum Error {
	NONE(0, "No error"),
	UNEXPECTED(600, "Unexpected error"),
	NETWORK_CONNECTION(602, "No network connection"),
	SERVER_COMMUNICATION(603, "The geolocation service could not be reached"),
	CLIENT_SUSPENDED(604, "The client is suspended"),
	DISABLED_SOLUTION(605, "The solution is disabled"),
	INVALID_LICENSE_FORMAT(606, "The license could not be read"),
	CLIENT_LICENSE_UNAUTHORIZED(607, "The license is not authorized"),
	LICENSE_EXPIRED(608, "The license has expired"),
	INVALID_CUSTOM_FIELDS(609, "Invalid custom fields");

	/**
	 * finish logs this code next to the message when a request fails.
	 */
	private final int code;
	private final String message;

	Error(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
