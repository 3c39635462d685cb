/*
 * Combines a call kind and a result into one integer code.
 */
package com.tm.monitoring.call;

/**
 * Builds a call's teardown code: the call kind in the hundreds, the result below.
 * Example: kind 1 with result 10 gives 110; a result never set counts as 0.
 */
public class DisconnectCodeBuilder
{
	public int	callKind;
	public int	result;

	public void setCallKind(int callKind)
	{
		this.callKind = callKind;
	}

	public void setResult(int result)
	{
		this.result = result;
	}

	public int build()
	{
		// Kind 0 leaves only the result; for example, result 7 gives 7.
		return callKind * 100 + result;
	}
}
