/*
 * Reports a task's progress as a percentage of its durationMs about every 100 ms on the Handler's
 * thread, then completes the task. start() records an uptime baseline and posts the first message;
 * each tick reports progress, measures elapsed time and reposts itself until the duration is
 * reached. startTimeMs and elapsedMs are static, so all instances share one timing.
 */
package com.tm.autotest;

import android.os.Handler;
import android.os.Message;

import com.tm.time.Clock;

public class ProgressTimer implements Handler.Callback, TaskLifecycle
{
    public static long startTimeMs;

    public static long elapsedMs;

    /**
     * 100 is the repost delay in milliseconds; the message code used is twice this value (200).
     */
    private static final int PROGRESS_TICK = 100;

    public final Handler handler;

    public TaskCallback listener;

    public CallTask task;

    public ProgressTimer(TaskCallback listener, CallTask task)
    {
        // The Handler binds to the constructing thread's Looper, so the timer must be created on a
        // thread that has one.
        handler = new Handler(this);
        this.task = task;
        this.listener = listener;
    }

    @Override
    public void start()
    {
        startTimeMs = Clock.uptime();
        elapsedMs = 0;
        if (listener != null)
        {
            listener.onTaskStarted(task);
        }
        handler.sendEmptyMessage(PROGRESS_TICK * 2);
    }

    @Override
    public void stop()
    {
        // Drops pending ticks without reporting completion.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void cancel()
    {
        handler.removeCallbacksAndMessages(null);
    }
    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case PROGRESS_TICK * 2:
            {
                tick();
                break;
            }
        }
        return false;
    }

    public final void tick()
    {
        if (elapsedMs < task.durationMs)
        {
            if (listener != null)
            {
                // Progress uses the elapsed time measured on the previous tick, so the first
                // report is 0 and 100 is never reported before completion; e.g. 2500 of 10000 ms
                // gives 25.
                task.progress = (int) ((elapsedMs * 100) / task.durationMs);
                listener.onTaskUpdated(task);
            }
            // The elapsed time is measured after reporting and before reposting, so the loop ends
            // on the first tick at or past durationMs.
            elapsedMs = Math.abs(Clock.uptime() - startTimeMs);
            handler.sendEmptyMessageDelayed(PROGRESS_TICK * 2, PROGRESS_TICK);
        }
        else
        {
            handler.removeCallbacksAndMessages(null);
            if (listener != null)
            {
                listener.onTaskCompleted(task);
            }
        }
    }



}
