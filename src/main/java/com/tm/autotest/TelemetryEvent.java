/*
 * Holds one timestamped call event and renders it as a JSON array of single-key objects. The array
 * holds, in order, version 1, the epoch time as a string, the formatted time, the event name, the
 * value when non-empty, and the call id.
 */
package com.tm.autotest;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tm.monitoring.Monitor;

public class TelemetryEvent {
	public SimpleDateFormat	dateFormat	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

	public enum EventType {
		CALL_STATE_CHANGED,
		CALL_RIL_ALERT,
		CALL_RIL_CONNECT,
		APC_INVOKE_CALL_START,
		APC_INVOKE_CALL_END,
		UNDEFINED,
	};

	public long			timestamp	= 0;
	public EventType	type		= EventType.UNDEFINED;
	public String		value;
	public CallTicket	call;

	public TelemetryEvent(EventType type, long timestamp, CallTicket call) {
		this.timestamp = timestamp;
		this.type = type;
		this.value = null;
		this.call = call;
	}

	public TelemetryEvent(EventType type, long timestamp, String value,CallTicket call) {
		this.timestamp = timestamp;
		this.type = type;
		this.value = value;
		this.call = call;
	}

	@Override
	public String toString() {
		
		JSONArray jsonArrayEvent = new JSONArray();

		try {		 

			jsonArrayEvent.put((new JSONObject().put("v", 1)));
			jsonArrayEvent.put(new JSONObject().put("t_epoch",String.valueOf(timestamp)));
			// Formats the timestamp with the millisecond pattern above in the default time zone.
			jsonArrayEvent.put(new JSONObject().put("t_human",dateFormat.format(timestamp)));
			jsonArrayEvent.put(new JSONObject().put("event", type.toString()));

			if (value != null && value.length() > 0) {
				jsonArrayEvent.put(new JSONObject().put("event_val", value));
			}

			// Without a call, the id is the string "-1".
			if ( call != null ) {
				jsonArrayEvent.put(new JSONObject().put("call_id", call.taskStart));			
			} else {
				jsonArrayEvent.put(new JSONObject().put("call_id", "-1"));
			}	

		} catch (JSONException e) {
			Monitor.logException(e);
			// Any JSON error yields an empty string instead of a partial array.
			return "";
		}

		return jsonArrayEvent.toString();
	}
}
