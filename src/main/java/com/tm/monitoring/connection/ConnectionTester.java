/*
 * Decides when to run a periodic connectivity test, runs it, and records the outcome as a log
 * message and a database row. onTrigger samples Wi-Fi, mobile and data-saver state and, once the
 * interval from getTaskTime has passed or data saver has just turned off, adds a PRE log entry. It
 * then either starts a ConnectionTestTask on a new thread or calls finishTest at once with an
 * empty result. The task reports back through onTestFinished to finishTest, which adds a POST
 * entry, computes postState, posts the "conn{...}" summary and stores a ConnectionRecord.
 * pendingLogs, the state fields and currentCell are shared between the trigger thread and the
 * reporting thread.
 */
package com.tm.monitoring.connection;

import android.location.Location;
import android.os.Build;

import com.tm.network.NetworkType;
import com.tm.storage.BatteryStatusUtil;
import com.tm.storage.ByteEncoder;
import com.tm.storage.Database;
import com.tm.storage.Logger;
import com.tm.core.CellInfoProvider;
import com.tm.time.Clock;
import com.tm.cell.CellLocationInfo;
import com.tm.cell.CellSnapshot;
import com.tm.device.network.SimInfo;
import com.tm.device2.DeviceInfo;
import com.tm.json.JsonMessage;
import com.tm.events.CellEventListener;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitorListener;
import com.tm.monitoring.ReportMode;
import com.tm.netinfo.OutOfServiceStates;
import com.tm.speedtest.result.ConnectionResult;
import com.tm.store.RecordStore;
import com.tm.v.signal.CellSignal;
import com.tm.schedule.task.ConnectionTask;

import java.util.Map;
import java.util.TreeMap;

public class ConnectionTester implements CellEventListener, MonitorListener {
	public final Monitor monitor;
	/**
	 * Encodes the network state before the test: 2 none, 0 Wi-Fi, 1 mobile (overrides Wi-Fi), -1
	 * when exactly one out-of-service state is counted (overrides both); postState uses the same
	 * codes after the test.
	 */
	public int preState;
	public int postState;
	public int wifiOn;
	public int mobileOn;
	public int rossStatus;
	public int backgroundFlag;
	public long elapsedTime;
	public long totalTime;
	public long lastTime;
	public long lastCounter;
	public CellSignal currentCell = null;
	public String trigger = null;
	public final String version;
	public boolean dataMode = false;
	/**
	 * Keyed by Clock.now() in milliseconds, so two entries added in the same millisecond replace
	 * each other.
	 */
	public TreeMap<Long, String> pendingLogs = new TreeMap<>();

	public ConnectionTester(Monitor monitor) {
		this.monitor = monitor;
		// Both reference times are backdated by half an hour.
		this.lastTime = Clock.elapsedRealtime() - getHourInMillis() / 2;
		this.lastCounter = Clock.uptime() - getHourInMillis() / 2;
		// The server URL is captured once here, so later config changes do not show in getVersion.
		this.version = "v{11}" + "url{" + getServerUrl() + "}";

		this.monitor.addMonitorListener(this);
	}

	public void startTest(long scheduleTime) {
		// Listens for cell events only while a test runs, so onCellSignalChanged can capture the
		// data cell; finishTest removes the listener.
		monitor.getRoObserver().addListener(this);
		currentCell = null;

		// A completed task forces report mode 3; otherwise the auto-report mode is applied only
		// when auto-reporting is enabled.
		boolean hasTask = hasTask(Clock.now(), mobileOn, wifiOn);

		if (hasTask) {
			monitor.setReportMode(3);
		} else {
			if (Monitor.getReportMode().isAutoReportEnabled()) {
				monitor.setReportMode(Monitor.getReportMode().getAutoReportMode());
			}
		}

		ConnectionTestTask task = new ConnectionTestTask(this, getServerUrl(), scheduleTime);

		// A new thread per test, since the task blocks on network I/O.
		Thread thread = new Thread(task);
		thread.start();
	}

