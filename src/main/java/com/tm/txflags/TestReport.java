/*
 * Holds one task's report: the owning task, a payload that starts empty, a creation time that
 * prepare stamps from Clock, and a 30000 ms transfer timeout that setTimeout replaces only with
 * values of zero or more.
 */
package com.tm.txflags;

import com.tm.time.Clock;

/**
 * A task's report, sent with the next message by {@link ReportDispatcher#dispatch}.
 */
public class TestReport {

    public final BaseTestTask task;
    public long created;
    public String payload = "";
    public int timeout = 30000;

    public TestReport(BaseTestTask task) {
        this.task = task;
    }

    public void prepare() {
        created = Clock.now();
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * The transfer's connect and read timeout in ms; a negative one (-1, not configured) keeps the
     * default.
     */
    public void setTimeout(int timeout) {
        if (timeout >= 0) {
            this.timeout = timeout;
        }
    }
}
