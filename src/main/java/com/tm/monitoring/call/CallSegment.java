/*
 * Base of the pre-call, in-call and post-call segments. A segment records its start on both the
 * wall clock and the elapsed clock, is ended through setEnd, and writes start and end snapshots.
 * Wall-clock times can be changed through the setters, but the duration comes only from the
 * elapsed-clock pair, so changing a start time never changes a duration.
 */
package com.tm.monitoring.call;

import com.tm.json.JsonMessage;

/**
 * One phase of a call: its wall-clock start with the elapsed-clock reference read with it, the
 * call timing, the radio technology and audio mode at its start, and the cell at its start and end.
 */
public abstract class CallSegment
{
	public long			startTime;
	/**
	 * Starts equal to startTime. setStartTime leaves it untouched, so it keeps the first start
	 * unless setInitialStartTime is called.
	 */
	public long			initialStartTime;
	/**
	 * -1 marks a timing whose setter has not been called; the constructor sets none of these
	 * three.
	 */
	public long			setupTime		= -1;
	public long			alertTime		= -1;
	public long			callStartTime	= -1;
	/**
	 * Start on the elapsed clock. It is final, so the base of the duration cannot move when the
	 * wall-clock start is reassigned.
	 */
	public final long	referenceTime;
	public long			endTime			= -1;
	/**
	 * Stays -1 until setEnd is called; getDuration tests this field to tell that the segment is
	 * still running.
	 */
	public long			endReferenceTime	= -1;
	public final CellEvent	startEvent;
	public CellEvent	endEvent;
	public final int	callType;
	public final int	rat;
	public final int	audioMode;

	public CallSegment(long timeStart, long referenceTime, CellEvent event, int callType, int rat, int audioMode)
	{
		this.startTime = timeStart;
		this.initialStartTime = timeStart;
		this.referenceTime = referenceTime;
		this.startEvent = event;
		this.callType = callType;
		this.rat = rat;
		this.audioMode = audioMode;
	}

	/**
	 * Ends the segment: the end on both clocks and the cell at that moment.
	 */
	public void setEnd(long endTime, long endReferenceTime, CellEvent event)
	{
		this.endTime = endTime;
		this.endReferenceTime = endReferenceTime;
		this.endEvent = event;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getInitialStartTime()
	{
		return initialStartTime;
	}

	public void setInitialStartTime(long initialStartTime)
	{
		this.initialStartTime = initialStartTime;
	}

	public long getSetupTime()
	{
		return setupTime;
	}

	public void setSetupTime(long setupTime)
	{
		this.setupTime = setupTime;
	}

	public long getAlertTime()
	{
		return alertTime;
	}

	public void setAlertTime(long alertTime)
	{
		this.alertTime = alertTime;
	}

	public long getCallStartTime()
	{
		return callStartTime;
	}

	public void setCallStartTime(long callStartTime)
	{
		this.callStartTime = callStartTime;
	}

	/**
	 * @return the wall-clock end, -1 while the segment runs
	 */
	public long getEndTime()
	{
		return endTime;
	}

	public int getRat()
	{
		return rat;
	}

	/**
	 * Seconds from start to end on the elapsed clock, which the timing copies between segments
	 * do not touch; 0 while the segment runs.
	 */
	public int getDuration()
	{
		// Example: a reference of 5,000 and an end reference of 17,400 give 12,400 ms, which
		// rounds to 12 seconds. 12,500 ms would round to 13.
		return endReferenceTime < 0 ? 0 : Math.round((endReferenceTime - referenceTime) / 1000f);
	}

	public abstract void appendTo(StringBuilder record);

	/**
	 * Writes label{...}: for "start" the start time, call start time, call type, radio technology
	 * and audio mode with the start cell; for "end" the end time with the end cell.
	 */
	public void appendSnapshot(StringBuilder record, String label)
	{
		final JsonMessage snapshot = new JsonMessage();
		// Any label other than start, null included, writes the end snapshot.
		CellEvent event = endEvent;
		if ("start".equals(label))
		{
			snapshot.putDate("ts", startTime).putDate("cst", callStartTime).put("ct", callType).put("rat", rat).put("am", audioMode);
			event = startEvent;
		}
		else
		{
			snapshot.putDate("ts", endTime);
		}
		// A segment that has not ended has no end event, so its end snapshot holds only ts, with
		// the value -1.
		if (event != null)
		{
			snapshot.put("cev", event);
		}
		record.append(new JsonMessage().put(label, snapshot));
	}
}
