/*
 * AutoTestSequence treats the four ending calls alike and ignores the start and update calls; the
 * task passed is the one it gave the step.
 */
package com.tm.autotest;

/**
 * Hears the steps of an automatic test: a step ends finished or completed when it ran, aborted or
 * failed when it could not.
 */
public interface TaskCallback {

	void onTaskStarted(CallTask task);

	void onSubTaskStarted(CallTask task);

	void onTaskUpdated(CallTask task);

	void onTaskFinished(CallTask task);

	void onTaskCompleted(CallTask task);

	void onTaskAborted(CallTask task);

	void onTaskFailed(CallTask task);
}
