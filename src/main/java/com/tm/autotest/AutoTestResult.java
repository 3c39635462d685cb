/*
 * Two enums: how a step ended and which run condition failed; AutoTestSequence reports both by
 * constant name, so renaming a constant changes the report.
 */
package com.tm.autotest;

/**
 * How an automatic test step ended, and which run condition stopped it.
 */
public class AutoTestResult {

	public enum ConditionResult {
		PASSED,
		FAILED_REASON_RADIO_OFF,
		FAILED_REASON_BATTERY_LEVEL,
		FAILED_DISPLAY_STATE_EVALUATION,
		FAILED_DATA_TRANS_DELAY,
		FAILED_DATA_TRANS_NETWORK_TYPE,
		FAILED_PERMISSION_REQUIRED
	}

	public enum ResultState {
		SUCCESS,
		RUN_CONDITION_FAILED,
		INNER_EXCEPTION
	}
}