	public void finishTest(long time, ConnectionResult result) {
		try {
			Logger.info("RO.ConnSetups", "Stop connection test");

			// The POST entry and postState must be set before logResult, because appendPendingLogs
			// emits and then clears the pending entries and appendPrePostState reads postState.
			addLogEntry(ReportMode.ReportModeType.POST, time);
			updatePostState();

			monitor.getRoObserver().removeListener(this);

			// Generate summary log
			logResult(result, time);

			// Insert connection record
			collectRecord(result, time);
		} catch (Exception e) {
			Monitor.logException(e);
		}
	}

	/**
	 * Produces conn{result, atpre/atpost, pending logs, operator name, device state, optional
	 * ross, dp/tg/tt, optional tsk, dm/ldm} and posts it under the name "ConnSetups".
	 */
	public final void logResult(ConnectionResult result, long time) {
		final StringBuilder builder = new StringBuilder();
		builder.append("conn{");
		builder.append(result.toLogMessage());
		appendPrePostState(builder);
		appendPendingLogs(builder);
		appendOperator(builder);
		appendDeviceInfo(builder);
		appendRossInfo(builder);
		appendStateInfo(builder);
		appendTask(builder, time);
		appendDataMode(builder);
		builder.append("}");

		monitor.postMessage(getName(), builder.toString());
	}

	public final void appendStateInfo(final StringBuilder builder) {
		builder.append("dp{");
		builder.append(monitor.getDataPlan().isEnabled() ? "1" : "0");
		builder.append("}");

		if (trigger != null) {
			builder.append("tg{");
			builder.append(trigger);
			builder.append("}");
		}

		builder.append("tt{");
		builder.append(elapsedTime);
		builder.append("|");
		builder.append(totalTime);
		builder.append("}");
	}

	public final void appendRossInfo(final StringBuilder builder) {
		final OutOfServiceStates info = monitor.getOutOfServiceStates();
		// Left out entirely when there are no out-of-service states.
		if (info != null && info.getCount() != 0) {
			final JsonMessage json = new JsonMessage();
			info.toJson(json);
			builder.append("ross{");
			builder.append(json.toString());
			builder.append("}");
		}
	}

	public final void appendOperator(final StringBuilder builder) {
		builder.append(DeviceInfo.getSimInfo().getNetworkOperatorName());
	}

	public final void appendDeviceInfo(final StringBuilder builder) {
		builder.append(Monitor.getInstance().getDeviceState().toLogString());
	}

	public final void updatePostState() {
		boolean wifiConnected = CellInfoProvider.isWifiConnected();
		boolean mobileConnected = CellInfoProvider.isMobileConnected(false);
		int wifiStatus = wifiConnected ? 1 : 0;
		int mobileStatus = mobileConnected ? 1 : 0;
		// Same precedence as preState in onTrigger: mobile overrides Wi-Fi, and an out-of-service
		// count of 1 overrides both.
		postState = 2;
		if (wifiStatus > 0)
			postState = 0;
		if (mobileStatus > 0)
			postState = 1;
		if (rossStatus == 1)
			postState = -1;

	}

	public final void appendDataMode(final StringBuilder builder) {
		builder.append("dm{");
		builder.append(dataMode ? "1" : "0");
		builder.append("}");

		builder.append("ldm{");
		builder.append(BatteryStatusUtil.isPowerSaveMode() ? "1" : "0");
		builder.append("}");
	}

	public final void appendTask(final StringBuilder builder, long time) {
		// Uses mobileOn and wifiOn from the last trigger, not the state at finish time.
		final ConnectionTask task = findTask(time, mobileOn, wifiOn);
		if (task != null) {
			builder.append("tsk{");
			builder.append(task.getTaskName());
			builder.append("#");
			builder.append(task.getInterval());
			builder.append("#");
			// This field is always the one-hour default, not the task's own interval.
			builder.append(getHourInMillis());
			builder.append("#");
			builder.append(task.isCompleted() ? 1 : 0);
			builder.append("}");
		}
	}

