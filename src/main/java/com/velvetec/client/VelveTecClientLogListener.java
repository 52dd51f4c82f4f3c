/*
 * A callback for log lines, each tagged with one of three levels.
 */
package com.velvetec.client;

public interface VelveTecClientLogListener {
	enum LogLevel { INFO, WARNING, ERROR }

	void onLogUpdated(LogLevel level, String message);
}
