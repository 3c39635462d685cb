/*
 * Wraps a server TaskModel together with a fixed reference time and judges the task only against
 * that time, so a later time needs a new instance.
 */
package com.tm.schedule.task;

import com.tm.server.tasks.TaskModel;

/**
 * A connection test schedule from the server, as seen at one time.
 */
public class ConnectionTask {

    private final TaskModel model;
    private final long time;

    public ConnectionTask(TaskModel model, long time) {
        this.model = model;
        this.time = time;
    }

    public String getTaskName() {
        return model.getName();
    }

    /**
     * The test interval in ms.
     */
    public long getInterval() {
        return model.getInterval();
    }

    public boolean isCompleted() {
        // An end of 0 means open, so such a task never completes; otherwise the end is inclusive
        // and a time equal to it counts as done.
        return model.getEnd() > 0 && time >= model.getEnd();
    }

    public boolean isValid() {
        // A zero or negative interval makes the task invalid whatever its end.
        return model.getInterval() > 0 && !isCompleted();
    }
}
