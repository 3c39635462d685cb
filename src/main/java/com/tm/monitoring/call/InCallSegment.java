/*
 * Call segment that owns one signal state per instance and, when serialized, writes that state's
 * summary into the record between its two snapshots.
 */
package com.tm.monitoring.call;

import com.tm.signal.SignalState;

/**
 * Status information of phone during a call
 *
 */
public class InCallSegment extends CallSegment
{
	public SignalState	signalState	= new SignalState();

	public InCallSegment(long timeStart, long referenceTime, CellEvent event, int callType, int rat, int audioMode)
	{
		super(timeStart, referenceTime, event, callType, rat, audioMode);
	}

	public SignalState getSignalState()
	{
		return signalState;
	}

	@Override
	public void appendTo(StringBuilder record)
	{
		appendSnapshot(record, "start");
		// Placed after the start snapshot and before the end one, so SIt always sits in that
		// position.
		record.append("SIt{").append(signalState.getSummary()).append("}");
		appendSnapshot(record, "end");
	}
}
