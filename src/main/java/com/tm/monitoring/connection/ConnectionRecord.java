/*
 * Plain data holder for the outcome of one connection test: ConnectionTester.collectRecord creates
 * it, assigns the public fields directly and passes it to Database.insert, and the getters only
 * return those fields.
 */
package com.tm.monitoring.connection;

import com.tm.cell.CellLocationInfo;

/**
 * connection record entity
 */

public final class ConnectionRecord {

	public long timestamp;
	/**
	 * Starts as an empty CellLocationInfo, but collectRecord assigns null here when data
	 * collection is disabled, so callers of getCellInfo must handle null.
	 */
	public CellLocationInfo cellInfo = new CellLocationInfo();
	public int signalLevel;
	public int networkType;
	public String networkName;
	public int handshakeDuration;
	public long geoCode;
	public int httpCode;
	public int errorCode;
	public int connectionType;


	public long getTimestamp() {
		return timestamp;
	}
	
	public CellLocationInfo getCellInfo() {
		return cellInfo;
	}
	
	public int getSignalLevel() {
		return signalLevel;
	}
	
	public int getNetworkType() {
		return networkType;
	}

	public String getNetworkName()
	{
		return networkName;
	}

	public int getHandshakeDuration()
	{
		return handshakeDuration;
	}

	public long getGeoCode() {
		return geoCode;
	}
	
	public int getHttpCode()
	{
		return httpCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
	
	public int getConnectionType() {
		return connectionType;
	}
}
