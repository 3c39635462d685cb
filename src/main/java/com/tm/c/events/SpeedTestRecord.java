/*
 * Holds one speed test's results, each -1 until measured, with an id derived from its creation
 * time and the trigger that started it, and writes them to a report.
 */
package com.tm.c.events;

import com.ixvoza.netperform.speedtest.SpeedTestListener;
import com.tm.autotest.events.TaskRecord;
import com.tm.json.JsonMessage;
import com.tm.speedtest.UniqueId;
import com.tm.speedtest.trigger.TestTrigger;

/**
 * The results of one speed test run: rates in kbit/s, times in ms, -1 for a type that did not run.
 */
public class SpeedTestRecord extends TaskRecord {

	/**
	 * initTime is already set here, because superclass field initializers run before these.
	 */
	public final String id = UniqueId.generateId(initTime);
	public final TestTrigger trigger;
	public SpeedTestListener.SkipReason skipReason = SpeedTestListener.SkipReason.NONE;
	public long download = -1;
	public long upload = -1;
	public long ping = -1;
	public long httpPing = -1;
	public long website = -1;
	public long video = -1;

	public SpeedTestRecord(TestTrigger trigger) {
		this.trigger = trigger;
	}

	public void setSkipReason(SpeedTestListener.SkipReason skipReason) {
		this.skipReason = skipReason;
	}

	@Override
	public void writeTo(JsonMessage message) {
		// The skip reason is written as its ordinal code, and trigger must be non-null here.
		message.put("id", id).put("trg", trigger.getValue()).putDate("ts", initTime).put("skip", skipReason.getCode())
				.put("dl", download).put("ul", upload).put("ping", ping).put("pingHttp", httpPing)
				.put("web", website).put("video", video);
	}
}
