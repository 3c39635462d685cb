/*
 * Call segment that owns its own signal timing object and, when serialized, writes that object's
 * summary inside its pair of snapshots.
 */
package com.tm.monitoring.call;

import com.tm.signal.SignalTiming;

/**
 * Status information immediately after a call ended
 *
 */
public class PostCallSegment extends CallSegment
{
	public SignalTiming	signalTiming	= new SignalTiming();

	public PostCallSegment(long timeStart, long referenceTime, CellEvent event, int callType, int rat, int audioMode)
	{
		super(timeStart, referenceTime, event, callType, rat, audioMode);
	}

	public SignalTiming getSignalTiming()
	{
		return signalTiming;
	}

	@Override
	public void appendTo(StringBuilder record)
	{
		appendSnapshot(record, "start");
		// Sits between the start and end snapshots, the same place SIt takes in the in-call
		// segment.
		record.append("STt{").append(signalTiming.getSummary()).append("}");
		appendSnapshot(record, "end");
	}

}
