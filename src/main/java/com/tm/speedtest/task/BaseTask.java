/*
 * Abstract Runnable for test steps; subclasses supply run and cancel, and the class adds no state
 * of its own.
 */
package com.tm.speedtest.task;

/**
 * A test step that runs once on a thread of its own and can be cancelled before it runs.
 */
public abstract class BaseTask implements Runnable {

    @Override
    public abstract void run();

    public abstract void cancel();
}
