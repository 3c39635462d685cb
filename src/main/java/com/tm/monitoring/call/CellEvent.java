/*
 * Captures the serving cell's identity and its signal at one moment of a call, and writes them as
 * ts, cell and sig.
 */
package com.tm.monitoring.call;

import com.tm.cell.identity.CellIdentityInfo;
import com.tm.json.JsonMessage;
import com.tm.json.Reportable;
import com.tm.v.signal.CellSignal;

/**
 * The serving cell and its signal at one moment of a call.
 */
public class CellEvent implements Reportable
{
	public final long				timestamp;
	public final CellIdentityInfo	cell;
	public final CellSignal			signal;

	public CellEvent(long timestamp, CellIdentityInfo cell, CellSignal signal)
	{
		this.timestamp = timestamp;
		this.cell = cell;
		this.signal = signal;
	}

	@Override
	public void writeTo(JsonMessage message)
	{
		message.putDate("ts", timestamp);
		message.put("cell", cell);
		// A null signal leaves sig out entirely, while the cell is always written as given.
		if (signal != null)
		{
			message.put("sig", signal.toSignalReport());
		}
	}
}
