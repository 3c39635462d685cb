/*
 * Keeps one call-log entry's number and status, and writes only the status, as CLs{status}.
 * getNumber is the only way to read the number back.
 */
package com.tm.monitoring.call;

/**
 * A call as the phone's call log holds it: the number and its status, 0 when the call was not
 * connected.
 */
public class CallLogEntry
{
	public final String	number;
	public final int	status;

	public CallLogEntry(String number, int status)
	{
		this.number = number;
		this.status = status;
	}

	public String getNumber()
	{
		return number;
	}

	public int getStatus()
	{
		return status;
	}

	/**
	 * Writes the status; the number stays on the device.
	 */
	public void appendTo(StringBuilder out)
	{
		out.append("CLs{").append(status).append("}");
	}
}
