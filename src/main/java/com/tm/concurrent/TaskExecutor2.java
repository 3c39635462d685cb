/*
 * Sends background work to two executors, a general pool and a one-thread event queue, each
 * reached through a static accessor. Delayed work goes through one timer thread that both
 * instances share. That thread only waits out the delay, then hands the task to the instance's own
 * executor.
 */
package com.tm.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's shared background executor.
 */
public class TaskExecutor2 {

    /**
     * Work passed through getInstance runs here; ManagedExecutor decides how many threads it has.
     */
    private static final TaskExecutor2 instance = new TaskExecutor2(new ManagedExecutor("NetPerform"));
    /**
     * One thread, so that the phone's events are handled in the order the phone reported them.
     */
    private static final TaskExecutor2 eventExecutor = new TaskExecutor2(new ManagedExecutor("NetPerform events", 1));

    private final TaskExecutor executor;
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("NetPerform timer"));

    private TaskExecutor2(TaskExecutor executor) {
        this.executor = executor;
    }

    public static TaskExecutor2 getInstance() {
        return instance;
    }

    public static TaskExecutor2 getEventExecutor() {
        return eventExecutor;
    }

    public ScheduledTask execute(Runnable runnable) {
        return executor.submit(runnable);
    }

    /**
     * Runs the task on the executor after the delay, unless it is cancelled first.
     */
    public ScheduledTask schedule(Runnable runnable, long delay, TimeUnit unit) {
        // The timer thread only hands the task on; the task itself runs on this instance's
        // executor, not on the timer.
        final Future<?> future = scheduler.schedule(() -> execute(runnable), delay, unit);
        // cancel(false) never interrupts. Once the delay has passed and the task has been
        // submitted, this handle no longer reaches it.
        return () -> future.cancel(false);
    }

    /**
     * Runs what is posted to it on the main thread.
     */
    public Handler getUiHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
