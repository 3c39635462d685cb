/*
 * Holds what a call step records and writes it to the report under short keys; -1 marks a time or
 * call state not yet set.
 */
package com.tm.autotest.events;

import android.text.TextUtils;

import com.tm.json.JsonMessage;

/**
 * The record of one generated call: its numbers, and the wall time and call state at its start and end.
 */
public class RCallRecord extends TaskRecord {

	public String[] numbers = {};
	public long startTime = -1;
	public long endTime = -1;
	public int callStart = -1;
	public int callEnd = -1;

	public void setNumbers(String[] numbers) {
		this.numbers = numbers;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setCallStart(int callState) {
		this.callStart = callState;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setCallEnd(int callState) {
		this.callEnd = callState;
	}

	@Override
	public void writeTo(JsonMessage message) {
		// Numbers are joined with "|": {"a", "b"} gives "a|b" and no numbers give an empty string.
		// The init time goes through putDate, the others as plain numbers.
		message.put("msisdn", TextUtils.join("|", numbers)).putDate("init", initTime).put("start", startTime)
				.put("cs", callStart).put("end", endTime).put("ce", callEnd);
	}
}
