/*
 * Returns a new random UUID as its 36-character hyphenated string.
 */
package com.velvetec.util;

import java.util.UUID;

public class GUIDGenerator {
	public static String getGUID() {
		return UUID.randomUUID().toString();
	}
}
