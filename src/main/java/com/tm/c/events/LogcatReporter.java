/*
 * Logs each event's text at info level through the SDK's Logger, under one fixed tag.
 */
package com.tm.c.events;

import com.tm.autotest.TelemetryEvent;
import com.tm.storage.Logger;

/**
 * Writes the telemetry events of generated calls to the device log.
 */
public class LogcatReporter {

	private static final String TAG = "RO.Logat";

	public void logDebug(TelemetryEvent event) {
		Logger.info(TAG, event.toString());
	}
}
