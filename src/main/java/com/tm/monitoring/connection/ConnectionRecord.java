package com.tm.monitoring.connection;

import com.tm.cell.CellLocationInfo;

/**
 * connection record entity
 */

public final class ConnectionRecord {

	public long timestamp;
	/**
	 * Starts non-null, but collectRecord stores null here when data collection is off, so readers
	 * must check.
	 */
	public CellLocationInfo cellInfo = new CellLocationInfo();
	public int netState;
	public int cellCount;
	public String networkName;
	public int duration;
	public long geoCode;
	/**
	 * collectRecord stores the HTTP status here and the error code in packetLoss.
	 */
	public int delay;
	public int packetLoss;
	public int connectionType;


	public long getTimestamp() {
		return timestamp;
	}
	
	public CellLocationInfo getCellInfo() {
		return cellInfo;
	}
	
	public int getNetState() {
		return netState;
	}
	
	public int getCellCount() {
		return cellCount;
	}

	public String getNetworkName()
	{
		return networkName;
	}

	public int getDuration()
	{
		return duration;
	}

	public long getGeoCode() {
		return geoCode;
	}
	
	public int getDelay()
	{
		return delay;
	}

	public int getPacketLoss() {
		return packetLoss;
	}
	
	public int getConnectionType() {
		return connectionType;
	}
}
