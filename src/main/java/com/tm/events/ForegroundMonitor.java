/*
 * Tracks whether the app has any started activity and tells ForegroundListener observers when that
 * switches. Started activities are stored as hash codes: a start that leaves the list at size one
 * reports foreground, and a stop that empties it reports background. start registers the lifecycle
 * callbacks, retrying every 200 ms until the application exists, and then seeds inForeground from
 * the process importance without notifying anyone. A newly added listener is told the current
 * state at once.
 */
package com.tm.events;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Bundle;

import com.tm.concurrent.TaskExecutor2;
import com.tm.device2.DeviceInfo;
import com.tm.monitoring.Monitor;
import com.ixvoza.netperform.runtime.NetPerformService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ForegroundMonitor extends BaseEventSource<ForegroundListener> implements Application.ActivityLifecycleCallbacks {

    public boolean inForeground = false;
    /**
     * Holds Activity hashCode values. The list allows duplicates, and each remove drops only one
     * occurrence.
     */
    public final List<Integer> startedActivities = new ArrayList<>();

    public ForegroundMonitor() {
        // Appends the class name to the inherited tag.
        tag += ForegroundMonitor.class.getName();
    }

    @Override
    public void start() {
        // Cleared so that a restart does not count activities left over from an earlier run.
        startedActivities.clear();
        registerCallbacks();
    }

    @Override
    public void stop() {
        if (null != getApplication()) {
            getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        startedActivities.clear();
    }

    @Override
    synchronized public void addListener(ForegroundListener observer) {
        super.addListener(observer);
        if (inForeground) {
            observer.onForeground();
        } else {
            observer.onBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // An instance that is being recreated for a configuration change is not added.
        if (!activity.isChangingConfigurations()) {
            startedActivities.add(activity.hashCode());
        }
        // Checked after every start, even when this call added nothing. Example: starting A gives
        // size 1 and reports foreground; starting B then gives size 2 and reports nothing.
        if (startedActivities.size() == 1) {
            inForeground = true;
            notifyForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!activity.isChangingConfigurations()) {
            startedActivities.remove(Integer.valueOf(activity.hashCode()));
        }
        // Example: with A and B started, stopping B leaves size 1 and reports nothing; stopping A
        // empties the list and reports background.
        if (startedActivities.isEmpty()) {
            inForeground = false;
            notifyBackground();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // An instance destroyed for a configuration change kept its entry at its stop; its new
        // instance adds its own.
        startedActivities.remove(Integer.valueOf(activity.hashCode()));
    }


    public final synchronized void notifyForeground() {
        for (ForegroundListener listener : getListeners()) {
            listener.onForeground();
        }
    }

    public final synchronized void notifyBackground() {
        for (ForegroundListener listener : getListeners()) {
            listener.onBackground();
        }
    }

    public final void registerCallbacks() {
        if (null != getApplication()) {
            getApplication().registerActivityLifecycleCallbacks(this);
            // Only sets the field from the process importance; no listener is notified here.
            checkProcessImportance();
        }
        else {
            // Application not available yet, retry shortly
            // Retries every 200 ms, with no limit, until the application is available.
            TaskExecutor2.getInstance().schedule(() -> registerCallbacks(), 200, TimeUnit.MILLISECONDS);
        }
    }

    public final void checkProcessImportance() {
        final List<ActivityManager.RunningAppProcessInfo> processes = DeviceInfo.getActivityManager().getRunningAppProcesses();
        final String packageName = Monitor.getPackageName();
        // If no process matches the package name, inForeground keeps its previous value.
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(packageName)) {
                // True only for IMPORTANCE_FOREGROUND; every other importance counts as
                // background.
                inForeground = process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                break;
            }
        }
    }

    public Application getApplication() {
        return NetPerformService.getApplicationFromService();
    }
}
