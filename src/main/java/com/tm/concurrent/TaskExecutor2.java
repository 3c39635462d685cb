package com.tm.concurrent;

/**
 * The SDK's shared background executor.
 */
public class TaskExecutor2 {

    private static final TaskExecutor2 instance = new TaskExecutor2();

    private final TaskExecutor executor = new ManagedExecutor("NetPerform");

    public static TaskExecutor2 getInstance() {
        return instance;
    }

    public ScheduledTask execute(Runnable runnable) {
        return executor.submit(runnable);
    }
}
