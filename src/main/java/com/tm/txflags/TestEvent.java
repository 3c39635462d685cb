/*
 * Carries one flag back to a task once its report is dispatched.
 */
package com.tm.txflags;

/**
 * What a dispatched report tells its task: whether the landing zone took it.
 */
public class TestEvent {

    public final boolean success;

    public TestEvent(boolean success) {
        this.success = success;
    }
}
