/*
 * Records battery samples from battery intents and keeps them in a timestamp-keyed trace, which is
 * first restored from the database. A sample is only added when the status changes or the level
 * moves by at least the configured threshold, and each added sample is also posted as a "BAT"
 * message. For sending, prepareSend copies entries at or after nextSampleTime into unsentTrace;
 * after a successful database store, flushPending moves nextSampleTime past them, persists it and
 * prunes entries more than 35 days old. The screen, doze, power-save and optimization states are
 * static and shared, set both by listener callbacks and by refreshPowerStates.
 */
package com.tm.monitoring.battery;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.tm.time.Clock;
import com.tm.events.PowerStateListener;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitorListener;
import com.tm.o.prefs.AppSettings;
import com.tm.storage.BatteryStatusUtil;
import com.tm.storage.Database;
import com.tm.storage.Logger;
import com.tm.storage.TraceSender;

import java.util.Set;
import java.util.TreeMap;

public class BatteryTrace implements TraceSender, PowerStateListener, MonitorListener
{

	/**
	 * Static and shared by all instances; every sample built from an intent copies these four
	 * states.
	 */
	public static int						displayState		= 0;

	public static PowerSaveMode				powerSaveMode		= PowerSaveMode.UNKNOWN;

	public static DozeMode					dozeMode			= DozeMode.UNKNOWN;

	public static BatteryOptimization		batteryOptimization	= BatteryOptimization.UNKNOWN;

	/**
	 * Entries selected by prepareSend and waiting for onDatabaseChanged to store them; cleared
	 * before each new selection.
	 */
	public TreeMap<Long, BatteryInfo>		unsentTrace;

	public BatteryInfo						lastInfo;

	/**
	 * Lowest timestamp still to be sent; entries with keys below it have already been stored.
	 */
	public long								nextSampleTime;

	public int								lastStatus;

	public Integer							lastLevel;

	public TreeMap<Long, BatteryInfo>		trace;

	/**
	 * Minimum level change, in the intent's level units, that records a new sample when the status
	 * is unchanged.
	 */
	public final int						levelThreshold;

	public BatteryTrace()
	{
		unsentTrace = new TreeMap<Long, BatteryInfo>();
		lastInfo = null;
		nextSampleTime = 0;
		lastStatus = -1;
		lastLevel = null;
		trace = restoreTrace();
		Monitor.getInstance().getPowerStateDispatcher().addListener(this);
		// Starts from the persisted send position, then moves it past the newest restored entry if
		// that entry is not already behind it.
		nextSampleTime = AppSettings.getLastDbStoreTransaction();
		updateNextSampleTime();
		levelThreshold = Monitor.getConfig().getBatteryLevelThreshold();
	}

	public final void updateNextSampleTime()
	{
		if (!trace.isEmpty())
		{
			long maxTime = trace.lastKey();
			if (maxTime >= nextSampleTime)
			{
				// For example, with a last key of 50000 and nextSampleTime 40000, this becomes
				// 60000; with nextSampleTime 70000 nothing changes.
				nextSampleTime = maxTime + 10000L;
			}
		}
	}

	/**
	 * A null intent gives a default BatteryInfo with every field unknown. Otherwise the power
	 * states are read again first, so the sample takes current values rather than the last
	 * callback values.
	 */
	public static BatteryInfo buildBatteryInfo(Intent batteryIntent)
	{
		if (null != batteryIntent)
		{
			int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
			int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
			String technology = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			if (technology == null)
			{
				technology = "";
			}
			int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
			int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			refreshPowerStates();
			return new BatteryInfo(Clock.now(), level, status, voltage, temperature, technology, health, plugged, scale, displayState, dozeMode,
					powerSaveMode, batteryOptimization);
		}
		return new BatteryInfo();
	}

	public static void refreshPowerStates()
	{
		displayState = BatteryStatusUtil.isScreenOn() ? 2 : 1;
		powerSaveMode = BatteryStatusUtil.isPowerSaveMode() ? PowerSaveMode.ACTIVE : PowerSaveMode.INACTIVE;
		dozeMode = BatteryStatusUtil.isDeviceIdle() ? DozeMode.ACTIVE : DozeMode.INACTIVE;
		// Optimization counts as INACTIVE when the app is exempt from battery optimizations, and
		// ACTIVE otherwise.
		batteryOptimization = BatteryStatusUtil.isIgnoringBatteryOptimizations() ? BatteryOptimization.INACTIVE : BatteryOptimization.ACTIVE;
	}