	public final void collectRecord(final ConnectionResult result, long time) {
		SimInfo simInfo = DeviceInfo.getSimInfo();
		CellLocationInfo cellInfo = null;
		long geo = 0;

		if (Monitor.getReportMode().isDataCollectionEnabled()) {
			cellInfo = simInfo.getCellLocationInfo();
		}

		Location location = Monitor.getLastLocation();
		// A location is used only if it is less than two minutes old (120000 ms); otherwise geo
		// stays 0.
		if (location != null && Clock.now() - location.getTime() < 1000 * 60 * 2) {
			double lat = location.getLatitude();
			double lon = location.getLongitude();
			float acc = -1;

			if (location.hasAccuracy())
				acc = location.getAccuracy();

			String provider = location.getProvider();
			geo = ByteEncoder.encodeGeoCode(lat, lon);
		}

		int signal = 0;
		// -1 marks that no data-cell signal has been captured.
		if (currentCell != null)
			signal = currentCell.getSignalLevel();
		else
			signal = -1;

		final ConnectionRecord connRecord = new ConnectionRecord();
		connRecord.timestamp = time;

		// When data collection is disabled cellInfo is null, giving an empty network name, network
		// type 0 and a null cellInfo in the record.
		connRecord.networkName = cellInfo == null ? "" : cellInfo.getOperatorInfo().getName();
		connRecord.networkType = cellInfo == null ? 0 : cellInfo.getNetworkTypeCode();
		connRecord.cellInfo = cellInfo;
		connRecord.signalLevel = signal;
		connRecord.geoCode = geo;
		connRecord.handshakeDuration = result.getTcpHandshakeDuration();
		final long totalDuration = result.getTotalDuration();
		connRecord.errorCode = result.getErrorCode();
		connRecord.httpCode = result.getHttpCode();
		final long contentLength = result.getContentLength();
		final String message = result.getErrorMessage();
		// Uses the Wi-Fi code when the pre-test state was Wi-Fi, otherwise the network type
		// current at record time.
		connRecord.connectionType = preState == 0 ? NetworkType.NetworkCodeEntry.WIFI.getCode()
				: CellInfoProvider.getNetworkTypeCode();

		final Database database = Monitor.getDatabase();
		if (database != null) {
			database.insert(connRecord);
			database.deleteConnectionsOlderThan(60);
		}
	}

	public final void appendPrePostState(final StringBuilder builder) {
		builder.append("atpre{");
		builder.append(preState);
		builder.append("}");

		builder.append("atpost{");
		builder.append(postState);
		builder.append("}");
	}

	/**
	 * Keeps an entry only if its key is more than 1000 ms after the previously kept one. For
	 * example, keys 5000, 5400 and 6200 keep 5000 and 6200. The map is cleared afterwards so each
	 * entry is emitted once.
	 */
	public final synchronized void appendPendingLogs(final StringBuilder builder){
		if (pendingLogs!=null) {
			long previous = 0;
			for (Map.Entry<Long, String> entry : pendingLogs.entrySet()) {
				if (entry.getKey() - previous > 1000) {
					previous = entry.getKey();
					builder.append(entry.getValue());
				}
			}
			pendingLogs.clear();
		}
	}

	@Override
	public void onCellSignalChanged(CellSignal cell, int type) {
		try {
			// Only cells carrying a data connection are kept for the signal level.
			if (cell.hasConnectionType(CellSnapshot.ConnectionType.DATA)) {
				currentCell = cell;
			}
		} catch (Exception e) {
			Monitor.logException(e);
		}
	}

	@Override
	public String getName() {
		return "ConnSetups";
	}

	@Override
	public MonitorListener.BuilderFactory getBuilderFactory() {
		return null;
	}

