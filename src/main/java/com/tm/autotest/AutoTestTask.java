package com.tm.autotest;

import android.os.BatteryManager;

import com.tm.autotest.AutoTestResult.ConditionResult;
import com.tm.autotest.AutoTestResult.ResultState;
import com.tm.core.CellInfoProvider;
import com.tm.time.Clock;
import com.tm.monitoring.DeviceStatus;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.battery.BatteryInfo;
import com.tm.o.prefs.AppSettings;
import com.tm.txflags.BaseTestTask;
import com.tm.txflags.ReportDispatcher;
import com.tm.txflags.TestEvent;
import com.tm.txflags.TestReport;

/**
 * Automatic test task that sends a device status report once its run conditions pass.
 *
 */
public class AutoTestTask	extends BaseTestTask implements TaskLifecycle {
	
	public CallTask result;
	public TaskCallback listener;
	public AutoTestConfig config;

	/**
	 * config is only read when both result and listener are non-null. Otherwise it stays null, and
	 * every check then treats its setting as not configured.
	 */
	public AutoTestTask(TaskCallback listener, CallTask result) {
		super();
		this.result = result;
		this.listener = listener;
		if ( result != null &&  listener != null ) {
			config = result.autoTestConfig;
		}
	}

	@Override
	public void start() {
		
		// Without a Monitor instance the task returns silently and the listener is never notified.
		// The run conditions read the Monitor, so they are checked after this. A failed condition
		// is reported through onTaskAborted.
		if (Monitor.getInstance() == null) {
			return;
		}

		ConditionResult	resultCheck	= checkConditions();
		
		if ( resultCheck != ConditionResult.PASSED ) {
			
			if ( result != null ) {
				result.state = ResultState.RUN_CONDITION_FAILED;
				result.conditionResult = resultCheck;
				if (listener != null) {
					listener.onTaskAborted(result);
				}
			}
			
			return;
		}
		
		// The large initial capacity keeps the builder from regrowing while the status text is
		// appended.
		StringBuilder data = new StringBuilder(500000);

		DeviceStatus deviceStatus = Monitor.getDeviceStatus();
		// If there is no device status, nothing is dispatched and the listener is not told.
		if (deviceStatus != null) {		
			if (listener != null) {
				listener.onTaskStarted(result);
			}
			deviceStatus.appendTo(data);
			deviceStatus.getExtendedStatus().appendTo(data);
			TestReport testReport = new TestReport(this);
			testReport.prepare();
			testReport.setPayload(data.toString());
			// Without a config the report keeps its own default timeout.
			if(config!=null) {
				testReport.setTimeout(config.getTimeout());
			}
			ReportDispatcher.dispatch(testReport);
		}		
		
	}
	
	/**
	 * Checks run in a fixed order and the first failing reason is returned. Radio off is reported
	 * before battery, network and delay failures.
	 */
	public final ConditionResult checkConditions() {
		ConditionResult	result;
		
		if ( !CellInfoProvider.isRadioOn()) {
			return ConditionResult.FAILED_REASON_RADIO_OFF;
		}		

		// check for battery level
		result	= checkBatteryLevel();

		if ( result != ConditionResult.PASSED) {
			return result;
		}
		
		// check the configured network family
		result	= checkNetworkFamily();

		if ( result != ConditionResult.PASSED) {
			return result;
		}

		// check for the configured subtype of the network
		result	= checkRatSubtype();
		
		if ( result != ConditionResult.PASSED) {
			return result;
		}

		// test if device current network type allowed
		result	= checkNetworkTypes();
		
		if ( result != ConditionResult.PASSED) {
			return result;
		}

		// test if the delay since the last data transfer has elapsed
		result		= checkTransferDelay();

		if ( result != ConditionResult.PASSED) {
			return result;
		}

		return ConditionResult.PASSED;
	}

	/**
	 * Check last data transfer delay. PASSED if the configured delay has elapsed since the last transfer.
	 */
	public final ConditionResult checkTransferDelay() {
		long	msgTransLast	= AppSettings.getAutoTestMsgTrans();
		long	msgTransCur		= Clock.now();
		long	msgTransDelay;

		if ( config != null ) {
			msgTransDelay	= config.getTransDelay();
		} else {
			msgTransDelay	= -1;
		}

		// The comparison is strict. Example: last transfer at 1000, now 61000, delay 60000 gives
		// 60000 > 60000, which fails. One millisecond later it passes. With delay -1 any
		// non-negative gap passes.
		if ( (msgTransCur - msgTransLast) > msgTransDelay ) {
			return ConditionResult.PASSED;
		}

		return ConditionResult.FAILED_DATA_TRANS_DELAY;
	}

