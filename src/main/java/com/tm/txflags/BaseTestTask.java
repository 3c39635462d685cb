/*
 * The callback pair that ReportDispatcher.dispatch invokes on its executor thread: onTestStarted
 * with false, then onTestEnded with whether the send succeeded.
 */
package com.tm.txflags;

/**
 * A task whose report goes to the landing zone: it hears when the transfer has ended.
 */
public abstract class BaseTestTask {

    public abstract void onTestStarted(TestEvent testEvent);

    public abstract void onTestEnded(TestEvent testEvent);
}
