/*
 * Wraps a call type id and writes it into a report as CTi{id}.
 */
package com.tm.monitoring.call.info;

/**
 * The type of a call, -1 when unknown.
 */
public class CallTypeInfo
{
	public final int	typeId;

	public CallTypeInfo(int typeId)
	{
		this.typeId = typeId;
	}

	public int getTypeId()
	{
		return typeId;
	}

	public void appendTo(StringBuilder out)
	{
		out.append("CTi{").append(typeId).append("}");
	}
}
