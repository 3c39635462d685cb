/*
 * Gives every step record its creation time; it is set before any subclass field, so subclass
 * initializers can derive values from it.
 */
package com.tm.autotest.events;

import com.tm.json.Reportable;
import com.tm.time.Clock;

/**
 * The record of one automatic test step; it starts when it is made.
 */
public abstract class TaskRecord implements Reportable {

	public final long initTime = Clock.now();

	public long getInitTime() {
		return initTime;
	}
}