	public synchronized void onTrigger(long time, String triggerName) {
		trigger = triggerName;

		long elapsed = time - lastTime;
		long now = Clock.now();

		wifiOn = CellInfoProvider.isWifiConnected() ? 1 : 0;
		mobileOn = CellInfoProvider.isCellularAvailable(true) ? 1 : 0;

		backgroundFlag = CellInfoProvider.isBackgroundDataEnabled() ? 1 : 0;

		boolean dataModeWasActive = dataMode;
		dataMode = BatteryStatusUtil.isDataSaverEnabled();

		// True only on Android N or later when data saver was on at the previous trigger and is
		// off now; this forces a test regardless of the interval.
		boolean dataModeChanged = (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.N && dataModeWasActive && !dataMode);

		// The interval is the task's interval or one hour; for example, with the one-hour default,
		// triggers less than 3600000 ms after lastTime do nothing.
		if (dataModeChanged || elapsed >= getTaskTime(this, now, mobileOn, wifiOn)) {
			lastTime = time;
			elapsedTime = elapsed;
			long current = Clock.uptime();
			totalTime = current - lastCounter;
			lastCounter = current;
			boolean enabled = true;
			OutOfServiceStates info = monitor.getOutOfServiceStates();

			rossStatus = 0;

			if (info != null) {
				rossStatus = info.getCount();
			}
			preState = 2;

			// Each connected transport must have its test type enabled; for example, with both
			// Wi-Fi and mobile on, both flags must be true.
			if (wifiOn > 0) {
				enabled &= isWifiTestEnabled();
				preState = 0;
			}



			if (mobileOn > 0) {
				enabled &= isCellTestEnabled();
				preState = 1;
			}

			if (rossStatus == 1) {
				preState = -1;
			}

			// True when Wi-Fi is off, background data is enabled and background tests are
			// disabled.
			boolean isBackground = wifiOn == 0 && backgroundFlag > 0 && !isBackgroundTestEnabled();

			if (enabled) {
				addLogEntry(ReportMode.ReportModeType.PRE, now);

				// A real request is made only when mobile is on with no out-of-service state or
				// Wi-Fi is on, data saver is off and the background case does not apply. Otherwise
				// finishTest runs synchronously with an empty result, so the PRE and POST entries
				// are still logged.
				if (((mobileOn > 0 && rossStatus == 0) || wifiOn > 0) && !dataMode && !isBackground) {
					startTest(now);
				} else {
					finishTest(now, new ConnectionResult());
				}
			}
		}
	}

	public final synchronized void addLogEntry(ReportMode.ReportModeType type, long time) {
		final String msg = ReportMode.build(type, time, currentCell).toString();
		// Keyed by the current clock, not by time, which goes into the message only.
		pendingLogs.put(Clock.now(), msg);
	}

	public static long getTaskTime(ConnectionTester conn, long time, int mobileOn, int wifiOn) {
		long result = conn.getHourInMillis();
		ConnectionTask task = findTask(time, mobileOn, wifiOn);
		if (task != null) {
			// A task that is not valid falls back to the one-hour default.
			if (task.isValid()) {
				result = task.getInterval();
			}
		}
		return result;
	}

	public static boolean hasTask(long time, int mobileOn, int wifiOn) {
		ConnectionTask task = findTask(time, mobileOn, wifiOn);
		// A task that exists but is not completed counts as no task.
		return (task != null && task.isCompleted());
	}

	// a mobile task, if mobile is on, takes precedence over a wifi task
	public static ConnectionTask findTask(long time, int mobileOn, int wifiOn) {
		RecordStore recordStore = Monitor.getInstance().getRecordStore();
		ConnectionTask task = null;
		if (wifiOn > 0) {
			ConnectionTask wifiTask = recordStore.getWifiTask(time) instanceof ConnectionTask
					? (ConnectionTask) recordStore.getWifiTask(time)
					: null;
			if (wifiTask != null) {
				task = wifiTask;
			}
		}

		if (mobileOn > 0) {
			ConnectionTask cellTask = recordStore.getMobileTask(time) instanceof ConnectionTask
					? (ConnectionTask) recordStore.getMobileTask(time)
					: null;

			if (cellTask != null) {
				task = cellTask;
			}

		}

		// Null when neither transport has a matching ConnectionTask.
		return task;
	}

	public final boolean isWifiTestEnabled() {
		return Monitor.getReportMode().isWifiTestEnabled();
	}

	public final boolean isCellTestEnabled() {
		return Monitor.getReportMode().isCellTestEnabled();
	}

	public final boolean isBackgroundTestEnabled() {
		return Monitor.getReportMode().isBackgroundTestEnabled();
	}

	public final String getServerUrl() {
		return Monitor.getConfig().getConntestUrl();
	}

	public final int getHourInMillis() {
		// 3,600,000 ms, the default test interval.
		return 60 * 60 * 1000;
	}

	@Override
	public void onCellLocationChanged(CellLocationInfo cell, int type) {
	}

	@Override
	public String getVersion() {
		return version;
	}

	/**
	 * Called from ConnectionTestTask on the executor's thread, not the trigger thread.
	 */
	public void onTestFinished(long scheduleTime, ConnectionResult result) {

		finishTest(scheduleTime, result);
	}
}
