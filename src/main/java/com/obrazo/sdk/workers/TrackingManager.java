/*
 * Keeps the SDK's one static context, which is null until init runs.
 */
package com.obrazo.sdk.workers;

import android.content.Context;

/**
 * Holds the application context. The host hands it over once, with init(), before the SDK makes
 * a call or saves a metric.
 */
public class TrackingManager {

    private static Context context;

    public static void init(Context context) {
        // Keeps the application context rather than the one passed, so an activity handed in is
        // not held.
        TrackingManager.context = context.getApplicationContext();
    }

    public static Context context() {
        return context;
    }
}
