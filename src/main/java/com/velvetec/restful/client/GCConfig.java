/*
 * Holds one compile-time constant, DEBUG, which is set to false.
 */
package com.velvetec.restful.client;

public class GCConfig {
	public static final boolean DEBUG = false;
}
