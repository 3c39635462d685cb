/*
 * stop and release do nothing unless a step overrides them; AutoTestSequence calls stop once a
 * step ends.
 */
package com.tm.autotest;

/**
 * One step of an automatic test sequence: start runs it, cancel aborts it, stop and release free
 * what it holds once it has ended.
 */
public interface TaskLifecycle {

	void start();

	void cancel();

	default void stop() {
	}

	default void release() {
	}
}
