/*
 * Holds one battery sample: charge level, status, voltage, temperature, technology, health, plug
 * state and the screen, doze, power-save and battery-optimization modes in force when it was
 * taken. The no-argument constructor leaves every field at its "unknown" default (-1, an empty
 * string or an UNKNOWN constant), and the other constructors fill them all at once. toLogString
 * gives the compact tagged form that BatteryTrace posts, and toString gives a readable dump.
 */
package com.tm.monitoring.battery;

import android.os.BatteryManager;

import com.tm.storage.time.TimeFormatter;

public class BatteryInfo
{
	public long						timestamp			= -1;

	public int						level				= -1;

	public int						status				= BatteryManager.BATTERY_STATUS_UNKNOWN;

	public int						voltage				= -1;

	public int						temperature			= -1;

	public String					technology			= "";

	public int						health				= BatteryManager.BATTERY_HEALTH_UNKNOWN;

	public int						plugged				= -1;

	/**
	 * BatteryTrace supplies 1 for screen off and 2 for screen on; 0 is kept when the screen state
	 * has not been read or after a reset.
	 */
	public int						displayState		= 0;

	public DozeMode					dozeMode			= DozeMode.UNKNOWN;

	public PowerSaveMode			powerSaveMode		= PowerSaveMode.UNKNOWN;

	public BatteryOptimization		batteryOptimization	= BatteryOptimization.UNKNOWN;

	public BatteryInfo()
	{
	}

	/**
	 * The scale argument is accepted but not stored, so the level is kept as read and is never
	 * scaled to a percentage.
	 */
	public BatteryInfo(long timestamp, int level, int status, int voltage, int temperature, String technology, int health, int plugged, int scale,
			int displayState, DozeMode dozeMode, PowerSaveMode powerSaveMode, BatteryOptimization batteryOptimization)
	{
		this.timestamp = timestamp;
		this.level = level;
		this.status = status;
		this.voltage = voltage;
		this.temperature = temperature;
		this.technology = technology;
		this.health = health;
		this.plugged = plugged;
		this.displayState = displayState;
		this.dozeMode = dozeMode;
		this.powerSaveMode = powerSaveMode;
		this.batteryOptimization = batteryOptimization;
	}

	/**
	 * Fills the fields this form does not take with defaults: empty technology, unknown health,
	 * plugged -1 and scale -1.
	 */
	public BatteryInfo(long timestamp, int level, int status, int voltage, int temperature, int displayState, DozeMode dozeMode, PowerSaveMode powerSaveMode,
			BatteryOptimization batteryOptimization)
	{
		this(timestamp, level, status, voltage, temperature, "", BatteryManager.BATTERY_HEALTH_UNKNOWN, -1, -1, displayState, dozeMode, powerSaveMode,
				batteryOptimization);
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public int getLevel()
	{
		return level;
	}

	public int getStatus()
	{
		return status;
	}

	public int getVoltage()
	{
		return voltage;
	}

	public int getTemperature()
	{
		return temperature;
	}

	public int getPlugged()
	{
		return plugged;
	}

	public int getDisplayState()
	{
		return displayState;
	}

	public DozeMode getDozeMode()
	{
		return dozeMode;
	}

	public PowerSaveMode getPowerSaveMode()
	{
		return powerSaveMode;
	}

	public BatteryOptimization getBatteryOptimization()
	{
		return batteryOptimization;
	}

	/**
	 * Each value sits in a short tag such as lv{...} inside an outer bi{...}, and the enum modes
	 * are written by their codes. Technology is left out here, while toString includes it.
	 */
	public String toLogString()
	{
		StringBuilder sb = new StringBuilder(128);
		sb.append("bi{").append("t{").append(TimeFormatter.format(timestamp)).append("}").append("lv{").append(level).append("}").append("st{").append(status)
				.append("}").append("vo{").append(voltage).append("}").append("tp{").append(temperature).append("}").append("he{").append(health)
				.append("}").append("pl{").append(plugged).append("}").append("dis{").append(displayState).append("}").append("doz{").append(dozeMode.getCode())
				.append("}").append("psm{").append(powerSaveMode.getCode()).append("}").append("opt{").append(batteryOptimization.getCode()).append("}").append("}");
		return sb.toString();
	}

	@Override
	public String toString()
	{
		// Enum modes are written by their own toString here, not by their codes as in toLogString.
		StringBuilder sb = new StringBuilder(256);
		sb.append("t: ").append(TimeFormatter.format(timestamp)).append(" ");
		sb.append("level: ").append(level).append(" ");
		sb.append("status: ").append(status).append(" ");
		sb.append("voltage: ").append(voltage).append(" ");
		sb.append("temperature: ").append(temperature).append(" ");
		sb.append("technology: ").append(technology).append(" ");
		sb.append("health: ").append(health).append(" ");
		sb.append("plugged: ").append(plugged).append(" ");
		sb.append("displaystate: ").append(displayState).append(" ");
		sb.append("dozeMode: ").append(dozeMode).append(" ");
		sb.append("powerSaveMode ").append(powerSaveMode).append(" ");
		sb.append("batteryOptimization ").append(batteryOptimization).append(" ");
		return sb.toString();
	}
}
