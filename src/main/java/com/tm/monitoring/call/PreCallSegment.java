package com.tm.monitoring.call;

/**
 * Status information of phone before a call
 */
public class PreCallSegment extends CallSegment
{
	/**
	 * CallRecord.getMsisdn falls back to this number when there is no call log entry.
	 */
	public String	dialedNumber;

	public PreCallSegment(long timeStart, long referenceTime, CellEvent event, String dialedNumber, int callType, int rat, int audioMode)
	{
		super(timeStart, referenceTime, event, callType, rat, audioMode);
		this.dialedNumber = dialedNumber;
	}

	/**
	 * Returns the dialed number's string representation.
	 * 
	 * @return the dialed number
	 */
	public String getDialedNumber()
	{
		return dialedNumber;
	}

	@Override
	public void appendTo(StringBuilder record)
	{
		// Only the start snapshot is written. The dialed number is not written here.
		appendSnapshot(record, "start");
	}
}