	public void handleBatteryIntent(Intent batteryIntent)
	{
		if (batteryIntent == null)
		{
			return;
		}
		try
		{
			lastInfo = buildBatteryInfo(batteryIntent);
			int newStatus = lastInfo.getStatus();
			int newLevel = lastInfo.getLevel();
			// Record only when the status changes or the level moved by at least the threshold.
			boolean save = false;
			if (lastStatus != newStatus)
			{
				lastStatus = newStatus;
				save = true;
			}
			// lastInfo is always replaced, even when nothing is saved. The first level always
			// saves; after that, with threshold 5 and lastLevel 80, a level of 76 is skipped and
			// 75 saves and becomes the new lastLevel.
			if (lastLevel == null)
			{
				lastLevel = newLevel;
				save = true;
			}
			else if (Math.abs(lastLevel - newLevel) >= levelThreshold)
			{
				lastLevel = newLevel;
				save = true;
			}
			if (save)
			{
				addToTrace(lastInfo);
				saveTrace(lastInfo);
			}
		}
		catch (Exception e)
		{
			Monitor.logException(e);
		}
	}

	public BatteryInfo getCurrentBatteryInfo()
	{
		if (lastInfo == null)
		{
			return readBatteryInfo();
		}
		else
		{
			return lastInfo;
		}
	}

	public static BatteryInfo readBatteryInfo()
	{
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver returns the sticky battery intent without registering anything.
		// It can be null, which buildBatteryInfo turns into a default sample.
		Intent batteryStatus = Monitor.getContext().registerReceiver(null, ifilter);
		return buildBatteryInfo(batteryStatus);
	}

	public void addToTrace(BatteryInfo info)
	{
		// Keyed by timestamp, so a second sample in the same millisecond replaces the first.
		trace.put(info.getTimestamp(), info);
	}

	public void onScreenOn()
	{
		displayState = 2;
	}

	public void onScreenOff()
	{
		displayState = 1;
	}

	public void reset()
	{
		nextSampleTime = 0;
		AppSettings.setLastDbStoreTransaction(nextSampleTime);
		displayState = 0;
		trace.clear();
		unsentTrace.clear();
	}

	public void removeOldEntries(long lastTransmission)
	{
		TreeMap<Long, BatteryInfo> tobeRemoved = new TreeMap<Long, BatteryInfo>();
		// headMap is exclusive, so entries older than 35 days before lastTransmission are copied
		// first and removed afterwards, which avoids changing trace while iterating its view.
		tobeRemoved.putAll(trace.headMap(lastTransmission - 35 * 24 * 60 * 60 * 1000L));
		if (tobeRemoved.size() > 0)
		{
			Set<Long> keys = tobeRemoved.keySet();
			for (Long time : keys)
			{
				trace.remove(time);
			}
		}
	}

	public final TreeMap<Long, BatteryInfo> restoreTrace()
	{
		try
		{
			Database db = Monitor.getDatabase();
			if (db != null)
			{
				return db.loadBatteryTrace();
			}
		}
		catch (Exception e)
		{
			Logger.error("RO.BatteryTrace", e, "restore from database: BatteryTrace");
		}
		return new TreeMap<Long, BatteryInfo>();
	}

	public final void saveTrace(BatteryInfo info)
	{
		if (Monitor.getInstance() != null && info != null)
		{
			StringBuilder sb = new StringBuilder(128);
			// The "v{1}" version tag is put in front of the tagged log form.
			sb.append(getVersion()).append(info.toLogString());
			Monitor.getInstance().postMessage(getName(), sb.toString());
		}
	}

	@Override
	public void onDatabaseChanged(Database db)
	{
		// The send position only advances when the store reports success; on failure the same
		// entries are selected again by the next prepareSend.
		if (db.storeEntries(unsentTrace, 35))
		{
			flushPending();
		}
	}

	@Override
	public boolean prepareSend()
	{
		unsentTrace.clear();
		// tailMap is inclusive, so an entry stamped exactly at nextSampleTime is sent.
		unsentTrace.putAll(trace.tailMap(nextSampleTime));
		return true;
	}

	@Override
	public void clearPending()
	{
		unsentTrace.clear();
	}

	public final void flushPending()
	{
		if (unsentTrace.size() > 0)
		{
			// Adding 1 to the newest sent key excludes that key from the next inclusive tailMap,
			// so no entry is sent twice.
			nextSampleTime = unsentTrace.lastKey() + 1;
			AppSettings.setLastDbStoreTransaction(nextSampleTime);
			removeOldEntries(nextSampleTime);
		}
	}

	@Override
	public void onIdleStateChanged(DozeMode mode)
	{
		BatteryTrace.dozeMode = mode;
	}

	@Override
	public void onPowerSaveStateChanged(PowerSaveMode mode)
	{
		BatteryTrace.powerSaveMode = mode;
	}

	@Override
	public String getName()
	{
		return "BAT";
	}

	@Override
	public String getVersion()
	{
		return "v{1}";
	}

	@Override
	public MonitorListener.BuilderFactory getBuilderFactory()
	{
		return null;
	}
}
