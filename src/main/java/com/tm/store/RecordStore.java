/*
 * Keeps the tasks parsed from the landing zone's answers in arrival order. It hands out the newest
 * one for a network that has started by a given time, wrapped with that time in a ConnectionTask.
 * Adding and searching lock the same instance.
 */
package com.tm.store;

import com.tm.schedule.task.ConnectionTask;
import com.tm.server.tasks.TaskModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The tasks the landing zone handed on, newest last.
 */
public class RecordStore {

    private final List<TaskModel> tasks = new ArrayList<>();

    public synchronized void addTasks(List<TaskModel> newTasks) {
        tasks.addAll(newTasks);
    }

    public Object getWifiTask(long time) {
        return findTask("wifi", time);
    }

    public Object getMobileTask(long time) {
        return findTask("mobile", time);
    }

    /**
     * The newest task of the network that has started at time, or null.
     */
    private synchronized ConnectionTask findTask(String network, long time) {
        // Scanning from the end picks the last added match, not the latest start. Example: wifi
        // tasks starting at 100, then 200: time 150 gives the first, time 250 the second.
        for (int i = tasks.size() - 1; i >= 0; i--) {
            final TaskModel task = tasks.get(i);
            // Names compare case-sensitively with "wifi" or "mobile".
            if (task.getNetwork().equals(network) && task.getStart() <= time) {
                return new ConnectionTask(task, time);
            }
        }
        return null;
    }
}
