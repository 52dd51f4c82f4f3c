/*
 * A checked exception for request and license setup errors that carries only a message.
 */
package com.velvetec.client;

public class VelveTecClientException extends Exception {
	public VelveTecClientException(String message) {
		super(message);
	}
}
