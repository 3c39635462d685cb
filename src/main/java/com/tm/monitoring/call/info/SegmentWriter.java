/*
 * Only groups the nested value type that CallEvents stores when a call ends and passes into each
 * call detail.
 */
package com.tm.monitoring.call.info;

/**
 * Values written with a call's segments.
 */
public class SegmentWriter
{
	/**
	 * The radio technology (network type code) at the end of a call.
	 */
	public static class SegmentWriterItem
	{
		public final int	rat;

		public SegmentWriterItem(int rat)
		{
			this.rat = rat;
		}

		public int getRat()
		{
			return rat;
		}
	}
}
