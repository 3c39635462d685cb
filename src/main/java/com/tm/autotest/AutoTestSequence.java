/*
 * Drives a list of test steps on the main looper. start reads the list from the stored config,
 * runNext builds and starts the step for the next entry, and every ending TaskCallback leads to
 * ended, which reports the task and posts runNext. The list, the index, the running task and its
 * step are shared state guarded by the instance lock.
 */
package com.tm.autotest;

import android.os.Handler;
import android.os.Looper;

import com.tm.autotest.AutoTestResult.ResultState;
import com.tm.autotest.events.RCallRecord;
import com.tm.c.events.LogcatReporter;
import com.tm.json.JsonMessage;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitorListener;
import com.tm.storage.log.SpeedTestLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the automatic test sequence that the stored auto-test state asks for: while the sequence is
 * active and opted in, each entry of the stored config's "tasks" (type "speed", "data", "call" or
 * "wait", with the settings of its kind) becomes a CallTask, and the tasks run one after another.
 * The settings and results of each ended task go to the "AutoTest" report section. At the end the
 * sequence is no longer active.
 */
public class AutoTestSequence implements TaskCallback, MonitorListener {

	private final Monitor monitor;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private JSONArray tasks;
	private int next;
	private CallTask running;
	private TaskLifecycle step;

	public AutoTestSequence(Monitor monitor) {
		this.monitor = monitor;
		monitor.addMonitorListener(this);
	}

	public synchronized void start() {
		final com.tm.o.prefs.AutoTestConfig state = com.tm.o.prefs.AutoTestConfig.INSTANCE;
		// A sequence that is already running (tasks set) is not started twice, nor is one whose
		// stored state is inactive or not opted in.
		if (tasks != null || !state.isAutoTestSequenceActive() || !state.hasAutoTestOptIn()) {
			return;
		}
		try {
			// A config that does not parse, or that lacks "tasks", is logged and leaves tasks
			// null, so a later start can try again.
			tasks = new JSONObject(state.getAutoTestConfig()).getJSONArray("tasks");
			next = 0;
			runNext();
		} catch (Exception e) {
			Monitor.logException(e);
		}
	}

	/**
	 * Cancels the running step and starts no further one; the stored state stays, so the next
	 * start runs the sequence again.
	 */
	public synchronized void stop() {
		tasks = null;
		running = null;
		if (step != null) {
			step.cancel();
		}
	}

	private synchronized void runNext() {
		if (tasks == null) {
			return;
		}
		// Example: with three entries the ids are 0, 1 and 2; after the third ends, next is 3, so
		// the list is cleared and the sequence is marked inactive.
		if (next >= tasks.length()) {
			tasks = null;
			com.tm.o.prefs.AutoTestConfig.INSTANCE.setAutoTestSequenceActive(false);
			return;
		}
		// A non-object entry gives null here and fails in the switch; the catch below then ends
		// the task as INNER_EXCEPTION, and the sequence moves on.
		final JSONObject json = tasks.optJSONObject(next);
		final CallTask task = new CallTask();
		task.taskId = next++;
		running = task;
		try {
			switch (json.optString("type")) {
				case "speed":
					task.speedTestConfig = new AutoSpeedTestConfig(json);
					final AutoSpeedTest speedTest = new AutoSpeedTest(this, task, Looper.getMainLooper());
					task.record = speedTest.speedTest.record;
					step = speedTest;
					break;
				case "data":
					task.autoTestConfig = new AutoTestConfig();
					task.autoTestConfig.loadFromJson(json);
					step = new AutoTestTask(this, task);
					break;
				case "call":
					task.config = new CallConfig();
					task.config.fromJson(json);
					task.record = new RCallRecord();
					step = new CallGenerator(this, task, new LogcatReporter(), monitor.getSimServiceStates());
					break;
				default:
					// Any other type, "wait" included, becomes a timer of "dur" ms, or 0 ms when
					// "dur" is missing.
					task.durationMs = json.optLong("dur");
					step = new ProgressTimer(this, task);
			}
			step.start();
		} catch (Exception e) {
			Monitor.logException(e);
			task.state = ResultState.INNER_EXCEPTION;
			// Here ended runs inside runNext; the lock is reentrant, and ended only posts the next
			// runNext, so a run of bad entries does not recurse.
			ended(task);
		}
	}

	/**
	 * A task ends once: its settings and results are reported and the next task starts.
	 */
	private synchronized void ended(CallTask task) {
		// A step may report its end more than once, or after stop has cleared running; only the
		// first report for the current task counts.
		if (task != running) {
			return;
		}
		running = null;
		if (step != null) {
			step.stop();
		}
		final JsonMessage entry = new JsonMessage().put("id", task.taskId)
				.put("res", String.valueOf(task.state)).put("cond", String.valueOf(task.conditionResult));
		if (task.speedTestConfig != null) {
			task.speedTestConfig.writeTo(entry);
			final SpeedTestLog log = new SpeedTestLog();
			log.events.add(task.getRecord());
			log.writeTo(entry);
		}
		if (task.autoTestConfig != null) {
			task.autoTestConfig.writeTo(entry);
		}
		if (task.config != null) {
			task.config.addToReport(entry);
			entry.put("call", task.getRecord());
		}
		monitor.postMessage(getName(), new JsonMessage().put("t", entry).toString());
		// Posting lets the callback that ended the step return before the next step starts, and it
		// always starts that step on the main looper.
		handler.post(this::runNext);
	}

	@Override
	public void onTaskStarted(CallTask task) {
	}

	@Override
	public void onSubTaskStarted(CallTask task) {
	}

	@Override
	public void onTaskUpdated(CallTask task) {
	}

	@Override
	public void onTaskFinished(CallTask task) {
		ended(task);
	}

	@Override
	public void onTaskCompleted(CallTask task) {
		ended(task);
	}

	@Override
	public void onTaskAborted(CallTask task) {
		ended(task);
	}

	@Override
	public void onTaskFailed(CallTask task) {
		ended(task);
	}

	@Override
	public String getName() {
		return "AutoTest";
	}

	@Override
	public String getVersion() {
		return "v{1}";
	}

	@Override
	public BuilderFactory getBuilderFactory() {
		return null;
	}
}