	/**
	 * Check device current network type is not excluded. PASSED if allowed.
	 */
	public final ConditionResult checkNetworkTypes() {
		final int[] excludedRats;

		if ( config != null ) {
			excludedRats	= config.getExcludedRats();
		} else {
			excludedRats	= new int[0];
		}

		// An empty exclusion list passes. So does a device without cell info, unlike the family
		// and subtype checks.
		if ( excludedRats.length == 0 ) {
			return ConditionResult.PASSED;
		} else if ( CellInfoProvider.hasCellInfo()){
			int type	= CellInfoProvider.getNetworkState().getNetworkType();

			for (int networkType : excludedRats) {
				if ( networkType == type ) {
					return ConditionResult.FAILED_DATA_TRANS_NETWORK_TYPE;
				}
			}
		}
		
		return ConditionResult.PASSED;
	}

	/**
	 * Check if device network family matches the configuration. PASSED if matched or not configured.
	 */
	public final ConditionResult checkNetworkFamily() {
		final int	configuredFamily;

		if ( config != null ) {
			configuredFamily	= config.getRatFamily();
		} else {
			configuredFamily	= -1;
		}

		// -1 means not configured. A configured value is compared with the ordinal of the current
		// network family enum.
		if ( configuredFamily == -1 ) {
			return ConditionResult.PASSED ;
		} else if ( CellInfoProvider.hasCellInfo()){
			if ( CellInfoProvider.getNetworkState().getNetworkClass().ordinal() == configuredFamily) {
				return ConditionResult.PASSED;
			}
		}

		return ConditionResult.FAILED_DATA_TRANS_NETWORK_TYPE; 
	}

	/**
	 * Checks if current rat subtype matches the configuration. PASSED if matched or not configured.
	 */
	public final ConditionResult checkRatSubtype() {
		final int	configuredRatSubType;

		if ( config != null ) {
			configuredRatSubType	= config.getRatSubtype();
		} else {
			configuredRatSubType	= -1;
		}

		// With a configured subtype and no cell info, the check fails.
		if ( configuredRatSubType == -1 ) {
			return ConditionResult.PASSED;
		} else if ( CellInfoProvider.hasCellInfo()){			
			int	currentSubtype	= CellInfoProvider.getNetworkState().getNetworkType();

			if ( currentSubtype == configuredRatSubType ) {
				return ConditionResult.PASSED;
			} 
		}

		return ConditionResult.FAILED_DATA_TRANS_NETWORK_TYPE;
	}

	/**
	 * Check if battery level fits to condition or charging. PASSED if current battery level is not below the configuration value<BR>
	 * or if charging.
	 */
	public final ConditionResult checkBatteryLevel() {
		final	int configuredMinBatteryLevel;
		if ( config != null ) {
			configuredMinBatteryLevel	= config.getBattLimit();
		} else {
			configuredMinBatteryLevel	= -1;
		}

		// -1 disables the check, and Monitor is not touched in that case.
		if ( configuredMinBatteryLevel == -1 ) {
			return ConditionResult.PASSED;
		}
		
		BatteryInfo batteryInfo 	= Monitor.getInstance().getBatteryInfo();
		final int	batteryStatus	= batteryInfo.getPlugged();
		final int currentBatteryLevel = batteryInfo.getLevel();
		
		// Example: limit 20, level 15 fails when unplugged but passes on AC, USB or wireless
		// charging.
		if (currentBatteryLevel < configuredMinBatteryLevel
				&& batteryStatus != BatteryManager.BATTERY_PLUGGED_AC
				&& batteryStatus != BatteryManager.BATTERY_PLUGGED_USB
				&& batteryStatus != BatteryManager.BATTERY_PLUGGED_WIRELESS) {
			return ConditionResult.FAILED_REASON_BATTERY_LEVEL;
		}

		return ConditionResult.PASSED;
	}
	
	@Override
	public void onTestStarted(TestEvent testEvent) {				
		if (listener != null) {
			listener.onTaskUpdated(result);
		}
	}
	
	@Override
	public void onTestEnded(TestEvent testEvent) {
        if (listener != null) {
            listener.onTaskFinished(result);
        }
		
		// store last data transfer time
		// will be used during condition checks before
		// next data transfer session
		AppSettings.setAutoTestMsgTrans(Clock.now());
	}

	@Override
	public void release() {		
	}

	@Override
	public void cancel() {		
	}
}
