/*
 * Relays the job scheduler's start and stop callbacks to listeners held in a static list shared by
 * every instance. Each callback hands its work to TaskExecutor2 and returns at once, so listeners
 * run off the calling thread. Registering, unregistering and notifying all hold the same lock.
 */
package com.ixvoza.netperform.runtime;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.tm.concurrent.TaskExecutor2;
import com.tm.monitoring.Monitor;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetPerformJobService extends JobService
{
    /**
     * Shared by all instances; every access in this class holds lock.
     */
    public static List<JobServiceListener> listeners = new ArrayList<>();
    public static final Object lock = new Object();

    @Override
    public boolean onStartJob(final JobParameters params)
    {
        TaskExecutor2.getInstance().execute(() -> runStartJob(params));

        // True tells the scheduler the job is still running; runStartJob ends it later by calling
        // jobFinished.
        return true;
    }

    private void runStartJob(JobParameters params)
    {
        try
        {
            notifyStartJob(params);

            // Called once every listener has returned; false asks for no reschedule.
            jobFinished(params, false);
        }
        catch (Exception e)
        {
            Monitor.logException(e);
        }
    }

    @Override
    public boolean onStopJob(final JobParameters params)
    {
        TaskExecutor2.getInstance().execute(() -> runStopJob(params));

        // False asks the scheduler not to reschedule the stopped job.
        return false;
    }

    private void runStopJob(JobParameters params)
    {
        try
        {
            notifyStopJob(params);
        }
        catch (Exception e)
        {
            Monitor.logException(e);
        }
    }

    public static void registerListener(JobServiceListener listener)
    {
        synchronized (lock)
        {
            // Ignores duplicates, so each listener hears each callback once.
            if (!listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
    }

    public static void unregisterListener(JobServiceListener listener)
    {
        synchronized (lock)
        {
            listeners.remove(listener);
        }
    }

    public final void notifyStartJob(JobParameters params)
    {
        synchronized (lock)
        {
            // Listeners are called while lock is held, so a listener must not register or
            // unregister from inside its callback, because that would change the list during the
            // loop.
            if (!listeners.isEmpty())
            {
                for (JobServiceListener listener : listeners)
                {
                    listener.onStartJob(params);
                }
            }
        }
    }

    public final void notifyStopJob(JobParameters params)
    {
        synchronized (lock)
        {
            if (!listeners.isEmpty())
            {
                for (JobServiceListener listener : listeners)
                {
                    listener.onStopJob(params);
                }
            }
        }
    }

    public interface JobServiceListener {
        void onStartJob(JobParameters params);
        void onStopJob(JobParameters params);
    }
}
