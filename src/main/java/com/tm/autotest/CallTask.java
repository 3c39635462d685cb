/*
 * A plain mutable holder passed between AutoTestSequence and its step; at most one of the three
 * config fields is set, and ended uses that to choose what to report.
 */
package com.tm.autotest;

import com.tm.autotest.AutoTestResult.ConditionResult;
import com.tm.autotest.AutoTestResult.ResultState;
import com.tm.autotest.events.TaskRecord;

/**
 * One step of an automatic test sequence: its settings (the one of its kind is set), its record
 * and how it ended.
 */
public class CallTask {

	/**
	 * The task's index in the sequence's task list.
	 */
	public long taskId;
	public AutoSpeedTestConfig speedTestConfig;
	public AutoTestConfig autoTestConfig;
	public CallConfig config;
	public TaskRecord record;
	public ResultState state;
	public ConditionResult conditionResult;
	/** The speed test type running, as its SpeedTestType ordinal. */
	public int typeIndex = -1;
	/** The length of a timed step, and its progress in percent. */
	public long durationMs;
	public int progress;

	public TaskRecord getRecord() {
		return record;
	}
}
